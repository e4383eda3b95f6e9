/*
 * Collects a sign-up request made of an e-mail address, an annual mileage picked through a dialog,
 * a camera photo and acceptance of the terms, then sends it in the background. An outside camera
 * app writes the photo to a temporary file. onActivityResult scales it and saves it under the
 * app's files directory as "register", and register() checks that this saved file exists before
 * starting RegisterTask. The registerTask field is shared by register() and the task callbacks, so
 * a second request cannot start while one is running. On success the user moves to the main
 * screen, and the back button returns to login.
 */
package com.sytavel.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.ui.login.LoginActivity;
import com.sytavel.utils.GoogleHelper;
import com.sytavel.utils.PictureHelper;
import com.sytavel.webservice.DataContext;

import java.io.File;
import java.io.IOException;

/**
 * Register a new user to our service
 */
public class RegisterActivity extends BaseActivity implements OdometerDialogFragment.OdometerDialogListener {
	/**
	 * Keep track of the register task to avoid starting it twice.
	 */
	private RegisterTask registerTask = null;

	// UI references.
	private TextView textViewPicture;
	/**
	 * Holds the mileage in kilometres as text; onOdometerSet writes it from a value given in
	 * thousands.
	 */
	private EditText editAnnualMileage;
	private EditText editEmail;
	private CheckBox checkBoxView;

	/**
	 * Create activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		editAnnualMileage = (EditText) findViewById(R.id.editTextAnnualMileage);
		editEmail = (EditText) findViewById(R.id.editTextEmail);
		textViewPicture = (TextView) findViewById(R.id.textViewPicture);
		checkBoxView = (CheckBox) findViewById(R.id.checkBoxAccept);
		// Starts unchecked, so the terms must be accepted by an explicit tap each time the form is
		// created.
		checkBoxView.setChecked(false);

		setProgressView(findViewById(R.id.register_status));

		TextView licenceUrl = (TextView) findViewById(R.id.textViewLicence);
		licenceUrl.setText(Html.fromHtml("J'ai lu et j'accepte les <a href=\"http://fleet-service.example\">conditions d'utilisation</a>"));
		licenceUrl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// An outside app opens the document; if no activity can handle the intent,
				// startActivity throws and the catch shows a toast instead of crashing.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fleet-service.example/wp-content/uploads/2014/10/Mentions-legales-CGU2.pdf"));
				try {
					startActivity(browserIntent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Impossible d'ouvrir le lien, v\ufffdrifiez votre connexion \ufffd Internet.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Application resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();
		textViewPicture.requestFocus();

		// Lets a caller open the camera as soon as the form appears; resetting the extra on the
		// next line stops the camera from relaunching on every later resume, such as when
		// returning from the camera itself.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("takePicture")) {
			getIntent().putExtra("takePicture", false);
			takePicture(textViewPicture);
		}
	}

	/**
	 * Back to login page
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/**
	 * Select odometer value in dialog box
	 */
	public void pickOdometer(View view) {
		OdometerDialogFragment dialogFragment = new OdometerDialogFragment();
		int odometer = getOdometer();
		// Any value below 1000, including the -1 that getOdometer returns for an empty field,
		// gives the dialog a starting value of 1000.
		if (odometer < 1000) {
			odometer = 1000;
		}
		dialogFragment.setOdometer(odometer);
		dialogFragment.show(getSupportFragmentManager(), "OdometerDialogFragment");
	}

	/**
	 * Attempts to register the account specified by the register form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no registration request is made.
	 */
	public void register(View view) {
		// Ignores taps while a request is in flight; onPostExecute or onCancelled clears the field
		// again.
		if (registerTask != null) {
			return;
		}

		// Reset errors.
		textViewPicture.setError(null);
		editAnnualMileage.setError(null);
		editEmail.setError(null);
		checkBoxView.setError(null);

		boolean cancel = false;
		View focusView = null;

		// The checks run in form order and each failure overwrites focusView, so focus lands on
		// the last failing field; a bad e-mail wins over the mileage, picture and checkbox errors.
		if (!checkBoxView.isChecked()) {
			checkBoxView.setError(getString(R.string.error_licence));
			focusView = checkBoxView;
			cancel = true;
		}

		File pictureFile = new File(DataContext.getFilesDir().getAbsolutePath() + "/register");
		if (!pictureFile.exists()) {
			textViewPicture.setError("Merci de prendre une photo de votre derni\ufffdre facture");
			focusView = textViewPicture;
			cancel = true;
		}

		// Empty or non-numeric text reaches here as -1, so it fails like a negative number; zero
		// passes.
		if (getOdometer() < 0) {
			editAnnualMileage.setError("Kilom\ufffdtrage annuel invalide");
			focusView = editAnnualMileage;
			cancel = true;
		}

		if (TextUtils.isEmpty(getEmail())) {
			editEmail.setError(getString(R.string.error_field_required));
			focusView = editEmail;
			cancel = true;
		} else if (!getEmail().contains("@")) {
			editEmail.setError(getString(R.string.error_invalid_email));
			focusView = editEmail;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't register and focus a
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// send the registration request.
			showProgress(true);
			registerTask = new RegisterTask();
			registerTask.execute((Void)null);
		}
	}

	/**
	 * Odometer value selected in dialog box
	 * @param odometer selected value in thousands of kilometers
	 */
	@Override
	public void onOdometerSet(int odometer) {
		// The dialog reports thousands, so 15 becomes "15000".
		editAnnualMileage.setText("" + (odometer * 1000));
		editAnnualMileage.setError(null);
	}

	private int getOdometer() {
		try {
			// parseInt throws on empty text, non-digits or values beyond int range; every such
			// failure falls through to -1.
			return Integer.parseInt(editAnnualMileage.getText().toString());
		} catch (Exception e) {}

		return -1;
	}

	private String getEmail() {
		return editEmail.getText().toString();
	}

	/**
	 * Represents an asynchronous task used to send the registration
	 * request.
	 */
	public class RegisterTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread. "register" is the same name under which onActivityResult
			// saved the photo. The e-mail is URI-encoded so that characters such as & or + cannot
			// break the parameter string.
			return DataContext.uploadPicture(null, "register", DataContext.PictureType.REGISTER,
					"login=" + Uri.encode(getEmail()) + "&kilometrage=" + getOdometer() + "&deviceToken=" + GoogleHelper.getGCMRegistrationId() + "&os=0");
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so the user can retry after a failure.
			registerTask = null;

			if (success) {
				startActivity(new Intent(RegisterActivity.this, MainActivity.class));
				finish();
				Toast.makeText(getApplicationContext(), "Demande d'inscription envoy\ufffde. Vous recevrez vos codes de connexion bient\ufffdt.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "Impossible d'envoyer la demande d'inscription. Merci d'essayer \ufffd nouveau.", Toast.LENGTH_LONG).show();
				// The spinner is hidden only here, because on success the activity finishes.
				showProgress(false);
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task delivers no result, so the form is unlocked and the spinner hidden
			// here.
			registerTask = null;
			showProgress(false);
		}
	}


	public void showPicture(View view) {
		// A static field, so it must be set before ShowImageActivity starts.
		ShowImageActivity.imagePath = DataContext.getFilesDir().getAbsolutePath() + "/register";
		startActivity(new Intent(this, ShowImageActivity.class));
	}

	/*
	 * Take picture
	 */

	public void takePicture(View view) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				// The camera writes its full-size image into this temporary file in the app's
				// external files directory.
				photoFile = PictureHelper.createImageFile(getExternalFilesDir(null));
			} catch (IOException ex) {
				Toast.makeText(getApplicationContext(), "Impossible de capturer la photo.", Toast.LENGTH_LONG).show();
			}

			// Continue only if the File was successfully created
			if (photoFile != null) {
				// Kept in a static field so onActivityResult can read the file and then delete it.
				PictureHelper.picturePath = photoFile.getAbsolutePath();
				Uri photoURI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
						FileProvider.getUriForFile(getApplicationContext(), "com.sytavel.provider", photoFile) :
						Uri.fromFile(photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Request code 1 is the one onActivityResult checks.
				startActivityForResult(takePictureIntent, 1);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			try {
				Bitmap bitmap = PictureHelper.getScaledPicture(PictureHelper.picturePath, 0, 0);
				if (bitmap == null) {
					Toast.makeText(getApplicationContext(), "Impossible de capturer la photo.", Toast.LENGTH_LONG).show();
				} else {
					PictureHelper.savePicture(bitmap, DataContext.getFilesDir().getAbsolutePath() + "/register");
					// Clears the error that register shows when no picture has been saved.
					textViewPicture.setError(null);
				}
			} catch (Exception e) {
				Log.e("", "RegisterActivity.onActivityResult", e);
			}
		}
		try {
			// The temporary file is deleted for every result, including a cancelled capture, while
			// the scaled copy under "register" stays; if no path was ever set, the exception is
			// logged.
			new File(PictureHelper.picturePath).delete();
		} catch (Exception e) {
			Log.e("", "RegisterActivity.onActivityResult deleteFile", e);
		}
	}
}
