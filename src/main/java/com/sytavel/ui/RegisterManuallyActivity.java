/*
 * A sign-up screen that collects identity, contact, credentials and vehicle mileage, checks them
 * locally, then submits them on a background RegisterTask. Tapping a mileage field first records
 * it in editedMileage and then opens OdometerDialogFragment. onOdometerSet writes the picked value
 * back into that same field. register starts the task only when every check passes, passing ten
 * strings in a fixed order that doInBackground parses back into typed arguments. On success the
 * email and password are stored locally and the user is sent to LoginActivity.
 */
package com.sytavel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.database.DatabaseHelper;
import com.sytavel.models.Modele;
import com.sytavel.ui.login.LoginActivity;
import com.sytavel.ui.newCar.adapter.AutoCompleteAdapter;
import com.sytavel.utils.InternetConnection;
import com.sytavel.webservice.DataContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Also acts as the listener for OdometerDialogFragment, which reports the chosen mileage through
 * onOdometerSet.
 */
public class RegisterManuallyActivity extends BaseActivity implements OdometerDialogFragment.OdometerDialogListener {
    // Running registration task, null when none is in progress.
    private RegisterTask registerTask = null;

    // UI references.
    private EditText editFirstName;
    private EditText editLastName;
    private EditText editPostCode;
    private EditText editPhone;
    private EditText editEmail;
    private EditText editPassword;
    private EditText editPasswordConfirm;
    private EditText editLicencePlate;
    /**
     * Holds the current odometer reading in kilometres; register rejects it when it is negative or
     * not a number.
     */
    private EditText editCurrentMileage;
    /**
     * Holds the yearly distance; register rejects anything under 1000 or not a number.
     */
    private EditText editAnnualMileage;
    /**
     * Points at whichever of editCurrentMileage or editAnnualMileage the last picker tap chose. It
     * is null until pickOdometer1 or pickOdometer2 runs, so getOdometer and onOdometerSet depend
     * on one of them having run first.
     */
    private EditText editedMileage;
    private TextView tvValider;
    private AutoCompleteTextView etModel;
    private Spinner spinnerTitle;
    private RadioGroup rgStatus;
    private CheckBox checkBoxView;

    /**
     * Selection is shown by opacity: the checked button is drawn at alpha 1 and the others at 0.6.
     */
    private RadioButton rbMr, rbMiss, rbMademoiselle;

    // Toolbar
    Toolbar toolBar;

    /**
     * Both mContext and mActivity hold this activity and are set in onCreate; initToolBar reads
     * mActivity, so it must run after that assignment.
     */
    Context mContext;
    /**
     * Progress dialog opened by GetModelAndVersionList.onPreExecute and dismissed in its
     * onPostExecute.
     */
    private ProgressDialog progress;
    private Activity mActivity;

    LinkedHashMap<String, String> selectedMarquesIndexValue = new LinkedHashMap<>();
    /**
     * Maps each model suggestion text to its model id, keeping insertion order; filled when the
     * model suggestions are loaded.
     */
    LinkedHashMap<String, String> selectedModelsIndexValue = new LinkedHashMap<>();
    LinkedHashMap<String, String> selectedVersionsIndexValue = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_manually);
        mContext = this;
        // Must be assigned before initToolBar, which loads the back icon through mActivity.
        mActivity = this;
        initToolBar();
        initUi();
    }

    /**
     * Binds every form view, makes Mr the default title, and pre-fills the phone number when the
     * device exposes it. It also makes the conditions text open the terms document.
     */
    private void initUi() {
        // Set up the register form.
        editFirstName = (EditText) findViewById(R.id.etPrenom);
        editLastName = (EditText) findViewById(R.id.etNom);
        editPostCode = (EditText) findViewById(R.id.etPostalCode);
        editPhone = (EditText) findViewById(R.id.etPhone);

        rgStatus = (RadioGroup) findViewById(R.id.rgStatus);
        rbMr = (RadioButton) findViewById(R.id.rbMr);
        rbMiss = (RadioButton) findViewById(R.id.rbMiss);
        rbMademoiselle = (RadioButton) findViewById(R.id.rbMademoiselle);

        // Mr starts checked, so getUserTitle yields 1 unless the user picks another title. The
        // alpha values set below match this starting state.
        rbMr.setChecked(true);
        rbMr.setAlpha(1f);
        rbMiss.setAlpha(.6f);
        rbMademoiselle.setAlpha(.6f);

        // The RadioGroup unchecks the previously selected button, and that button's own listener
        // then dims it to 0.6.
        rbMr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    rbMr.setAlpha(.6f);
                } else {
                    rbMr.setAlpha(1f);
                }
            }
        });
        rbMiss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    rbMiss.setAlpha(.6f);
                } else {
                    rbMiss.setAlpha(1f);
                }
            }
        });
        rbMademoiselle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    rbMademoiselle.setAlpha(.6f);
                } else {
                    rbMademoiselle.setAlpha(1f);
                }
            }
        });

        // Recupère le numero de téléphone s'il est disponible dans l'appareil.
        TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can throw, for example without the phone-state permission. Any exception
        // is swallowed, and the user then types the number manually.
        String mPhoneNumber = "";
        try {
            mPhoneNumber = tMgr.getLine1Number();
            editPhone.setText(mPhoneNumber);
        } catch (Exception e) {

        }

        editEmail = (EditText) findViewById(R.id.etEmail);
        editPassword = (EditText) findViewById(R.id.etPassword);
        editPasswordConfirm = (EditText) findViewById(R.id.etConfirmPassword);
        etModel = (AutoCompleteTextView) findViewById(R.id.etModel);
        editLicencePlate = (EditText) findViewById(R.id.etRegistrationNo);
        // editAnnualMileage is bound to etAnnualMilage2 and editCurrentMileage to etAnnualMilage;
        // only the suffix tells the two views apart.
        editAnnualMileage = (EditText) findViewById(R.id.etAnnualMilage2);
        editCurrentMileage = (EditText) findViewById(R.id.etAnnualMilage);
        tvValider = (TextView) findViewById(R.id.tvValider);

        TextView tvCheckCondition = (TextView) findViewById(R.id.tvCheckCondition);
        checkBoxView = (CheckBox) findViewById(R.id.cbCheckCondition);
        // Starts unchecked, so register refuses to submit until the user accepts the conditions.
        checkBoxView.setChecked(false);

        // The single-argument Html.fromHtml is deprecated from Android N, so the overload with a
        // mode flag is used there, and the older call on earlier versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvCheckCondition.setText(Html.fromHtml(getString(R.string.text_check_condition), Html.FROM_HTML_MODE_LEGACY));
        } else
            tvCheckCondition.setText(Html.fromHtml(getString(R.string.text_check_condition)));


        // Links embedded in the HTML are not followed on their own; a tap anywhere on the text
        // runs the click listener below instead.
        tvCheckCondition.setLinksClickable(false);

        tvCheckCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks an external app to view the terms PDF. If no app can handle it, the
                // ActivityNotFoundException is only logged and the user sees nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("http://www.carapp.example/wp-content/uploads/2014/10/Mentions-legales-CGU2.pdf"), "application/pdf");
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Hands the status view to BaseActivity; register and RegisterTask later toggle it with
        // showProgress around the network call.
        setProgressView(findViewById(R.id.register_status));
    }

    /**
     * Installs the toolbar as the action bar with a custom back arrow and no title.
     * getSupportActionBar is only called after setSupportActionBar, so it has a bar to return.
     */
    private void initToolBar() {
        toolBar = (Toolbar) findViewById(R.id.toolBarlyt);
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(mActivity, R.drawable.icn_back));
        // The arrow calls onBackPressed, so it goes to LoginActivity exactly as the system back
        // key does.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Instead of popping the stack, opens LoginActivity and finishes this screen, which discards
     * everything typed into the form.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Targets the current-mileage field, so the value picked in the dialog is written there.
     */
    public void pickOdometer1(View view) {
        editedMileage = editCurrentMileage;
        pickOdometer();
    }

    /**
     * Targets the annual-mileage field before opening the same picker.
     */
    public void pickOdometer2(View view) {
        editedMileage = editAnnualMileage;
        pickOdometer();
    }

    /**
     * Explains the current-mileage field; the dialog closes on back or on a tap outside it.
     */
    public void showWarning1(View view) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.label_actual_km).setMessage(R.string.label_warning_actual_km).setCancelable(true).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void showWarning2(View view) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.label_annual_km).setMessage(R.string.label_warning_annual_km).setCancelable(true).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Each failing check overwrites focusView, so the last failing check gets focus. Last name is
     * checked last, so it outranks everything, and the conditions box ranks lowest. For example,
     * with both email and last name empty, focus goes to last name.
     */
    public void register(View view) {
        // A task already running blocks a second submission until onPostExecute or onCancelled
        // clears registerTask.
        if (registerTask != null) {
            return;
        }

        // Reset errors.
        editLastName.setError(null);
        editFirstName.setError(null);
        editPostCode.setError(null);
        editPhone.setError(null);
        editEmail.setError(null);
        editPassword.setError(null);
        editPasswordConfirm.setError(null);
        editLicencePlate.setError(null);
        editCurrentMileage.setError(null);
        editAnnualMileage.setError(null);
        checkBoxView.setError(null);

        // Vérifie si la CheckBox est cochée ou non
        boolean cancel = false;
        View focusView = null;

        if (!checkBoxView.isChecked()) {
            checkBoxView.setError(getString(R.string.error_licence));
            focusView = checkBoxView;
            cancel = true;
        }

        // annual mileage must be at least 1000
        if (getAnnualMileage() < 1000) {
            editAnnualMileage.setError(getString(R.string.label_inavalid_annual_km));
            focusView = editAnnualMileage;
            cancel = true;
        }

        // An empty or non-numeric field parses to -1 and fails, while 0 is accepted.
        if (getCurrentMileage() < 0) {
            editCurrentMileage.setError(getString(R.string.label_inavalid_actual_km));
            focusView = editCurrentMileage;
            cancel = true;
        }

        // The model only has to be non-empty; the text is not matched against the suggestions, and
        // it is not sent to the server.
        if (TextUtils.isEmpty(getModelName())) {
            etModel.setError(getString(R.string.error_field_required));
            focusView = etModel;
            cancel = true;
        }

        if (TextUtils.isEmpty(getLicencePlate())) {
            editLicencePlate.setError(getString(R.string.error_field_required));
            focusView = editLicencePlate;
            cancel = true;
        }

        // check password confirmation
        if (TextUtils.isEmpty(getPasswordConfirm())) {
            editPasswordConfirm.setError(getString(R.string.error_field_required));
            focusView = editPasswordConfirm;
            cancel = true;
        } else if (!getPasswordConfirm().equals(getPassword())) {
            editPasswordConfirm.setError(getString(R.string.error_invalid_password));
            focusView = editPasswordConfirm;
            cancel = true;
        }

        // check password
        if (TextUtils.isEmpty(getPassword())) {
            editPassword.setError(getString(R.string.error_field_required));
            focusView = editPassword;
            cancel = true;
        } else if (getPassword().length() < 4) {
            editPassword.setError(getString(R.string.error_invalid_password));
            focusView = editPassword;
            cancel = true;
        }


        // Check for a valid email address.
        if (TextUtils.isEmpty(getEmail())) {
            editEmail.setError(getString(R.string.error_field_required));
            focusView = editEmail;
            cancel = true;
        } else if (!getEmail().contains("@")) {
            editEmail.setError(getString(R.string.error_invalid_email));
            focusView = editEmail;
            cancel = true;
        }

        // phone field required
        if (TextUtils.isEmpty(getPhone())) {
            editPhone.setError(getString(R.string.error_field_required));
            focusView = editPhone;
            cancel = true;
        }
        // postCode field required
        if (TextUtils.isEmpty(getPostCode())) {
            editPostCode.setError(getString(R.string.error_field_required));
            focusView = editPostCode;
            cancel = true;
        }

        // firstname field required
        if (TextUtils.isEmpty(getFirstName())) {
            editFirstName.setError(getString(R.string.error_field_required));
            focusView = editFirstName;
            cancel = true;
        }
        // lastname field required
        if (TextUtils.isEmpty(getLastName())) {
            editLastName.setError(getString(R.string.error_field_required));
            focusView = editLastName;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt registration and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to perform the registration.
            showProgress(true);
            registerTask = new RegisterTask();
            // The argument order must match the indexes read in doInBackground: email, password,
            // title, first name, last name, post code, phone, plate, current mileage, annual
            // mileage. The int values are turned into strings with "" + so they fit the String
            // varargs.
            registerTask.execute(getEmail(), getPassword(), "" + getUserTitle(), getFirstName(), getLastName(),
                    getPostCode(), getPhone(), getLicencePlate(), "" + getCurrentMileage(), "" + getAnnualMileage());
        }
    }

    /**
     * The dialog reports thousands of kilometres, so a pick of 45 writes "45000". The stale error
     * is cleared and the field is focused.
     */
    @Override
    public void onOdometerSet(int odometer) {

        editedMileage.setText("" + 1000 * odometer);
        editedMileage.setError(null);
        editedMileage.requestFocus();
    }

    /**
     * Seeds the dialog with the field's current number, but never below 1000. An empty field gives
     * -1 from getOdometer and so opens at 1000; "45000" opens at 45000.
     */
    public void pickOdometer() {

        OdometerDialogFragment df = new OdometerDialogFragment();
        int odo = getOdometer();
        df.setOdometer((odo < 1000) ? 1000 : odo);
        df.show(getSupportFragmentManager(), "OdometerDialogFragment");
    }

    /**
     * Parses the field targeted by editedMileage, returning -1 for empty or non-numeric text.
     */
    private int getOdometer() {
        try {
            return Integer.parseInt(editedMileage.getText().toString());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Maps Mr to 1, Miss to 2, Mademoiselle to 3, and no selection to 0. Because Mr is
     * preselected, 0 appears only if the group ends up with nothing checked.
     */
    private int getUserTitle() {
        return (rgStatus.getCheckedRadioButtonId() == R.id.rbMr ? 1
                : (rgStatus.getCheckedRadioButtonId() == R.id.rbMiss ? 2
                : (rgStatus.getCheckedRadioButtonId() == R.id.rbMademoiselle ? 3 : 0)));
    }

    private String getFirstName() {
        return editFirstName.getText().toString();
    }

    private String getLastName() {
        return editLastName.getText().toString();
    }

    private String getPostCode() {
        return editPostCode.getText().toString();
    }

    private String getPhone() {
        return editPhone.getText().toString();
    }

    private String getLicencePlate() {
        return editLicencePlate.getText().toString();
    }

    private String getModelName() {
        return etModel.getText().toString();
    }

    /**
     * -1 stands for "not a number", and register rejects it. A typed negative such as "-5" is
     * returned as is and is also rejected.
     */
    private int getCurrentMileage() {
        try {
            return Integer.parseInt(editCurrentMileage.getText().toString());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns -1 for unparsable text, which fails the 1000 minimum in register.
     */
    private int getAnnualMileage() {
        try {
            return Integer.parseInt(editAnnualMileage.getText().toString());
        } catch (Exception e) {
            return -1;
        }
    }

    private String getEmail() {
        return editEmail.getText().toString();
    }

    private String getPassword() {
        return editPassword.getText().toString();
    }

    private String getPasswordConfirm() {
        return editPasswordConfirm.getText().toString();
    }

    /**
     * Up uses NavUtils to return to the parent activity declared for this screen; every other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Represents an asynchronous registration task used to register the
     * user.
     */
    public class RegisterTask extends AsyncTask<String, Void, DataContext.RegistrationResult> {

        /**
         * Returns null when checkInternet reports no connection; onPostExecute shows the generic
         * failure toast for that. params 2, 8 and 9 were built from ints in register, so they
         * parse back.
         */
        @Override
        protected DataContext.RegistrationResult doInBackground(String... params) {
            // Attempt registration against a network service.
            return InternetConnection.checkInternet(RegisterManuallyActivity.this) ? DataContext.register(params[0], params[1] /* email, password */,
                    Integer.parseInt(params[2]) /* user title */,
                    params[3] /* first name */,
                    params[4] /* last name */,
                    params[5] /* post code */,
                    params[6] /* phone */,
                    params[7] /* license plate */,
                    Integer.parseInt(params[8]) /* actual mileage */,
                    Integer.parseInt(params[9]) /* annual mileage */)
                    :
                    null;
        }

        @Override
        protected void onPostExecute(DataContext.RegistrationResult result) {
            // Cleared first, so a new submission is possible whatever the outcome.
            registerTask = null;

            // Reads the email and password from the fields as they are now, not from the submitted
            // params, before storing them.
            if (DataContext.RegistrationResult.SUCCESS == result) {
                // Store the email and password
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                db.setContext(null, 0, getEmail(), getPassword());

                startActivity(new Intent(RegisterManuallyActivity.this, LoginActivity.class));
                finish();
            } else if (DataContext.RegistrationResult.ALREADY_REGISTERED == result) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_existing_email), Toast.LENGTH_LONG).show();
                editEmail.setError(getString(R.string.error_existing_email));
                editEmail.requestFocus();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.label_unable_to_send_thanks_for_try), Toast.LENGTH_LONG).show();
            }

            // The progress view is hidden on every path through onPostExecute.
            showProgress(false);
        }

        /**
         * Does the same cleanup as completion, but shows no message.
         */
        @Override
        protected void onCancelled() {
            registerTask = null;
            showProgress(false);
        }
    }

    /**
     * Copies the model list from DataContext into modelesList off the main thread. Afterwards it
     * builds autocomplete suggestions for etModel and fills selectedModelsIndexValue with each
     * suggestion's id, but only when doInBackground returned true.
     */
    private class GetModelAndVersionList extends AsyncTask<String, Integer, Boolean> {

        boolean isSuccess;
        ArrayList<Modele> modelesList;

        public GetModelAndVersionList() {
            isSuccess = false;
            modelesList = new ArrayList<Modele>();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // getModelsList is called twice, once to check for null or empty and once to copy.
                // Any exception is logged and leaves modelesList empty.
                if (DataContext.getModelsList() != null && DataContext.getModelsList().size() > 0) {
                    modelesList.clear();
                    modelesList.addAll(DataContext.getModelsList());


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog, kept in the activity's progress field so onPostExecute can
            // dismiss it.
            progress = ProgressDialog.show(mActivity, "", getString(R.string.global_loading), true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {

                    if (progress != null)
                        progress.dismiss();

                    // Builds the suggestion list and the suggestion-to-id map together. A
                    // duplicate suggestion appears twice in the list, but the map keeps the id of
                    // the later one.
                    if (modelesList.size() > 0) {
                        ArrayList<String> modelsArrayList = new ArrayList<String>();

                        for (int i = 0; i < modelesList.size(); i++) {
                            modelsArrayList.add(modelesList.get(i).getSuggestion());
                            selectedModelsIndexValue.put(modelesList.get(i).getSuggestion(), modelesList.get(i).getId());

                        }

                        AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(mActivity,
                                android.R.layout.simple_dropdown_item_1line, android.R.id.text1, modelsArrayList);
                        // Suggestions appear after a single typed character.
                        etModel.setThreshold(1);
                        etModel.setAdapter(autoCompleteAdapter);


                        etModel.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // When the text is emptied, the tag is reset to "" and any
                                // composing text is cleared.
                                if (s != null && s.toString().length() == 0) {

                                    etModel.setTag("");
                                    etModel.clearComposingText();

                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }

                        });
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


}
