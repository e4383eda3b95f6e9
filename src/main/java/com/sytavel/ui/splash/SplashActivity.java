package com.sytavel.ui.splash;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sytavel.R;
import com.sytavel.ui.BaseActivity;
import com.sytavel.ui.MissingDataActivity;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.ui.login.LoginActivity;
import com.sytavel.webservice.DataContext;

/**
 * Launcher: sets up DataContext, then opens the home screen with a saved session, logs in with the
 * stored credentials when a registration or a push left them without a session, or opens the login
 * screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setProgressView(findViewById(R.id.splash_status));

        // Before BaseActivity.onStart, which restarts this screen while DataContext has no context.
        DataContext.init(getApplicationContext());
        DataContext.load();

        if (DataContext.isAutoLogin()) {
            showProgress(true);
            new AutoLoginTask().execute(DataContext.getUserId(), DataContext.getUserPassword());
        } else {
            startActivity(new Intent(this, DataContext.isEmpty() ? LoginActivity.class : MainActivity.class));
            finish();
        }
    }

    /**
     * Logs in with the stored login and password; on failure the login screen lets the user try.
     */
    private class AutoLoginTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return DataContext.login(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Vehicles without an annual mileage are completed first.
                startActivity(new Intent(SplashActivity.this,
                        DataContext.getVehiclesMissingData().isEmpty() ? MainActivity.class : MissingDataActivity.class));
            } else {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            }
            finish();
        }
    }
}
