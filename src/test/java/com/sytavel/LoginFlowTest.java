/*
 * Drives the app's launch, login, demo and both registration routes through Robolectric, judging
 * each outcome by the activity finally shown, the requests the backend recorded and what
 * DataContext holds afterwards. The private helpers chain together. start builds the splash
 * activity and passes it to follow, which keeps building whatever activity the previous one
 * started until one starts nothing. logIn fills the login form and follows from there.
 * chooseRegistration goes through the register dialog and returns the intent of the chosen screen
 * unbuilt, so the caller decides how to build it. The tests use the backend field and idle()
 * inherited from AppTest.
 */
package com.sytavel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytavel.database.DatabaseHelper;
import com.sytavel.stubs.BackendServer;
import com.sytavel.ui.MissingDataActivity;
import com.sytavel.ui.RegisterActivity;
import com.sytavel.ui.RegisterManuallyActivity;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.ui.login.LoginActivity;
import com.sytavel.ui.splash.SplashActivity;
import com.sytavel.utils.PictureHelper;
import com.sytavel.webservice.DataContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, log in, demo and registration, from the app's launcher against the stand-in. */
public class LoginFlowTest extends AppTest {

    /**
     * Logins the backend already knows: JEAN signs in with "secret1" and MARIE with "secret2", as
     * the tests pass them.
     */
    private static final String JEAN = "jean.dupont@example.com", MARIE = "marie.martin@example.com";

    @Test
    public void logIn_opensHomeWithTheUsersVehicles_andSavesThePassword_butLogsNoToken() throws Exception {
        // System.out is swapped for an autoflushing in-memory buffer only while logging in, so
        // everything the app prints then can be searched afterwards.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        Activity home;
        try {
            home = logIn((LoginActivity) start(), MARIE, "secret2");
        } finally {
            System.setOut(out);
        }
        // The token is read from the vehicle fetch that followed the login, so it is the session
        // token the backend issued; it must not appear in anything printed.
        assertFalse(log.toString().contains(backend.last("GET", "vehicule").token));
        assertEquals(MainActivity.class, home.getClass());
        assertEquals(Arrays.asList("111"), vehicleIds());
        // The list on screen must match the one vehicle held in DataContext, not just the stored
        // data.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.recyclerViewVehicle)).getAdapter().getItemCount());
        assertEquals("secret2", DataContext.getUserPassword());
    }

    @Test
    public void emptyFieldOrWrongPassword_showAnErrorOnTheLoginScreen() throws Exception {
        LoginActivity login = (LoginActivity) start();
        TextView password = login.findViewById(R.id.editTextPassword);
        // logIn returns null because the click started no activity and follow(null) builds
        // nothing.
        assertNull(logIn(login, JEAN, ""));
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        // Validation happens before any request: an empty password sends no connexion POST.
        assertNull(backend.last("POST", "connexion"));

        // A wrong password does reach the backend; the refusal replaces the earlier error on the
        // same field and the login screen stays open.
        assertNull(logIn(login, JEAN, "wrong"));
        assertEquals(login.getString(R.string.login_error_refused), password.getError().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void demo_opensHomeWithTheDemoVehicles() throws Exception {
        Activity login = start();
        login.findViewById(R.id.buttonDemo).performClick();
        idle();
        // The demo button starts the next activity itself, so its intent is taken from the login
        // screen's shadow and followed.
        assertEquals(MainActivity.class, follow(shadowOf(login).getNextStartedActivity()).getClass());
        assertEquals(Arrays.asList("121", "122"), vehicleIds());
        // The demo session's vehicle fetch carries the fixed token "DEMO-DRIVER" rather than one
        // from a login.
        assertEquals("DEMO-DRIVER", backend.last("GET", "vehicule").token);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy BitmapFactory decodes a missing file, the saved photo
    public void restartWithASavedSession_opensHomeWithoutLoggingIn_withTheVehiclePhotos() throws Exception {
        // A full login first, so that a session exists to be restored.
        logIn((LoginActivity) start(), MARIE, "secret2");
        // The login request object is kept to compare identity after the restart.
        BackendServer.Request login = backend.last("POST", "connexion");
        resetAppState(); // a new process

        assertEquals(MainActivity.class, start().getClass());
        assertEquals(Arrays.asList("111"), vehicleIds());
        // assertSame holds only if the restart sent no new connexion POST, since any new one would
        // become the last request.
        assertSame(login, backend.last("POST", "connexion"));
        // Photo 611 belongs to vehicle 111, so the current vehicle's photos were restored together
        // with the session.
        assertEquals("611", DataContext.getCurrentVehicle().getVehiclesPhotos().get(0).getId());
    }

    @Test
    public void storedCredentialsWithoutSession_splashLogsIn_thenAsksTheMissingMileage() throws Exception {
        // What a registration or the push that validates one leaves
        new DatabaseHelper(RuntimeEnvironment.getApplication()).setContext(null, 0, JEAN, "secret1");
        Activity shown = start();
        // With credentials stored but no session, the splash screen itself posts a login carrying
        // JEAN's login.
        assertTrue(backend.last("POST", "connexion").text().contains(JEAN));
        assertEquals(MissingDataActivity.class, shown.getClass()); // vehicle 102 has no annual mileage
    }

    @Test
    public void registerByForm_refusesAKnownLogin_thenCreatesTheAccount() throws Exception {
        // Choice 2 is the form route; chooseRegistration has already checked that it does not ask
        // for a picture.
        Activity form = follow(chooseRegistration(2));
        assertEquals(RegisterManuallyActivity.class, form.getClass());
        // ids and values are paired by index, so both arrays must keep the same length and order.
        int[] ids = {R.id.etPrenom, R.id.etNom, R.id.etPostalCode, R.id.etPhone, R.id.etEmail, R.id.etPassword,
                R.id.etConfirmPassword, R.id.etModel, R.id.etRegistrationNo, R.id.etAnnualMilage, R.id.etAnnualMilage2};
        // The email is JEAN, an existing login, so the first submit must be refused.
        String[] values = {"Paul", "Durand", "75001", "0601020304", JEAN, "pass1", "pass1", "Clio", "AB-123-CD", "30000", "12000"};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) form.findViewById(ids[i])).setText(values[i]);
        }
        ((CheckBox) form.findViewById(R.id.cbCheckCondition)).setChecked(true);
        TextView email = form.findViewById(R.id.etEmail);
        form.findViewById(R.id.tvValider).performClick();
        idle();
        assertEquals(form.getString(R.string.error_existing_email), email.getError().toString());
        // The refusal starts no activity.
        assertNull(shadowOf(form).getNextStartedActivity());

        // Only the email changes; the other fields keep the values set above.
        email.setText("paul.durand@example.com");
        form.findViewById(R.id.tvValider).performClick();
        idle();
        // A successful registration opens the login screen, prefilled with the new credentials as
        // checked below.
        Activity login = follow(shadowOf(form).getNextStartedActivity());
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("paul.durand@example.com", text(login, R.id.editTextLogin));
        assertEquals("pass1", text(login, R.id.editTextPassword));
        // Logging in through DataContext with the new pair proves that the backend created the
        // account.
        assertTrue(DataContext.login("paul.durand@example.com", "pass1"));
    }

    @Test
    public void registerFromPhoto_sendsTheInvoicePicture_thenOpensHome() throws Exception {
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so that the capture intent
        // resolves in the package manager.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        // Built directly rather than through follow: follow would also build the camera intent's
        // component, a class that is not on the classpath.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, chooseRegistration(1)).setup().get();
        // With takePicture set, the register screen starts the camera as soon as it is set up.
        Intent camera = shadowOf(register).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 64x48 JPEG is written where PictureHelper expects the capture before RESULT_OK is
        // delivered, as a camera app would do.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(PictureHelper.picturePath));
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);

        ((TextView) register.findViewById(R.id.editTextEmail)).setText("paul.durand@example.com");
        ((TextView) register.findViewById(R.id.editTextAnnualMileage)).setText("12000");
        ((CheckBox) register.findViewById(R.id.checkBoxAccept)).setChecked(true);
        // The Valider button is found by its label through withText, a depth-first search of the
        // window's views.
        withText(register.getWindow().getDecorView(), "Valider").performClick();
        idle();

        BackendServer.Request sent = backend.last("POST", "inscription?");
        // The login is URL-encoded, with '@' as %40, followed by the mileage; the rest of the
        // query is not checked.
        assertTrue(sent.path.startsWith("inscription?login=paul.durand%40example.com&kilometrage=12000&"));
        // The upload body must be byte-for-byte the file "register" that the app wrote in its
        // files directory, which is the photo as the app stored it.
        assertArrayEquals(Files.readAllBytes(new File(DataContext.getFilesDir(), "register").toPath()), sent.body);
        assertEquals(MainActivity.class, follow(shadowOf(register).getNextStartedActivity()).getClass());
    }

    /** Launches the app, as its launcher does, and returns the screen it ends on. */
    private Activity start() throws Exception {
        // An explicit intent to SplashActivity, the same entry point the launcher uses.
        return follow(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /** Builds the activity that next names, then each one it starts; returns the last (null for none). */
    private static Activity follow(Intent next) throws Exception {
        // Stays null when next is null on entry, so callers get null when nothing was started.
        Activity shown = null;
        // getNextStartedActivity removes the intent it returns, so each started activity is built
        // once; the loop ends at the first activity that starts nothing.
        for (; next != null; next = shadowOf(shown).getNextStartedActivity()) {
            // The intent must name an Activity class on the test classpath, otherwise
            // Class.forName or asSubclass throws.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Lets the work posted during setup run before its started activities are read.
            idle();
        }
        return shown;
    }

    /**
     * Returns the screen the login leads to, or null when the click started no activity, for
     * example after a refused login.
     */
    private static Activity logIn(LoginActivity login, String user, String password) throws Exception {
        ((TextView) login.findViewById(R.id.editTextLogin)).setText(user);
        ((TextView) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        idle();
        return follow(shadowOf(login).getNextStartedActivity());
    }

    /** From the login screen, register and pick a choice of RegisterChoiceDialogFragment; returns what opens. */
    private Intent chooseRegistration(int choice) throws Exception {
        Activity login = start();
        login.findViewById(R.id.buttonRegister).performClick();
        idle();
        // Choice 1 clicks choice1; any other value clicks choice2.
        ShadowDialog.getLatestDialog().findViewById(choice == 1 ? R.id.choice1 : R.id.choice2).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        // Only choice 1 asks the next screen to take a picture.
        assertEquals(choice == 1, next.getBooleanExtra("takePicture", false));
        return next;
    }

    /**
     * Ids in the order DataContext lists its vehicles, so order matters in the comparisons.
     */
    private static List<String> vehicleIds() {
        List<String> ids = new ArrayList<>();
        for (com.sytavel.models.Vehicle v : DataContext.getAllVehicle()) {
            ids.add(v.id);
        }
        return ids;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pre-order depth-first search that returns the first TextView, buttons included, whose whole
     * text equals the given text, or null when none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop runs only for ViewGroups; for any other view it stops at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
