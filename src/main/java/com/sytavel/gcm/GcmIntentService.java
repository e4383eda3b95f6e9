/*
 * Handles a push-message intent on a background worker thread. It sets the launcher badge from the
 * unread count. It then either stores the received login and pwd and broadcasts SytaVelAutoLogin,
 * or broadcasts SytaVelMessageUpdate; each branch also posts a notification that opens
 * MainActivity. It finishes by releasing the wakeful hold taken by GcmBroadcastReceiver.
 */
package com.sytavel.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.sytavel.R;
import com.sytavel.database.DatabaseHelper;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.utils.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessaging;

import me.leolin.shortcutbadger.ShortcutBadger;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        FirebaseMessaging.getInstance();

        // Only a non-empty bundle triggers the badge, notification and broadcast; the wakeful
        // release below runs either way.
        if (!extras.isEmpty()) {
            try {
                // A missing or non-numeric nbMsgNonLu throws here, and the catch leaves the badge
                // unchanged and carries on.
                ShortcutBadger.applyCount(this, Integer.parseInt(extras.get("nbMsgNonLu").toString()));
            }
            catch(Exception e)
            {
            }

            // A pwd key selects the login branch; any other payload counts as a new message.
            if(extras.containsKey("pwd")) {
                DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                databaseHelper.setContext(null, 0, extras.getString("login"), extras.getString("pwd"));

                NotificationHelper.sendNotification(this, getString(R.string.label_register_valid_use_app_now), MainActivity.class);

                sendBroadcast(new Intent("SytaVelAutoLogin"));
            }
            else {
                NotificationHelper.sendNotification(this, getString(R.string.label_new_message), MainActivity.class);

                sendBroadcast(new Intent("SytaVelMessageUpdate"));
            }
        }

        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
