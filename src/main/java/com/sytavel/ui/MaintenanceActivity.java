/*
 * Shows the current vehicle's maintenance entries and lets the user add one, either by
 * photographing an invoice or by picking from the service list. Each resume rebuilds the list
 * adapter and starts a background refresh. That refresh reloads maintenances through DataContext,
 * stores them and pushes the new list into the adapter. A photo goes from the camera into a file
 * whose path is kept in PictureHelper.picturePath. onActivityResult reads it back, saves a scaled
 * copy under the files directory, adds a placeholder maintenance whose id starts with an
 * underscore, and uploads the copy in the background. That underscore id is what lets
 * showMaintenance open the saved image later.
 */
package com.sytavel.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.adapter.MaintenanceListAdapter;
import com.sytavel.models.Maintenance;
import com.sytavel.models.Service;
import com.sytavel.models.Vehicle;
import com.sytavel.utils.DateHelper;
import com.sytavel.utils.PictureHelper;
import com.sytavel.webservice.DataContext;

import java.io.File;
import java.io.IOException;

public class MaintenanceActivity
	extends BaseActivity
	implements AddMaintChoiceDialogFragment.AddMaintChoiceDialogListener
{

	/**
	 * Created in onResume and null before it, which is why updateMaintenance checks it;
	 * onActivityResult can run before onResume.
	 */
	private MaintenanceListAdapter maintenanceListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_maintenance);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Vehicle vehicle = DataContext.getCurrentVehicle();
		// A new adapter is built on every resume so the list follows whichever vehicle DataContext
		// currently returns.
		maintenanceListAdapter = new MaintenanceListAdapter(this, vehicle.maintenanceList);
		ListView listView = (ListView) findViewById(R.id.listViewMaintenance);
		listView.setAdapter(maintenanceListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				Maintenance maintenance = (Maintenance)maintenanceListAdapter.getItem(position);
				showMaintenance(maintenance);
			}
		});

		// Started after the adapter is set, so its onPostExecute has an adapter to push the
		// refreshed list into.
		MaintenancesUpdate maintenancesUpdate = new MaintenancesUpdate();
		maintenancesUpdate.execute();

		View feedbackCaption = findViewById(R.id.feedbackCaption);
		// The feedback caption is shown only when the vehicle has a link to open.
		if (vehicle.feedbackLink == null) {
			feedbackCaption.setVisibility(View.GONE);
		}
		else {
			feedbackCaption.setVisibility(View.VISIBLE);
		}
	}

	public void back(View view)
	{
		finish();
	}

	public void addMaintenance(View view)
	{
		// Services are cached to speed up the service list activity
		ServicesUpdate servicesUpdate = new ServicesUpdate();
		servicesUpdate.execute();

		// The dialog reports the user's pick back through onChoice.
		AddMaintChoiceDialogFragment dlgFragment = new AddMaintChoiceDialogFragment();
		dlgFragment.show(getSupportFragmentManager(),"AddMaintChoiceDialogFragment");
	}

	@Override
	public void onChoice(int choice)
	{
		// 1 means photograph an invoice and 2 means choose from the service list; any other value
		// does nothing.
		switch (choice) {
			case 1:
				takePicture();
				break;
			case 2:
				// Queued on the same serial executor after ServicesUpdate, so the list opens once
				// that fetch has run, without blocking the UI thread.
				new AsyncTask<Void, Integer, Void>() {
					@Override
					protected Void doInBackground(Void... voids)
					{
						return null;
					}

					@Override
					protected void onPostExecute(Void result)
					{
						showServiceList();
					}
				}.execute();
				break;
		}
	}

	private void showServiceList()
	{
		Vehicle vehicle = DataContext.getCurrentVehicle();
		// Clears every service's selected flag so the list activity starts with nothing ticked.
		for (Service service : vehicle.serviceList) {
			service.selected = false;
		}
		Intent intent = new Intent(this, ServiceListActivity.class);
		startActivity(intent);
	}

	public void takePicture()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// resolveActivity returns null when no app can handle image capture; then the method does
		// nothing.
		if (intent.resolveActivity(getPackageManager()) != null) {

			// Create the File where the photo should be saved
			File photoFile = null;
			try {
				photoFile = PictureHelper.createImageFile(getExternalFilesDir(null));
			}
			catch (IOException ex) {
				Toast.makeText(getApplicationContext(), "Impossible de capturer la photo.", Toast.LENGTH_LONG).show();
			}

			// Continue only if the File was successfully created
			if (photoFile != null) {
				// Kept in a static field because onActivityResult needs the path once the camera
				// app returns, and this activity holds no field for it.
				PictureHelper.picturePath = photoFile.getAbsolutePath();
				Uri photoURI;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.sytavel.provider", photoFile);
				else
					photoURI = Uri.fromFile(photoFile);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Request code 1 is the one onActivityResult checks for.
				startActivityForResult(intent, 1);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			try {
				Bitmap bitmap = PictureHelper.getScaledPicture(PictureHelper.picturePath, 0, 0);
				if (bitmap == null) {
					Toast.makeText(getApplicationContext(), "Impossible de capturer la photo.", Toast.LENGTH_LONG).show();
				}
				else {

					// The leading underscore marks a locally photographed entry, and
					// showMaintenance relies on it. For example, a time of 123 ms gives the id
					// _123 and the file name i_123.
					String id = "_" + System.currentTimeMillis();
					String filePath = DataContext.getFilesDir().getAbsolutePath() + "/i" + id;
					PictureHelper.savePicture(bitmap, filePath);
					// Placeholder entry dated today, whose text tells the user the invoice is
					// being processed by the service.
					Maintenance maintenance = new Maintenance(id, DateHelper.getToday(),
							"0", "0", "Facture en cours de traitement\npar le service",
							"", 0.0, -1, "");

					Vehicle vehicle = DataContext.getCurrentVehicle();
					vehicle.maintenanceList.add(maintenance);
					// The entry is sorted in and saved before the upload starts, so it stays in
					// the list even if the upload fails.
					vehicle.sortMaintenanceList();
					DataContext.saveMaintenances(vehicle);

					Toast.makeText(getApplicationContext(), "Envoi de la photo...", Toast.LENGTH_LONG).show();
					UploadPicture uploadPicture = new UploadPicture();
					// The upload runs in the background, and its outcome is only reported by a
					// toast.
					uploadPicture.execute(maintenance);

					// Pushes the list with the new entry into the adapter right away.
					updateMaintenance();
				}
			}
			catch (Exception e) {
				Log.e("", "MyCarActivity.onActivityResult", e);
				Toast.makeText(getApplicationContext(), "Impossible de capturer la photo.", Toast.LENGTH_LONG).show();
			}
		}
		// Runs for every result, including a cancelled capture, so the full-size camera file is
		// removed and only the scaled copy stays on disk.
		try {
			File file = new File(PictureHelper.picturePath);
			file.delete();
		}
		catch (Exception e) {
			Log.e("", "MyCarActivity.onActivityResult deleteFile", e);
		}
	}

	public void feedback(View view)
	{
		Vehicle vehicle = DataContext.getCurrentVehicle();
		String path = vehicle.feedbackLink;
		Uri uri = Uri.parse(path);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// startActivity throws when no app can open the link; that case ends in a toast instead of
		// a crash.
		try {
			startActivity(i);
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Impossible d'ouvrir le lien.", Toast.LENGTH_LONG).show();
		}
	}

	private class UploadPicture
		extends AsyncTask<Maintenance, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Maintenance... params)
		{
			Vehicle vehicle = DataContext.getCurrentVehicle();
			// Uploads under i plus the id, the same name onActivityResult saved the bitmap under.
			return DataContext.uploadPicture(vehicle, "i" + params[0].id,
					DataContext.PictureType.INVOICE, null);
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
			if (success) {
				Toast.makeText(getApplicationContext(), "Photo envoy\ufffde.", Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), "Impossible d'envoyer la photo au service.", Toast.LENGTH_LONG).show();
			}
		}
	}

	private class MaintenancesUpdate
		extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Vehicle vehicle = DataContext.getCurrentVehicle();

			// Both calls run off the UI thread; the task always returns true, so onPostExecute
			// always refreshes the adapter.
			DataContext.refreshMaintenances(vehicle);
			DataContext.saveMaintenances(vehicle);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
			updateMaintenance();
		}
	}

	private void updateMaintenance()
	{
		if (maintenanceListAdapter != null) {
			Vehicle vehicle = DataContext.getCurrentVehicle();
			maintenanceListAdapter.setMaintenanceList(vehicle.maintenanceList);
		}
	}

	public void showMaintenance(Maintenance maintenance)
	{
		// Only underscore ids, the photos taken here, have a local image; tapping any other entry
		// does nothing.
		if (maintenance != null && maintenance.id != null && maintenance.id.startsWith("_")) {
			// The path is handed over through a static field and built the same way as when the
			// picture was saved.
			ShowImageActivity.imagePath = DataContext.getFilesDir().getAbsolutePath() + "/i" + maintenance.id;
			Intent intent = new Intent(this, ShowImageActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Static, so a queued task holds no reference to the activity.
	 */
	private static class ServicesUpdate
		extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... voids)
		{
			Vehicle vehicle = DataContext.getCurrentVehicle();
			// Fetches only when the list is empty, treating an empty list as not yet loaded;
			// otherwise the cached services are kept.
			if (vehicle.serviceList.size() == 0) {
				DataContext.refreshServiceList(vehicle);
				DataContext.saveServices(vehicle);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
		}
	}
}
