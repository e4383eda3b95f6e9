/*
 * Delivers push messages and token changes through both paths the app declares:
 * MyFirebaseMessagingService calls and c2dm broadcasts handled by GcmIntentService. Each test then
 * checks the notification posted, the broadcast action sent, the credentials stored and the
 * requests made to the backend. A data key "nbMsgNonLu" leads to a new-message notification and
 * "SytaVelMessageUpdate", while "login" and "pwd" store credentials and lead to
 * "SytaVelAutoLogin". FirebaseApp instances are static, so they are cleared after every test.
 */
package com.sytavel.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sytavel.AppTest;
import com.sytavel.R;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.ui.splash.SplashActivity;
import com.sytavel.utils.GoogleHelper;
import com.sytavel.webservice.DataContext;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and new tokens, delivered as the host delivers them. */
public class PushTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearFirebase() {
        // Without this, the FirebaseApp created by the init provider in one test would still exist
        // in the next.
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void newMessageNotifiesAndBroadcasts() {
        DataContext.init(app);
        DataContext.load();

        // "x" is only the builder's required argument; the service reads the data map.
        firebase().onMessageReceived(new RemoteMessage.Builder("x").addData("nbMsgNonLu", "3").build());
        idle();

        assertEquals(app.getString(R.string.label_new_message), lastNotificationText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(lastNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("SytaVelMessageUpdate", lastBroadcast());
    }

    @Test
    public void registrationValidatedStoresCredentialsAndLogsInFromHome() {
        DataContext.init(app);
        DataContext.load();
        // No stored session exists before the push.
        assertTrue(DataContext.isEmpty());
        // Home is built before the push so it is running when the auto-login broadcast arrives.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        firebase().onMessageReceived(new RemoteMessage.Builder("x")
                .addData("login", "new.driver@example.com").addData("pwd", "pw1").build());
        idle();

        assertEquals("new.driver@example.com", DataContext.getUserId());
        assertEquals("pw1", DataContext.getUserPassword());
        assertEquals(app.getString(R.string.label_register_valid_use_app_now), lastNotificationText());
        assertEquals("SytaVelAutoLogin", lastBroadcast());
        // Home reacts to that broadcast by restarting from the splash screen and finishing itself.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void newTokenIsStoredSentWithSessionAndUsedAtLogin() throws Exception {
        DataContext.init(app);
        DataContext.load();

        firebase().onNewToken("tok-1");
        // no session yet: nothing sent
        assertTrue(backend.requests().isEmpty());

        // Clearing the in-memory copy shows below that onNewToken also persisted the token.
        resetToken();
        assertEquals("tok-1", GoogleHelper.getGCMRegistrationId());
        assertTrue(DataContext.login("jean.dupont@example.com", "secret1"));
        // The persisted token is sent with the first login.
        assertTrue(backend.last("POST", "connexion").text().contains("tok-1"));

        firebase().onNewToken("tok-2");
        // With a session, a new token is sent at once as a PUT carrying the session token.
        assertTrue(backend.last("PUT", "connexion").text().contains("tok-2"));
        assertNotNull(backend.last("PUT", "connexion").token);
    }

    @Test
    public void gcmReceiverHandsMessagesToIntentService() {
        // Robolectric does not start manifest providers: start Firebase's init provider as declared there
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // The receiver path needs a default FirebaseApp, which the provider has just created.
        assertNotNull(FirebaseApp.getInstance());
        DataContext.init(app);
        DataContext.load();

        gcm(new Intent().putExtra("nbMsgNonLu", "2"));
        assertEquals(app.getString(R.string.label_new_message), lastNotificationText());
        assertEquals("SytaVelMessageUpdate", lastBroadcast());

        gcm(new Intent().putExtra("login", "gcm.driver@example.com").putExtra("pwd", "pw2"));
        assertEquals("gcm.driver@example.com", DataContext.getUserId());
        assertEquals("pw2", DataContext.getUserPassword());
        assertEquals(app.getString(R.string.label_register_valid_use_app_now), lastNotificationText());
        assertEquals("SytaVelAutoLogin", lastBroadcast());
    }

    /** The c2dm broadcast to the receiver, then the service it started, run with the intent it was given. */
    private void gcm(Intent push) {
        // The c2dm RECEIVE action with the app's package as category is what the receiver is
        // declared for; the ordered broadcast has no receiver permission.
        app.sendOrderedBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.sytavel"), null);
        idle();
        // The receiver must hand the push to GcmIntentService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Every extra must pass through unchanged; push.getExtras() is non-null here because every
        // caller adds at least one extra.
        for (String key : push.getExtras().keySet()) {
            assertEquals(push.getStringExtra(key), started.getStringExtra(key));
        }
        // Creating the service does not run its intent handling, so onHandleIntent is called
        // directly with the intent the receiver built.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        idle();
    }

    private MyFirebaseMessagingService firebase() {
        // A new service instance on each call, created as the system would create it.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Fails clearly when nothing was posted, instead of failing on get(-1).
        assertFalse(all.isEmpty());
        return all.get(all.size() - 1);
    }

    private String lastNotificationText() {
        // The notification body is read from its EXTRA_TEXT extra.
        return lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String lastBroadcast() {
        // Broadcasts are recorded in order, so the last element is the most recent one.
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return all.get(all.size() - 1).getAction();
    }

    /** Drops the token kept in memory, as a restart does. */
    private static void resetToken() throws Exception {
        // registrationId is static, so the target object is null.
        Field f = GoogleHelper.class.getDeclaredField("registrationId");
        f.setAccessible(true);
        f.set(null, null);
    }
}
