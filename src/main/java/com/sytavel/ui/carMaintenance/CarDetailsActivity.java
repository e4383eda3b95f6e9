/*
 * Reads the current vehicle from DataContext in onCreate and fills the fixed fields and link rows
 * once. Each onResume starts LoadTask, which fetches the version, maintenances, documents and
 * photos in the background into shared fields; its onPostExecute then calls showData to rebuild
 * the lists on the UI thread. Cancelling a maintenance and deleting a photo run as ChangeTask
 * subclasses, which redraw on success or show a toast. The add button runs ServicesTask, which
 * fills the service list if it is empty and then opens the add form.
 */
package com.sytavel.ui.carMaintenance;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.models.Contact;
import com.sytavel.models.Maintenance;
import com.sytavel.models.OfficialDocuments;
import com.sytavel.models.Service;
import com.sytavel.models.Vehicle;
import com.sytavel.models.VehiclesPhotos;
import com.sytavel.models.Version;
import com.sytavel.ui.BaseActivity;
import com.sytavel.ui.WebViewActivity;
import com.sytavel.ui.invoice.InvoiceDetailsActivity;
import com.sytavel.utils.DateHelper;
import com.sytavel.utils.ImageBase64;
import com.sytavel.webservice.DataContext;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Details of the current vehicle: its data, maintenances, documents, photos and links. Everything
 * coming from the server is reloaded in onResume, so the screen shows what other screens changed.
 */
public class CarDetailsActivity extends BaseActivity {

    /**
     * Background tasks update this object's maintenances and photos, and showData reads them on
     * the UI thread only after each task finishes.
     */
    private Vehicle vehicle;
    /**
     * Stays null when the vehicle has no versionId or the lookup returns nothing; showData then
     * shows "-".
     */
    private Version version;
    /**
     * Null until the first LoadTask finishes, or whenever the lookup returns null; showData then
     * leaves the document list empty.
     */
    private List<OfficialDocuments> documents;

    private TextView tvCarName, tvCarBrandModel, tvCarPlate, tvCarMileage, tvCarVersion, tvCarTechnicalControl, tvCarPlanning;
    private LinearLayout lytCarMaintenances, lytCarDocuments, lytCarPhotos, lytCarLinks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_details);
        // Used at once with no null check, so a current vehicle must be set in DataContext before
        // this screen is started.
        vehicle = DataContext.getCurrentVehicle();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(vehicle.caption);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.icn_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvCarName = findViewById(R.id.tvCarName);
        tvCarBrandModel = findViewById(R.id.tvCarBrandModel);
        tvCarPlate = findViewById(R.id.tvCarPlate);
        tvCarMileage = findViewById(R.id.tvCarMileage);
        tvCarVersion = findViewById(R.id.tvCarVersion);
        tvCarTechnicalControl = findViewById(R.id.tvCarTechnicalControl);
        tvCarPlanning = findViewById(R.id.tvCarPlanning);
        lytCarMaintenances = findViewById(R.id.lytCarMaintenances);
        lytCarDocuments = findViewById(R.id.lytCarDocuments);
        lytCarPhotos = findViewById(R.id.lytCarPhotos);
        lytCarLinks = findViewById(R.id.lytCarLinks);

        tvCarName.setText(vehicle.caption);
        tvCarBrandModel.setText(vehicle.brand + " " + vehicle.desc);
        // A null or empty plate shows "-".
        tvCarPlate.setText(vehicle.licence != null && vehicle.licence.length() > 0 ? vehicle.licence : "-");
        // Locale.FRANCE groups thousands with a space-like separator, so 123456 shows as "123 456"
        // followed by the kilo_meter string.
        tvCarMileage.setText(String.format(Locale.FRANCE, "%,d %s", vehicle.actuelMileage, getString(R.string.kilo_meter)));
        // Needs both the inspection object and its date; if either is missing, the field shows
        // "-".
        tvCarTechnicalControl.setText(vehicle.technicalControl != null && vehicle.technicalControl.getDate() != null
                ? DateHelper.getDisplayShortDate(vehicle.technicalControl.getDate()) : "-");

        findViewById(R.id.btnCarAddMaintenance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ServicesTask().execute();
            }
        });

        // The planning entry is clickable only when the URL is non-empty; otherwise it is removed
        // from the layout.
        if (vehicle.urlPlanningConcession != null && vehicle.urlPlanningConcession.length() > 0) {
            tvCarPlanning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(vehicle.urlPlanningConcession, getString(R.string.car_details_planning));
                }
            });
        } else {
            tvCarPlanning.setVisibility(View.GONE);
        }

        // Link rows are added once per activity instance in onCreate and are never cleared or
        // reloaded in onResume.
        for (final Contact contact : vehicle.getExtraDocumentsList()) {
            TextView tvLink = new TextView(this);
            tvLink.setText(contact.caption);
            // Padding values are raw pixels, so the spacing changes with screen density.
            tvLink.setPadding(0, 16, 0, 16);
            tvLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(contact.link, contact.caption);
                }
            });
            lytCarLinks.addView(tvLink);
        }
    }

    @Override
    protected void onResume() {
        // onResume also follows onCreate, so the first load happens here, and each return to the
        // screen starts a new LoadTask that replaces the version, documents and photos.
        super.onResume();
        // Also runs when coming back from AddCarMaintenanceActivity, which lists the new entry.
        new LoadTask().execute();
    }

    /**
     * Uses the same two extra keys, "URL" and "mTitleTextView", that DealerActivity uses to open
     * WebViewActivity.
     */
    private void openLink(String url, String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("mTitleTextView", title);
        startActivity(intent);
    }

    /**
     * Each list is emptied before it is refilled, so repeated calls after a reload or a change
     * never duplicate rows. Must run on the UI thread, because it touches views.
     */
    private void showData() {
        tvCarVersion.setText(version != null && version.getLib() != null ? version.getLib() : "-");

        LayoutInflater inflater = getLayoutInflater();
        lytCarMaintenances.removeAllViews();
        for (final Maintenance maintenance : vehicle.maintenanceList) {
            View row = inflater.inflate(R.layout.item_car_maintenance, lytCarMaintenances, false);
            row.setTag(maintenance.id);
            // Example: a maintenance with an invoice, an odometer of 45000 and a price of 129.9
            // shows as three lines: date and caption, the invoice label and number, then "45 000
            // <kilo_meter> - 129,90 <euro_symbol>", with a French decimal comma.
            String text = DateHelper.getDisplayShortDate(maintenance.date) + " - " + maintenance.caption;
            boolean hasInvoice = maintenance.invoice != null && maintenance.invoice.length() > 0;
            if (hasInvoice) {
                text += "\n" + getString(R.string.label_bill_name) + " " + maintenance.invoice;
            }
            text += String.format(Locale.FRANCE, "\n%,d %s - %,.2f %s", maintenance.odometer, getString(R.string.kilo_meter),
                    maintenance.price, getString(R.string.euro_symbol));
            // A cancelled maintenance adds a fourth line built from its stored cancellation
            // reason.
            if (maintenance.isAnnule) {
                text += "\n" + getString(R.string.car_details_cancelled, maintenance.raisonAnnule);
            }
            TextView tvCarMaintenance = row.findViewById(R.id.tvCarMaintenance);
            tvCarMaintenance.setText(text);
            // Only rows with a non-empty invoice open the invoice screen; the other rows ignore
            // taps.
            if (hasInvoice) {
                tvCarMaintenance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The invoice screen reads its maintenance from DataContext and clears it on close.
                        DataContext.setSelectedMaintananceForInvoice(maintenance);
                        startActivity(new Intent(CarDetailsActivity.this, InvoiceDetailsActivity.class));
                    }
                });
            }
            View ivCancel = row.findViewById(R.id.ivCarMaintenanceCancel);
            if (maintenance.isAnnule) {
                // INVISIBLE rather than GONE keeps the icon's space, so cancelled rows stay
                // aligned with the others, and without a listener they cannot be cancelled again.
                ivCancel.setVisibility(View.INVISIBLE);
            } else {
                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askCancelReason(maintenance);
                    }
                });
            }
            lytCarMaintenances.addView(row);
        }

        lytCarDocuments.removeAllViews();
        if (documents != null) {
            for (OfficialDocuments document : documents) {
                TextView tvDocument = new TextView(this);
                tvDocument.setText(document.getTitre());
                tvDocument.setPadding(0, 8, 0, 8);
                lytCarDocuments.addView(tvDocument);
            }
        }

        lytCarPhotos.removeAllViews();
        if (vehicle.getVehiclesPhotos() != null) {
            for (final VehiclesPhotos photo : vehicle.getVehiclesPhotos()) {
                View row = inflater.inflate(R.layout.item_car_photo, lytCarPhotos, false);
                row.setTag(photo.getId());
                ImageView ivCarPhoto = row.findViewById(R.id.ivCarPhoto);
                // Every photo is decoded from Base64 on the UI thread each time showData runs.
                ivCarPhoto.setImageBitmap(ImageBase64.decodeBase64(photo.getVehiculePhoto(), photo.getId(), this));
                row.findViewById(R.id.btnCarPhotoDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The photo id is passed as the task's only parameter, so DeletePhotoTask
                        // reads it as params[0].
                        new DeletePhotoTask().execute(photo.getId());
                    }
                });
                lytCarPhotos.addView(row);
            }
        }
    }

    private void askCancelReason(final Maintenance maintenance) {
        // Inflated with a null parent because the dialog hosts the view.
        View view = getLayoutInflater().inflate(R.layout.dialog_cancel_maintenance, null);
        final EditText etCancelReason = view.findViewById(R.id.etCancelReason);
        new AlertDialog.Builder(this)
                .setTitle(R.string.car_details_cancel_maintenance)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("id", maintenance.id);
                            // The reason is trimmed and may be empty; an empty reason is sent as
                            // "".
                            data.put("raisonAnnule", etCancelReason.getText().toString().trim());
                            // The request body is a JSON string of the form
                            // {"id":…,"raisonAnnule":…}. If building it throws, the error is only
                            // logged and nothing is sent.
                            new CancelTask().execute(data.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showError() {
        Toast.makeText(getApplicationContext(), getString(R.string.label_alert_error_occured), Toast.LENGTH_LONG).show();
    }

    /**
     * Reloads the vehicle's photos from the server, keeping the current ones when none come back.
     * Runs in the background.
     */
    private void reloadPhotos() {
        // Runs on a background thread, so the vehicle id must be numeric: Integer.parseInt throws
        // NumberFormatException otherwise.
        ArrayList<VehiclesPhotos> photos = DataContext.getVehiclesPhotosByVehicleId(Integer.parseInt(vehicle.id));
        if (photos != null) {
            vehicle.setVehiclesPhotos(photos);
        }
    }

    /**
     * Version label, maintenances, documents and photos from the server.
     */
    private class LoadTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The version is fetched only for a non-empty versionId; otherwise the previous value,
            // initially null, is kept.
            if (vehicle.versionId != null && vehicle.versionId.length() > 0) {
                version = DataContext.getVersionById(vehicle.versionId);
            }
            DataContext.refreshMaintenances(vehicle);
            // Runs after the refresh, so the list that gets saved is the one just fetched.
            DataContext.saveMaintenances(vehicle);
            documents = DataContext.getVehicleDocumentsListByVehicleId(Integer.parseInt(vehicle.id));
            reloadPhotos();
            // Always returns true; onPostExecute ignores the result and redraws whatever the
            // fields now hold.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showData();
        }
    }

    /**
     * Loads the services the form offers when none are cached, then opens it with none selected.
     */
    private class ServicesTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The server is asked only when the list is empty, so later taps reuse the cached
            // list. serviceList must not be null, because size() is called on it.
            if (vehicle.serviceList.size() == 0) {
                DataContext.refreshServiceList(vehicle);
                DataContext.saveServices(vehicle);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread after any fetch, so freshly loaded services are cleared as
            // well.
            for (Service service : vehicle.serviceList) {
                service.selected = false;
            }
            startActivity(new Intent(CarDetailsActivity.this, AddCarMaintenanceActivity.class));
        }
    }

    /**
     * A change sent to the server: the data is shown again on success, an error otherwise.
     */
    private abstract class ChangeTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The Boolean is unboxed here; both subclasses always return a non-null value.
            if (result) {
                showData();
            } else {
                showError();
            }
        }
    }

    /**
     * Sends the cancellation; on success DataContext has already reloaded the maintenances.
     */
    private class CancelTask extends ChangeTask {
        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the JSON string built in askCancelReason.
            return DataContext.cancelEntretien(params[0]);
        }
    }

    private class DeletePhotoTask extends ChangeTask {
        @Override
        protected Boolean doInBackground(String... params) {
            // On failure the photos are not reloaded, so the deleted photo stays on screen and the
            // error toast shows.
            if (!DataContext.doDeleteVehicleImageById(params[0])) {
                return false;
            }
            // On success the reload lets showData drop the deleted photo. If the reload returns
            // null, the old list, still holding that photo, is shown until the next onResume.
            reloadPhotos();
            return true;
        }
    }
}
