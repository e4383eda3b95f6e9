/*
 * Receives Firebase Cloud Messaging callbacks. A data payload follows the same steps as
 * GcmIntentService: it sets the badge from nbMsgNonLu, then either saves login and pwd and
 * broadcasts SytaVelAutoLogin, or posts a new-message notification and broadcasts
 * SytaVelMessageUpdate. A refreshed token is set in GoogleHelper, pushed through
 * DataContext.updateRegistration and stored, all off the main thread.
 */
package com.sytavel.gcm;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.sytavel.R;
import com.sytavel.database.DatabaseHelper;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.utils.GoogleHelper;
import com.sytavel.utils.NotificationHelper;
import com.sytavel.webservice.DataContext;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        // A message without data keys skips the badge, notification and broadcast; only its
        // notification body, if any, is logged below.
        if (data.size() > 0) {
            Log.d(TAG, "Message data payload keys: " + data.keySet());

            try {
                // Map.get gives null for a missing key, so parseInt throws and the empty catch
                // leaves the badge as it was.
                ShortcutBadger.applyCount(this, Integer.parseInt(data.get("nbMsgNonLu")));
            }
            catch(Exception e)
            {
            }

            // The presence of pwd alone decides the branch; login may be null if absent.
            if(data.containsKey("pwd")) {
                DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                databaseHelper.setContext(null, 0, data.get("login"), data.get("pwd"));

                NotificationHelper.sendNotification(this, getString(R.string.label_register_valid_use_app_now), MainActivity.class);

                sendBroadcast(new Intent("SytaVelAutoLogin"));
            }
            else
            {
                NotificationHelper.sendNotification(this, getString(R.string.label_new_message), MainActivity.class);

                sendBroadcast(new Intent("SytaVelMessageUpdate"));
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token work runs in doInBackground because it includes a server update; onPostExecute
        // does nothing with the result.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPostExecute(String content) {

            }

            @Override
            protected String doInBackground(String... params) {
                Log.d(TAG, "Refreshed token: " + params[0]);

                // The token is set in GoogleHelper before updateRegistration, which takes no
                // argument; it is stored only after that call returns without throwing.
                GoogleHelper.setGCMRegistrationId(params[0]);

                DataContext.updateRegistration();
                GoogleHelper.storeRegistrationId(params[0]);

                return null;
            }

        }.execute(token, null, null);
    }
}
