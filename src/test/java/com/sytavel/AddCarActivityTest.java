/*
 * Robolectric tests of adding a car, signed in against AppTest's fresh backend before each test.
 * They fill the add-car form, save it, and check the activity result, the home list and what the
 * backend stored, which is read back through ServerRequest with the token the app itself sent. One
 * test also sets a technical-control date and a camera photo with a caption and follows them to
 * the car's details screen; another checks the validation errors and a send that fails.
 */
package com.sytavel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytavel.ui.carMaintenance.CarDetailsActivity;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.ui.newCar.AddCarActivity;
import com.sytavel.ui.newCar.AddCarDocumentsActivity;
import com.sytavel.utils.PictureHelper;
import com.sytavel.webservice.DataContext;
import com.sytavel.webservice.ServerRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddCarActivityTest extends AppTest {

    @Before
    public void logIn() {
        DataContext.init(RuntimeEnvironment.getApplication());
        DataContext.load();
        assertTrue(DataContext.login("jean.dupont@example.com", "secret1"));
    }

    /** Brand Renault, model typed as its suggestion, version "Captur TCe 140" (212), plate and mileages. */
    private void fill(AddCarActivity a, String plate) {
        ((Spinner) a.findViewById(R.id.spinnerMarque)).setSelection(2);
        // Runs what choosing the brand queued on the main looper before the model and the version
        // are set.
        idle();
        ((EditText) a.findViewById(R.id.etModel)).setText("Renault - Captur");
        ((Spinner) a.findViewById(R.id.spinnerVersion)).setSelection(2);
        ((EditText) a.findViewById(R.id.etPlate)).setText(plate);
        ((EditText) a.findViewById(R.id.etActualKm)).setText("15000");
        ((EditText) a.findViewById(R.id.etAnnualKm)).setText("12000");
    }

    /**
     * Uses the token from the app's last POST to "vehicule", so it works only after a car was
     * sent; before that last(...) is null and this throws. Returns the listed car whose
     * immatriculation equals plate, or null.
     */
    private JSONObject storedVehicle(String plate) throws Exception {
        JSONArray list = new JSONObject(ServerRequest.getData(backend.last("POST", "vehicule").token, "vehicule"))
                .getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (plate.equals(list.getJSONObject(i).optString("immatriculation"))) return list.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void addCarFromHomeShowsItInTheListAndOnTheServer() throws Exception {
        // setup() takes home through create, start and resume; the button's intent is only
        // recorded, so the test checks it and builds the next screen itself.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.fab_more).performClick();
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(AddCarActivity.class.getName(), started.getComponent().getClassName());
        // Pausing home here makes the later resume() a real pause-to-resume step, as when a
        // started screen covers it.
        home.pause();

        // Built from the captured intent, the add-car screen gets exactly what home sent.
        AddCarActivity a = Robolectric.buildActivity(AddCarActivity.class, started).setup().get();
        fill(a, "NV-100-AA");
        a.findViewById(R.id.btnSave).performClick();
        idle();
        // idle() comes first because the save's outcome is posted to the main looper; only then
        // has the screen finished with RESULT_OK.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // The two activities were built separately, so the result is handed back to home by hand
        // before it resumes.
        shadowOf(home.get()).receiveResult(started, Activity.RESULT_OK, null);
        home.resume();
        RecyclerView list = home.get().findViewById(R.id.recyclerViewVehicle);
        // The new car is the last of three vehicles, at index 2, captioned with brand and model.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Renault Captur", DataContext.getVehicle(2).caption);

        JSONObject v = storedVehicle("NV-100-AA");
        assertEquals("Renault", v.getString("marque"));
        assertEquals("Captur", v.getString("modele"));
        // getString also converts a number, so this holds whether the backend keeps the version id
        // as a number or as text.
        assertEquals("212", v.getString("versionId"));
        assertEquals(15000, v.getInt("kilometrageActuel"));
        assertEquals(12000, v.getInt("kilometrageAnnuel"));
    }

    @Test
    public void documentAndTechnicalControlAreStored() throws Exception {
        // Registers a camera app in Robolectric's package manager, which otherwise has no activity
        // for ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        AddCarActivity a = Robolectric.buildActivity(AddCarActivity.class).setup().get();
        fill(a, "NV-200-BB");

        TextView control = a.findViewById(R.id.tvLastControl);
        control.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 2 is March, shown below as 15/03/2023.
        picker.updateDate(2023, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("15/03/2023", control.getText().toString());

        // Camera: the host writes the photo where EXTRA_OUTPUT points, then answers RESULT_OK.
        a.findViewById(R.id.btnAddDocument).performClick();
        // The camera intent is only recorded; the file comes from the path the activity stored in
        // PictureHelper.picturePath when it started the capture.
        Intent cameraIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        File photo = new File(PictureHelper.picturePath);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Any bytes will do, since the later check compares their Base64 with what the backend
            // stored.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(a).receiveResult(cameraIntent, Activity.RESULT_OK, null);

        // After the camera result the activity opens AddCarDocumentsActivity for a caption, built
        // here from that intent.
        Intent captionIntent = shadowOf(a).getNextStartedActivity();
        AddCarDocumentsActivity doc = Robolectric.buildActivity(AddCarDocumentsActivity.class, captionIntent).setup().get();
        EditText caption = doc.findViewById(R.id.etCustomDocumentCaption);
        shadowOf(doc).setCurrentFocus(caption); // the field being typed in has the focus
        caption.setText("Carte grise");
        // Pressing Done finishes the caption screen with RESULT_OK; its result intent is then
        // passed back to the add-car screen by hand.
        caption.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Activity.RESULT_OK, shadowOf(doc).getResultCode());
        shadowOf(a).receiveResult(captionIntent, Activity.RESULT_OK, shadowOf(doc).getResultIntent());
        assertEquals("Carte grise", ((TextView) a.findViewById(R.id.tvDocuments)).getText().toString());

        a.findViewById(R.id.btnSave).performClick();
        idle();
        assertTrue(a.isFinishing());

        JSONObject v = storedVehicle("NV-200-BB");
        JSONObject ct = v.getJSONObject("controleTechnique");
        // The date shown as dd/MM/yyyy is stored as yyyy-MM-dd.
        assertEquals("2023-03-15", ct.getString("date"));
        assertFalse(ct.getBoolean("isPremier"));
        // Documents are listed per vehicle id, read with the same token as the car.
        JSONObject d = new JSONObject(ServerRequest.getData(backend.last("POST", "vehicule").token,
                "document/list/" + v.getString("id"))).getJSONArray("list").getJSONObject(0);
        assertEquals("Carte grise", d.getString("vehiculeDocumentTitre"));
        // Standard Base64 of the file's exact bytes, so the photo must be uploaded unchanged.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(photo.toPath())),
                d.getString("vehiculeDocumentPhoto"));

        // and shown on the car's details
        DataContext.setCurrentVehicleIndex(DataContext.getAllVehicle().indexOf(DataContext.getVehicle(v.getString("id"))));
        CarDetailsActivity details = Robolectric.buildActivity(CarDetailsActivity.class).setup().get();
        idle();
        assertEquals("15/03/2023", ((TextView) details.findViewById(R.id.tvCarTechnicalControl)).getText().toString());
        ViewGroup documents = details.findViewById(R.id.lytCarDocuments);
        assertEquals("Carte grise", ((TextView) documents.getChildAt(0)).getText().toString());
    }

    @Test
    public void emptyPlateShowsAnErrorAndSendsNothing() {
        AddCarActivity a = Robolectric.buildActivity(AddCarActivity.class).setup().get();
        fill(a, "");
        a.findViewById(R.id.btnSave).performClick();
        idle();

        // Only the plate is flagged, since the model still holds the typed suggestion; nothing was
        // posted and the screen stays open.
        assertNotNull(((EditText) a.findViewById(R.id.etPlate)).getError());
        assertNull(((EditText) a.findViewById(R.id.etModel)).getError());
        assertNull(backend.last("POST", "vehicule"));
        assertFalse(a.isFinishing());

        Spinner brand = a.findViewById(R.id.spinnerMarque);
        brand.setSelection(0); // the prompt: no brand
        ((EditText) a.findViewById(R.id.etModel)).setText("");
        a.findViewById(R.id.btnSave).performClick();
        // With no brand the error sits on the spinner's selected view, a TextView; the emptied
        // model field gets its own error.
        assertEquals(a.getString(R.string.label_enter_brand), ((TextView) brand.getSelectedView()).getError().toString());
        assertEquals(a.getString(R.string.label_enter_model), ((EditText) a.findViewById(R.id.etModel)).getError().toString());
        assertNull(backend.last("POST", "vehicule"));

        fill(a, "NV-300-CC");
        // The refused connection makes ServerRequest return null, so the save ends in a toast and
        // the screen stays open.
        backend.stop(); // the car never reaches the server
        a.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals(a.getString(R.string.label_unable_to_send_thanks_for_try), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
