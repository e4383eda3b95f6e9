/*
 * Collects a new vehicle's details in a form and sends them to the server with an optional
 * technical control date and captioned document photos. GetMarquesTask fills the brand spinner at
 * start; choosing a brand runs GetModelsTask, which fills the model suggestions and the version
 * spinner. Each document goes from the camera to AddCarDocumentsActivity for its caption, then
 * into the parallel lists documentCaptions and documentFiles. save validates the form, builds the
 * vehicle JSON and hands it to SaveTask, which posts the vehicle, then the control under the
 * returned id, then each document, stopping at the first failure.
 */
package com.sytavel.ui.newCar;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.models.Marque;
import com.sytavel.models.Modele;
import com.sytavel.models.Version;
import com.sytavel.ui.BaseActivity;
import com.sytavel.ui.DatePickerFragment;
import com.sytavel.ui.newCar.adapter.AutoCompleteAdapter;
import com.sytavel.utils.DateHelper;
import com.sytavel.utils.PictureHelper;
import com.sytavel.webservice.DataContext;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a vehicle: brand, model, version, plate, first registration, mileages, optional last
 * technical control and captioned document photos. Returns RESULT_OK once the server has it.
 */
public class AddCarActivity extends BaseActivity {

    /**
     * Request codes for onActivityResult: the camera photo first, then its caption screen.
     */
    private static final int TAKE_PICTURE = 1;
    private static final int ADD_DOCUMENT = 2;

    private Spinner spinnerMarque;
    private Spinner spinnerVersion;
    private AutoCompleteTextView etModel;
    private EditText etPlate;
    private EditText etActualKm;
    private EditText etAnnualKm;
    private TextView tvFirstRegistration;
    private TextView tvLastControl;
    private TextView tvDocuments;

    /**
     * Same order as the brand spinner without its prompt entry, so spinner position p maps to
     * marqueList.get(p - 1).
     */
    private List<Marque> marqueList = new ArrayList<>();
    /**
     * Follows the same offset rule as marqueList, for spinnerVersion.
     */
    private List<Version> versionList = new ArrayList<>();
    /**
     * Kept index-aligned with documentFiles: both get one entry per captioned photo, and SaveTask
     * pairs them by index.
     */
    private ArrayList<String> documentCaptions = new ArrayList<>();
    private ArrayList<File> documentFiles = new ArrayList<>();

    /**
     * Non-null while a save runs; save returns early then.
     */
    private SaveTask saveTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);

        setProgressView(findViewById(R.id.save_status));
        spinnerMarque = findViewById(R.id.spinnerMarque);
        spinnerVersion = findViewById(R.id.spinnerVersion);
        etModel = findViewById(R.id.etModel);
        etPlate = findViewById(R.id.etPlate);
        etActualKm = findViewById(R.id.etActualKm);
        etAnnualKm = findViewById(R.id.etAnnualKm);
        tvFirstRegistration = findViewById(R.id.tvFirstRegistration);
        tvLastControl = findViewById(R.id.tvLastControl);
        tvDocuments = findViewById(R.id.tvDocuments);

        spinnerMarque.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt entry.
                if (position > 0) {
                    // For example, position 3 selects marqueList.get(2), whose id loads that
                    // brand's models and versions.
                    new GetModelsTask().execute(marqueList.get(position - 1).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The brand spinner gets its entries once this finishes, in GetMarquesTask.onPostExecute.
        new GetMarquesTask().execute();
    }

    /**
     * Spinner entries: the prompt first, then the captions.
     */
    private void setSpinnerEntries(Spinner spinner, String prompt, List<String> captions) {
        // The prompt at index 0 is why every lookup from a spinner position subtracts 1 and why
        // position 0 means nothing chosen.
        ArrayList<String> entries = new ArrayList<>();
        entries.add(prompt);
        entries.addAll(captions);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Both date fields: shows the picker and writes the chosen date as dd/MM/yyyy.
     */
    public void pickDate(View view) {
        final TextView field = (TextView) view;
        DatePickerFragment newFragment = new DatePickerFragment();
        // The picker opens on the date already in the field; an empty or unreadable field gives ""
        // from DateHelper.getDate.
        newFragment.setDate(DateHelper.getDate(field.getText().toString()));
        newFragment.setListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // DatePicker months start at 0, so month + 1: month index 2 with day 5 is stored
                // as -03-05 and shown as 05/03/yyyy.
                field.setText(DateHelper.getDisplayShortDate(DateHelper.getDate(year, month + 1, day)));
            }
        });
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Takes a document photo with the camera; its caption is asked next (onActivityResult).
     */
    public void takePicture(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no app handles ACTION_IMAGE_CAPTURE.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = PictureHelper.createImageFile(getExternalFilesDir(null));
            } catch (IOException ex) {
                Toast.makeText(getApplicationContext(), R.string.label_cant_take_picture, Toast.LENGTH_LONG).show();
            }
            if (photoFile != null) {
                // Kept in PictureHelper's static field because, with EXTRA_OUTPUT set, the camera
                // writes into this file and its result need not carry the location;
                // onActivityResult reads the path back.
                PictureHelper.picturePath = photoFile.getAbsolutePath();
                Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(this.getApplicationContext(), "com.sytavel.provider", photoFile) : Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(takePictureIntent, TAKE_PICTURE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, AddCarDocumentsActivity.class);
            // The photo file travels as a Serializable extra; the caption screen returns it under
            // the same key along with DOCUMENT_CAPTION.
            intent.putExtra("documentInfo", new File(PictureHelper.picturePath));
            startActivityForResult(intent, ADD_DOCUMENT);
        } else if (requestCode == ADD_DOCUMENT && resultCode == RESULT_OK) {
            // Both lists grow together here, keeping them aligned by index.
            documentCaptions.add(data.getStringExtra("DOCUMENT_CAPTION"));
            documentFiles.add((File) data.getSerializableExtra("documentInfo"));
            // Lists every caption so far, one per line.
            tvDocuments.setText(TextUtils.join("\n", documentCaptions));
        }
    }

    /**
     * Checks brand, model and plate, then sends the vehicle, its technical control and documents.
     */
    public void save(View view) {
        if (saveTask != null) return;

        boolean valid = true;
        // Position 0 is the prompt and -1 means no selection, so both count as no brand.
        if (spinnerMarque.getSelectedItemPosition() <= 0) {
            // The error goes on the spinner's displayed row, which can be null, for example before
            // any adapter is set.
            TextView selected = (TextView) spinnerMarque.getSelectedView();
            if (selected != null) {
                selected.setError(getString(R.string.label_enter_brand));
            }
            valid = false;
        }
        if (etModel.getText().toString().trim().isEmpty()) {
            etModel.setError(getString(R.string.label_enter_model));
            valid = false;
        }
        if (etPlate.getText().toString().trim().isEmpty()) {
            etPlate.setError(getString(R.string.label_field_not_empty));
            valid = false;
        }
        // All three checks run first so every missing field shows its error at once.
        if (!valid) return;

        try {
            // Validation above guarantees a position of at least 1.
            String marque = marqueList.get(spinnerMarque.getSelectedItemPosition() - 1).getSuggestion();
            // Model suggestions read "<brand> - <model>"; the vehicle keeps the model alone.
            String modele = etModel.getText().toString().trim();
            if (modele.startsWith(marque + " - ")) {
                // For example, brand "ABC" and typed text "ABC - XY": the prefix is 3 + 3 = 6
                // characters, leaving "XY".
                modele = modele.substring(marque.length() + 3);
            }
            int versionPos = spinnerVersion.getSelectedItemPosition();
            // "" when no date was picked, which is sent as JSON null below.
            String date = DateHelper.getDate(tvFirstRegistration.getText().toString());

            JSONObject vehicle = new JSONObject();
            vehicle.put("marque", marque);
            vehicle.put("modele", modele);
            // No version picked (position 0 or -1) sends null.
            vehicle.put("versionId", versionPos > 0 ? versionList.get(versionPos - 1).getId() : JSONObject.NULL);
            vehicle.put("immatriculation", etPlate.getText().toString().trim());
            vehicle.put("miseEnCirculation", date.isEmpty() ? JSONObject.NULL : date);
            // Empty mileage fields send 0.
            vehicle.put("kilometrageActuel", toInt(etActualKm));
            vehicle.put("kilometrageAnnuel", toInt(etAnnualKm));

            showProgress(true);
            saveTask = new SaveTask();
            // The control date converted to yyyy-MM-dd, or "" when none, which SaveTask uses to
            // skip the control request.
            saveTask.execute(vehicle.toString(), DateHelper.getDate(tvLastControl.getText().toString()));
        } catch (Exception e) {
            // A JSONException, or a NumberFormatException from toInt, ends here: nothing is sent
            // and the progress view is never shown.
            e.printStackTrace();
        }
    }

    private static int toInt(EditText editText) {
        String text = editText.getText().toString().trim();
        // Integer.parseInt throws on non-digit text or on values beyond the int range, which
        // reaches the catch in save.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    private static String toBase64(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            // The whole photo is held in memory, then again as Base64, which is about a third
            // larger.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // NO_WRAP keeps the encoded photo free of line breaks inside the JSON string.
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } finally {
            // Closes the file even when a read fails; the IOException still reaches the caller.
            input.close();
        }
    }

    private class GetMarquesTask extends AsyncTask<Void, Void, List<Marque>> {
        @Override
        protected List<Marque> doInBackground(Void... voids) {
            return DataContext.getMarqueList();
        }

        @Override
        protected void onPostExecute(List<Marque> result) {
            // A failed load leaves an empty list, so the spinner shows only the prompt.
            marqueList = result == null ? new ArrayList<Marque>() : result;
            ArrayList<String> captions = new ArrayList<>();
            for (Marque marque : marqueList) {
                captions.add(marque.getSuggestion());
            }
            setSpinnerEntries(spinnerMarque, getString(R.string.addcar_choose_brand), captions);
        }
    }

    /**
     * Loads the chosen brand's models (model suggestions) and versions (version spinner).
     */
    private class GetModelsTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask orders these two calls across
         * threads.
         */
        private List<Modele> models;
        private List<Version> versions;

        @Override
        protected Boolean doInBackground(String... params) {
            models = DataContext.getModelsListByMarqueId(params[0]);
            // Both requests take the brand id; either may return null, which onPostExecute
            // handles.
            versions = DataContext.getVersionList(params[0]);
            // Always true; null lists are dealt with in onPostExecute instead.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ArrayList<String> suggestions = new ArrayList<>();
            if (models != null) {
                for (Modele modele : models) {
                    suggestions.add(modele.getSuggestion());
                }
            }
            // Suggestions appear from the first typed character.
            etModel.setThreshold(1);
            etModel.setAdapter(new AutoCompleteAdapter(AddCarActivity.this,
                    android.R.layout.simple_dropdown_item_1line, android.R.id.text1, suggestions));

            // Replaces the previous brand's versions so spinner positions match the new list.
            versionList = versions == null ? new ArrayList<Version>() : versions;
            ArrayList<String> captions = new ArrayList<>();
            for (Version version : versionList) {
                captions.add(version.getLib());
            }
            setSpinnerEntries(spinnerVersion, getString(R.string.addcar_choose_version), captions);
        }
    }

    /**
     * params: the vehicle JSON, the last technical control date (yyyy-MM-dd, "" when none).
     */
    private class SaveTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String response = DataContext.addNewVehicle(params[0]);
                // A null response counts as failure; otherwise it must be JSON with an id, and
                // anything else throws into the catch below.
                if (response == null) return false;
                String id = new JSONObject(response).getString("id");

                // An empty string means no control date was picked.
                if (!params[1].isEmpty()) {
                    JSONObject control = new JSONObject();
                    control.put("vehicule", id);
                    control.put("date", params[1]);
                    // False because this date is a later control, not the first registration.
                    control.put("isPremier", false);
                    if (!DataContext.addControleTechnique(control.toString())) return false;
                }

                // Documents are sent one at a time; a failure stops here after the vehicle, and
                // any control, already exist on the server.
                for (int i = 0; i < documentFiles.size(); i++) {
                    JSONObject document = new JSONObject();
                    document.put("vehiculeDocumentTitre", documentCaptions.get(i));
                    document.put("vehiculeDocumentPhoto", toBase64(documentFiles.get(i)));
                    if (!DataContext.addDocumentToVehicleById(document.toString(), Integer.parseInt(id))) return false;
                }

                // Reached only when every request above succeeded, still on the background thread.
                DataContext.refresh();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared whatever the outcome, so save can run again after a failure.
            saveTask = null;
            showProgress(false);
            if (result) {
                // Runs only after a full success, on the UI thread.
                DataContext.save();
                // RESULT_OK tells the caller a vehicle was added.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.label_unable_to_send_thanks_for_try, Toast.LENGTH_LONG).show();
            }
        }
    }
}
