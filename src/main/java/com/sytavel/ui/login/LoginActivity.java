/*
 * Signs a user in, opens the demo account, or sends them to one of the two registration screens.
 * Both login and demo run LoginTask in the background, which calls DataContext.login when given a
 * login and password and DataContext.demo when given nothing. The loginTask field doubles as a
 * guard, so a second tap while a request runs does nothing. On success the task picks the next
 * screen from DataContext.getVehiclesMissingData and finishes this activity; on failure it hides
 * the progress view and flags the password field.
 */
package com.sytavel.ui.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.sytavel.R;
import com.sytavel.ui.BaseActivity;
import com.sytavel.ui.MissingDataActivity;
import com.sytavel.ui.RegisterActivity;
import com.sytavel.ui.RegisterChoiceDialogFragment;
import com.sytavel.ui.RegisterManuallyActivity;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.webservice.DataContext;

/**
 * Log in, try the demo, or choose how to register.
 */
public class LoginActivity extends BaseActivity implements RegisterChoiceDialogFragment.RegisterChoiceDialogListener {

    // Running login or demo task, null when none is in progress.
    private LoginTask loginTask = null;

    // UI references.
    private EditText editLogin;
    private EditText editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        editLogin = (EditText) findViewById(R.id.editTextLogin);
        editPassword = (EditText) findViewById(R.id.editTextPassword);
        // Registered before login or demo can call showProgress, which comes from BaseActivity.
        setProgressView(findViewById(R.id.login_status));

        // Prefilled from what a registration stored; without a context BaseActivity.onStart
        // restarts from the splash screen.
        if (DataContext.getContext() != null) {
            editLogin.setText(DataContext.getUserId());
            editPassword.setText(DataContext.getUserPassword());
        }
    }

    public void login(View view) {
        // loginTask stays non-null from execute until onPostExecute or onCancelled clears it, so
        // repeated taps during a request are ignored.
        if (loginTask != null) {
            return;
        }

        // Clears errors left by a previous attempt so only this attempt's problems show.
        editLogin.setError(null);
        editPassword.setError(null);
        String login = editLogin.getText().toString();
        String password = editPassword.getText().toString();

        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            editPassword.setError(getString(R.string.error_field_required));
            focusView = editPassword;
        }
        // Login is checked after password so that, when both are empty, focus ends on the login
        // field.
        if (TextUtils.isEmpty(login)) {
            editLogin.setError(getString(R.string.error_field_required));
            focusView = editLogin;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            hideKeyboard();
            showProgress(true);
            loginTask = new LoginTask();
            // Two parameters make doInBackground call DataContext.login.
            loginTask.execute(login, password);
        }
    }

    public void demo(View view) {
        if (loginTask != null) {
            return;
        }
        showProgress(true);
        loginTask = new LoginTask();
        // With no parameters, doInBackground sees params.length == 0 and calls DataContext.demo,
        // so no field is validated.
        loginTask.execute();
    }

    public void register(View view) {
        new RegisterChoiceDialogFragment().show(getSupportFragmentManager(), "RegisterChoiceDialogFragment");
    }

    /**
     * 1: registration from a photo of the last invoice, 2: registration form.
     */
    @Override
    public void onChoice(int choice) {
        // Any value other than 1 opens the manual form.
        if (choice == 1) {
            startActivity(new Intent(this, RegisterActivity.class).putExtra("takePicture", true));
        } else {
            startActivity(new Intent(this, RegisterManuallyActivity.class));
        }
        // The registration screens come back to a new login screen.
        finish();
    }

    /**
     * Logs in with (login, password), or opens the demo when given no parameters.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the login and params[1] the password, in the order login passes them.
            return params.length == 0 ? DataContext.demo() : DataContext.login(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so a later tap can start a new task after a refusal.
            loginTask = null;

            if (success) {
                // Vehicles without an annual mileage are completed first.
                startActivity(new Intent(LoginActivity.this,
                        DataContext.getVehiclesMissingData().isEmpty() ? MainActivity.class : MissingDataActivity.class));
                // Finished so Back from the next screen does not return here.
                finish();
            } else {
                showProgress(false);
                editPassword.setError(getString(R.string.login_error_refused));
                editPassword.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // onPostExecute is not called for a cancelled task, so the guard and the progress view
            // are reset here as well.
            loginTask = null;
            showProgress(false);
        }
    }
}
