/*
 * Covers two areas after a DataContext login as the secret1 account, with vehicle 101 current. The
 * first is the maintenance history: adding by invoice photo or by service list, field validation,
 * the missing-mileage prompt and the error screen. The second is the four-step sale wizard in
 * CarSellerInfoActivity. Helpers read the backend's stored JSON through reflection on
 * BackendServer's private db field, and answer camera, gallery and permission requests with real
 * JPEG files and result intents. The fields history, sale and seller hold the screens under test
 * within one test, so openSeller must run before next, set, refused, addPhoto, grid or tapCar.
 */
package com.sytavel.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytavel.AppTest;
import com.sytavel.R;
import com.sytavel.models.LocalImage;
import com.sytavel.models.Maintenance;
import com.sytavel.models.VehiclesPhotos;
import com.sytavel.stubs.BackendServer;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.ui.seller.CarSellerInfoActivity;
import com.sytavel.ui.seller.adapter.SellerCarPhotoListAdapter;
import com.sytavel.utils.PictureHelper;
import com.sytavel.utils.PreferencesManager;
import com.sytavel.webservice.DataContext;
import com.sytavel.webservice.ServerRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Maintenance and selling jobs, from a logged-in start (jean, vehicle 101 current) against the stand-in. */
public class MaintenanceAndSaleTest extends AppTest {

    /**
     * Controller of the history screen opened by history(), kept so a test can pause and resume it
     * to force a reload.
     */
    private ActivityController<MaintenanceActivity> history;
    private ActivityController<CarSellerInfoActivity> sale;
    /**
     * The wizard activity from openSeller; replaced when sale is recreated.
     */
    private CarSellerInfoActivity seller;

    /** A private field's value (o null: a static one). */
    private static Object peek(Class<?> c, Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Before
    public void logIn() throws Exception {
        DataContext.init(RuntimeEnvironment.getApplication());
        DataContext.load();
        assertTrue(DataContext.login("jean.dupont@example.com", "secret1"));
    }

    private JsonArray stored(String name) throws Exception {
        // The array returned is the live member of the backend's data, so removing from it changes
        // what the backend serves, as the catalogue test relies on.
        return ((JsonObject) peek(BackendServer.class, backend, "db")).getAsJsonArray(name);
    }

    private static byte[] jpeg(File file) throws Exception {
        // A black 40x30 JPEG; its exact bytes are returned so they can be compared with what was
        // sent or stored.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Files.readAllBytes(file.toPath());
    }

    private static TextView view(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String str(Activity a, int id) {
        return view(a, id).getText().toString();
    }

    private static DialogFragment dialog(AppCompatActivity a, String tag) {
        // Runs pending work first so a dialog fragment shown by a click is committed before it is
        // looked up by tag.
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Maintenance row(ListView list, int i) {
        return (Maintenance) list.getAdapter().getItem(i);
    }

    /** The home screen's car button, then (choice 1 or 2) the add button and that choice. */
    private MaintenanceActivity history(int choice) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.myCar(null);
        // The intent started by the car button is used, so the screen gets the same extras as in
        // the app.
        history = Robolectric.buildActivity(MaintenanceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        if (choice > 0) {
            history.get().addMaintenance(null);
            dialog(history.get(), "AddMaintChoiceDialogFragment").getDialog().findViewById(choice == 1 ? R.id.choice1 : R.id.choice2).performClick();
            idle();
        }
        return history.get();
    }

    @Test
    public void historyIsGroupedByYearWithTotalsAndFeedbackLinkOpens() {
        MaintenanceActivity m = history(0);
        ListView list = m.findViewById(R.id.listViewMaintenance);
        String[] ids = {null, "503", null, "504", "502", null, "501"}; // null: the year's total row
        assertEquals(ids.length, list.getAdapter().getCount());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], row(list, i).id);
        }
        // The total row at position 2 heads the second year group and shows that year's sum with
        // two decimals.
        TextView total = list.getAdapter().getView(2, null, list).findViewById(R.id.maintenanceCaption);
        assertTrue(total.getText().toString().contains("415.50"));

        m.findViewById(R.id.feedbackCaption).performClick();
        Intent link = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://avis.example.com/garage-central", link.getDataString());
    }

    @Test
    public void invoicePhotoIsListedPostedStoredAndShown() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        // The package and class names only need to be non-empty for the capture intent to resolve.
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MaintenanceActivity m = history(1);
        // The capture is started for a result, so it is read from the for-result queue.
        Intent capture = shadowOf(m).getNextStartedActivityForResult().intent;
        // The photo file is written before RESULT_OK is delivered, as a camera would.
        jpeg(new File(PictureHelper.picturePath));
        shadowOf(m).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        ListView list = m.findViewById(R.id.listViewMaintenance);
        Maintenance pending = row(list, 1); // dated today: under the first total row
        // An entry made from an invoice photo alone carries a local id beginning with "_" and
        // odometer -1.
        assertTrue(pending.id.startsWith("_") && pending.odometer == -1);
        // The photo is kept in the files directory as "i" followed by that id, and the same bytes
        // are posted for vehicle 101.
        byte[] saved = Files.readAllBytes(new File(DataContext.getFilesDir(), "i" + pending.id).toPath());
        assertArrayEquals(saved, backend.last("POST", "photofacture/101").body);
        // The backend stored the upload in base64 under "factures".
        assertEquals(Base64.getEncoder().encodeToString(saved), stored("factures").get(0).getAsJsonObject().get("photo").getAsString());
        assertEquals("Photo envoy\ufffde.", ShadowToast.getTextOfLatestToast());

        // Clicking the pending row opens the viewer on that stored file.
        list.performItemClick(null, 1, 1);
        ShowImageActivity shown = Robolectric.buildActivity(ShowImageActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        BitmapDrawable image = (BitmapDrawable) ((ImageView) shown.findViewById(R.id.imageView1)).getDrawable();
        // The shown bitmap was decoded from the stored file's path.
        assertEquals(DataContext.getFilesDir() + "/i" + pending.id, shadowOf(image.getBitmap()).getCreatedFromPath());
    }

    @Test
    public void maintenanceAddedByServicesIsPostedAndListed() {
        MaintenanceActivity m = history(2);
        ServiceListActivity services = Robolectric.buildActivity(ServiceListActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        ListView list = services.findViewById(R.id.listViewService);
        assertEquals(4, list.getAdapter().getCount());
        // Validation stays disabled until at least one service is selected.
        assertFalse(services.findViewById(R.id.buttonValidService).isEnabled());
        list.performItemClick(null, 0, 0);
        assertTrue(services.findViewById(R.id.buttonValidService).isEnabled());
        services.addServices(null);

        ActivityController<AddMaintenanceActivity> form = Robolectric.buildActivity(AddMaintenanceActivity.class, shadowOf(services).getNextStartedActivity()).setup();
        AddMaintenanceActivity add = form.get();
        // The selected service, the first one, becomes the caption of the new entry.
        assertEquals("Vidange", str(add, R.id.maintenanceCaption));
        add.pickDate(null);
        DatePickerDialog date = (DatePickerDialog) dialog(add, "datePicker").getDialog();
        // Months are zero-based, so 0 gives January, sent as "2024-01-15".
        date.updateDate(2024, 0, 15);
        date.getButton(BUTTON_POSITIVE).performClick();
        idle();
        form.pause().resume(); // the screen turned off and on: the date stays
        add.pickOdometer(null);
        AlertDialog km = (AlertDialog) dialog(add, "OdometerDialogFragment").getDialog();
        ((NumberPicker) km.findViewById(R.id.numberPickerOdometer)).setValue(62);
        km.getButton(BUTTON_POSITIVE).performClick();
        idle();
        view(add, R.id.editTextPrice).setText("150.5");
        view(add, R.id.editTextInvoice).setText("F-2024-001");
        add.addMaintenance(null);
        idle();
        assertTrue(add.isFinishing());
        // The amount is sent as a number and each chosen service by its id alone.
        assertEquals("{\"vehicule\":\"101\",\"kilometrage\":62000,\"date\":\"2024-01-15\",\"montant\":150.5,"
                + "\"numFact\":\"F-2024-001\",\"prestations\":[{\"id\":\"51\"}]}", backend.last("POST", "entretien").text());

        // Resuming the history reloads it, and the new entry appears under the id 1000 that the
        // backend assigned.
        history.pause().resume();
        idle();
        list = m.findViewById(R.id.listViewMaintenance);
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed |= "1000".equals(row(list, i).id) && "Vidange".equals(row(list, i).caption);
        }
        assertTrue(listed);
    }

    @Test
    public void addMaintenanceRejectsNegativeKmAndEmptyAmount() {
        // Built without an intent; one save attempt flags the negative odometer and the empty
        // amount together and posts nothing.
        AddMaintenanceActivity add = Robolectric.buildActivity(AddMaintenanceActivity.class).setup().get();
        view(add, R.id.editTextOdometer).setText("-5");
        add.addMaintenance(null);
        assertEquals(add.getString(R.string.invalid_km), view(add, R.id.editTextOdometer).getError().toString());
        assertEquals(add.getString(R.string.empty_invalid_amount), view(add, R.id.editTextPrice).getError().toString());
        assertNull(backend.last("POST", "entretien"));
    }

    @Test
    public void missingAnnualMileageIsAskedPerVehicleThenSent() {
        DataContext.getVehicle(0).annualMileage = 0; // 102 lacks it already: both vehicles are asked
        MissingDataActivity a = Robolectric.buildActivity(MissingDataActivity.class).setup().get();
        TextView km = view(a, R.id.editTextAnnualMileage);
        // The prompt names the registration of the vehicle being asked: AB-123-CD for 101, then
        // EF-456-GH for 102.
        assertTrue(str(a, R.id.textViewPrompt).contains("AB-123-CD"));
        km.setText("900");
        // 900 is refused with an error on the field, and the prompt stays on 101.
        a.save(null);
        assertEquals("Kilom\ufffdtrage annuel invalide", km.getError().toString());
        km.setText("12000");
        // 12000 is accepted and the prompt moves on to 102.
        a.save(null);
        assertTrue(str(a, R.id.textViewPrompt).contains("EF-456-GH"));
        km.setText("9000");
        ServerRequest.baseUrl = "http://localhost:1/api/"; // no server there
        a.save(null);
        idle();
        assertEquals("Impossible d'envoyer les donn\ufffdes. Merci d'essayer \ufffd nouveau.", ShadowToast.getTextOfLatestToast());
        // Requests are pointed back at the backend before the retry.
        ServerRequest.baseUrl = backend.url();
        a.save(null); // tapped again: sent again
        idle();
        // After the failed attempt, the second tap sends the values of both vehicles, 101's
        // included.
        assertTrue(backend.last("PUT", "vehicule/101?&kmAnnuel=12000") != null && backend.last("PUT", "vehicule/102?&kmAnnuel=9000") != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void errorScreenShowsItsExtra() {
        // The screen shows whatever its "error" extra holds.
        ErrorActivity e = Robolectric.buildActivity(ErrorActivity.class, new Intent().putExtra("error", "Service indisponible")).setup().get();
        assertEquals("Service indisponible", str(e, R.id.errorText));
    }

    // Selling a car: the home screen's all-vehicles card opens the 4-step wizard.

    private void openSeller() {
        // The all-vehicles card opens the wizard on the current vehicle, whose registration fills
        // step 0.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.lytAllVehicle).performClick();
        // The controller is kept in sale for recreation, and the activity in seller for every
        // helper.
        seller = (sale = Robolectric.buildActivity(CarSellerInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup()).get();
        idle();
        assertEquals("AB-123-CD", str(seller, R.id.tvCarRegNumberValueTxt));
    }

    /** Presses SUIVANT / TERMINER; returns the step then shown (0 to 3). */
    private int next() {
        // A refused step leaves the pager where it was, so the returned index shows whether the
        // press moved on.
        seller.findViewById(R.id.tvSellerCarInfoNext).performClick();
        idle();
        return ((ViewPager) seller.findViewById(R.id.vpSellerCarInfoPager)).getCurrentItem();
    }

    private void set(int id, String text) {
        view(seller, id).setText(text);
    }

    /**
     * The press must leave the pager on step and show that message as the field's error.
     */
    private void refused(int step, int id, int message) {
        assertEquals(step, next());
        assertEquals(seller.getString(message), view(seller, id).getError().toString());
    }

    /** Step 2 with an empty entry selected in a brand/model spinner is refused, then the entries come back. */
    private void emptySpinner(int spinnerId, int fieldId, int message) {
        Spinner spinner = seller.findViewById(spinnerId);
        SpinnerAdapter kept = spinner.getAdapter();
        // An adapter holding one empty entry makes the selected brand or model empty.
        spinner.setAdapter(new ArrayAdapter<>(seller, android.R.layout.simple_spinner_item, new String[]{""}));
        refused(1, fieldId, message);
        // The original entries are put back so later steps can pass.
        spinner.setAdapter(kept);
    }

    private static String alert() {
        // The message text of the most recent dialog, whichever shown it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void pickCertificateDate() {
        seller.findViewById(R.id.tvCarInsuranceCertificateRegValueTxt).performClick();
        idle();
        // The material picker is a framework fragment, so it is found through getFragmentManager
        // under its tag.
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog picker =
                (com.wdullaer.materialdatetimepicker.date.DatePickerDialog) seller.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Months are zero-based: 2 is March, sent as certif_immatriculation_delivrance 2019-03-20.
        picker.onDayOfMonthSelected(2019, 2, 20);
        // Delivers the chosen date to the screen's listener, as confirming the dialog would.
        picker.notifyOnDateListener();
    }

    private byte[] addPhoto(boolean camera) throws Exception {
        return addPhoto(camera, null);
    }

    private void tapCar(int i) {
        ((RecyclerView) seller.findViewById(R.id.rvSellerCarList)).getChildAt(i).findViewById(R.id.rlSellerCarInfoCarsListLyt).performClick();
        idle();
    }

    private RecyclerView.Adapter<?> grid() {
        // The photo grid's adapter, whose count includes the add tile.
        return ((RecyclerView) seller.findViewById(R.id.rvSellerCarPhotosList)).getAdapter();
    }

    /** With the permissions granted, taps the photo tile, chooses Camera or Gallery and gives back a picture (camera: with that EXIF orientation) as the host would. */
    private byte[] addPhoto(boolean camera, String orientation) throws Exception {
        // The permissions are granted first so the tile leads straight to the camera or gallery
        // intent rather than a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        seller.findViewById(R.id.item_photos_imageview).performClick();
        // The positive button chooses the camera and the neutral one the gallery.
        ShadowAlertDialog.getLatestAlertDialog().getButton(camera ? BUTTON_POSITIVE : BUTTON_NEUTRAL).performClick();
        idle();
        Intent started = shadowOf(seller).getNextStartedActivityForResult().intent;
        File file = new File(seller.getCacheDir(), "picked.jpg");
        if (camera) { // EXTRA_OUTPUT is under the FileProvider's external-path root
            Uri out = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Example: an output URI path "/external/a.jpg" becomes the file "a.jpg" under the
            // external storage directory.
            file = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length()));
        }
        byte[] bytes = jpeg(file);
        // The EXIF orientation is written into the JPEG after it is created, when one is given.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        // A camera result carries no data, since the image is at EXTRA_OUTPUT; a gallery result
        // carries the picked file's URI.
        shadowOf(seller).receiveResult(started, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(file)));
        idle();
        assertTrue(!camera || ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath())); // the file, not the URI's path
        return bytes;
    }

    @Test
    public void carIsSoldWithWhatWasEnteredAndEachPhotoOnce() throws Exception {
        openSeller();
        pickCertificateDate();
        assertEquals(1, next());
        // Step 1 prefills the registration date without zero-padding, and the mileage of 101.
        assertEquals("15/3/2019", str(seller, R.id.tvCarRegDateValueTxt)); // step 2 prefilled from 101 and the catalogue
        assertEquals("61000", str(seller, R.id.tvCarKilometerValueTxt));
        ((RadioButton) seller.findViewById(R.id.rbCarGearBoxValueAuto)).setChecked(true);
        assertEquals(2, next());
        set(R.id.etCarPainting, "Gris");
        set(R.id.etCarPaintingShade, "Métallisée");
        set(R.id.etCarSeatType, "Tissu");
        set(R.id.etCarSeatColor, "Noir");
        assertEquals(3, next());
        byte[] fromCamera = addPhoto(true);
        addPhoto(false);
        for (int i = 0; i < 3; i++) { // back to step 1 and on again: the photos are kept
            seller.findViewById(R.id.tvSellerCarInfoPrevious).performClick();
            idle();
        }
        // Step 0 is passed again with the certificate date picked.
        pickCertificateDate();
        for (int step = 1; step <= 3; step++) {
            assertEquals(step, next());
        }
        // Three tiles: the add tile plus the two photos, none duplicated by going back and forth.
        assertEquals(3, grid().getItemCount());
        set(R.id.edCarSellingPriceValueTxt, "12500");
        set(R.id.edSellerEmailValueTxt, "jean.dupont@example.com");
        // On the last step the next button reads TERMINER, and pressing it sends the sale.
        assertEquals("TERMINER", str(seller, R.id.tvSellerCarInfoNext));
        next();

        String body = backend.last("PUT", "sell").text();
        // Splitting on "data:image" yields one more part than there are occurrences, so two means
        // each photo was sent exactly once.
        assertEquals(2, body.split("data:image").length - 1);
        JsonObject sale = JsonParser.parseString(body).getAsJsonObject();
        // Gson's parser is lenient, so the single quotes and unquoted keys are accepted.
        JsonObject entered = JsonParser.parseString("{vehicule_id:'101',immatriculation:'AB-123-CD',"
                + "certif_immatriculation_delivrance:'2019-03-20',date_prem_immatriculation:'2019-03-15',marque_libelle:'Peugeot',"
                + "modele_libelle:'Peugeot - 208',kilometrage:'61000',is_automatique:true,version_libelle:'208 1.2 PureTech 82',"
                + "energie_libelle:'Essence',peinture_couleur:'Gris',peinture_finition:'Métallisée',siege_matiere:'Tissu',"
                + "siege_couleur:'Noir',prix:'12500',email:'jean.dupont@example.com'}").getAsJsonObject();
        // Only the entered keys are compared, as strings, so is_automatique true matches "true";
        // other keys in the sale are not checked.
        for (String key : entered.keySet()) {
            assertEquals(key, entered.get(key).getAsString(), sale.get(key).getAsString());
        }
        // The camera photo comes first, as a JPEG data URI of the exact bytes captured.
        assertEquals("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(fromCamera),
                sale.getAsJsonArray("images").get(0).getAsString());
        // The backend stored the same sale object under "ventes".
        assertEquals(sale, stored("ventes").get(0).getAsJsonObject().get("vente"));
        assertEquals(seller.getString(R.string.label_email_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(seller.isFinishing());
    }

    @Test
    public void eachSaleStepRefusesItsEmptyFieldsAndAnInvalidEmail() throws Exception {
        openSeller();
        set(R.id.tvCarRegNumberValueTxt, "");
        // An empty registration is refused on step 0.
        refused(0, R.id.tvCarRegNumberValueTxt, R.string.label_field_not_empty);
        set(R.id.tvCarRegNumberValueTxt, "AB-123-CD");
        // With the registration filled, the missing certificate date is the next refusal.
        refused(0, R.id.tvCarInsuranceCertificateRegValueTxt, R.string.label_field_not_empty);
        pickCertificateDate();
        assertEquals(1, next());

        set(R.id.tvCarRegDateValueTxt, "");
        refused(1, R.id.tvCarRegDateValueTxt, R.string.label_enter_date);
        set(R.id.tvCarRegDateValueTxt, "15/03/2019");
        emptySpinner(R.id.spCarMarqueSpinner, R.id.tvCarMarqueValueTxt, R.string.label_enter_brand);
        emptySpinner(R.id.spCarModelSpinner, R.id.tvCarModelValueTxt, R.string.label_enter_model);
        set(R.id.tvCarKilometerValueTxt, "");
        refused(1, R.id.tvCarKilometerValueTxt, R.string.label_enter_km);
        set(R.id.tvCarKilometerValueTxt, "61000");
        PreferencesManager.setSellerVersionLibelle("", seller); // no version chosen
        assertEquals(1, next());
        // A missing version is reported in a dialog rather than a field error, and step 1 stays
        // shown.
        assertEquals(seller.getString(R.string.label_enter_version), alert());
        PreferencesManager.setSellerVersionLibelle("208 1.2 PureTech 82", seller);
        assertEquals(2, next());

        // Each pair is a step-2 field and its message; refusing one, filling it with "x", then
        // trying again checks every field in order.
        int[][] step3 = {{R.id.etCarPainting, R.string.label_enter_color}, {R.id.etCarPaintingShade, R.string.label_shade_not_empty},
                {R.id.etCarSeatType, R.string.label_enter_type_of_seat}, {R.id.etCarSeatColor, R.string.label_enter_color_of_seat}};
        for (int[] field : step3) {
            refused(2, field[0], field[1]);
            set(field[0], "x");
        }
        assertEquals(3, next());

        refused(3, R.id.edCarSellingPriceValueTxt, R.string.label_enter_price);
        set(R.id.edCarSellingPriceValueTxt, "12500");
        // With the price set, the missing photos are reported in a dialog while the step stays at
        // 3.
        assertEquals(3, next());
        assertEquals(seller.getString(R.string.label_add_photos), alert());
        addPhoto(true, "6"); // to be turned 90 degrees: stored 30 wide, 40 high
        refused(3, R.id.edSellerEmailValueTxt, R.string.label_enter_email);
        set(R.id.edSellerEmailValueTxt, "jean.dupont@");
        // "jean.dupont@" is refused as an invalid email.
        refused(3, R.id.edSellerEmailValueTxt, R.string.label_enter_valid_email);
        // No refusal sent anything.
        assertNull(backend.last("PUT", "sell"));

        set(R.id.edSellerEmailValueTxt, "jean.dupont@example.com");
        backend.stop(); // the sale fails: no success shown, the screen stays
        next();
        // The success message must not be the latest dialog, and the wizard stays open.
        assertFalse(seller.getString(R.string.label_seller_info_added).equals(alert()));
        assertFalse(seller.isFinishing());
        VehiclesPhotos photo = DataContext.getSellerInformation().getImages().get(0);
        // The stored photo is 30 wide, so the orientation was applied before encoding.
        assertEquals(30, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(photo.getPhoto()))).getWidth());
    }

    /** Answers the last activity started, a permission request, as the user would; returns the permissions asked. */
    private List<String> answerPermissions(int result) {
        // A permission request appears as an activity started for a result with the
        // REQUEST_PERMISSIONS action.
        Intent asked = shadowOf(seller).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every asked permission gets the same answer.
        Arrays.fill(results, result);
        if (result == PERMISSION_GRANTED) {
            // Only a grant updates the app's permissions, so later permission checks agree with
            // the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The reply carries the names and results under the extras the request used.
        shadowOf(seller).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return Arrays.asList(names);
    }

    @Test
    public void photoPickersAskTheirPermissionsFirstAndANewSaleStartsWithoutPhotos() throws Exception {
        openSeller();
        ((ViewPager) seller.findViewById(R.id.vpSellerCarInfoPager)).setCurrentItem(3);
        idle();
        answerPermissions(PERMISSION_DENIED); // the camera, asked when the step is built
        Intent started = null;
        // The camera, then the gallery: each asks permissions including external storage writing,
        // then starts its own intent.
        for (int button : new int[]{BUTTON_POSITIVE, BUTTON_NEUTRAL}) { // camera, gallery
            seller.findViewById(R.id.item_photos_imageview).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            idle();
            assertTrue(answerPermissions(PERMISSION_GRANTED).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
            started = shadowOf(seller).getNextStartedActivityForResult().intent;
            assertEquals(button == BUTTON_POSITIVE ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, started.getAction());
        }
        // Cancelling the last pick, the gallery one, adds nothing.
        shadowOf(seller).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, grid().getItemCount()); // the add tile only
        addPhoto(false);
        assertEquals(2, grid().getItemCount());

        // Leaving and reopening starts a new sale.
        seller.onBackPressed();
        openSeller();
        ((ViewPager) seller.findViewById(R.id.vpSellerCarInfoPager)).setCurrentItem(3);
        idle();
        set(R.id.edCarSellingPriceValueTxt, "9000");
        assertEquals(3, next());
        assertEquals(seller.getString(R.string.label_add_photos), alert());
    }

    @Test
    public void afterRecreationTheShownStepsAreValidatedAndFollowTheCar() {
        openSeller();
        // Recreating the activity replaces seller, so later helpers use the new instance.
        seller = sale.recreate().get();
        idle();
        tapCar(1);
        // Tapping the second car switches step 0 to vehicle 102's registration, and step 1 then
        // shows its mileage.
        assertEquals("EF-456-GH", str(seller, R.id.tvCarRegNumberValueTxt));
        pickCertificateDate();
        assertEquals(1, next());
        assertEquals("97500", str(seller, R.id.tvCarKilometerValueTxt));
    }

    @Test
    public void photoStripBuiltFromAListAloneIgnoresATap() {
        SellerCarPhotoListAdapter strip = new SellerCarPhotoListAdapter(new ArrayList<LocalImage>());
        SellerCarPhotoListAdapter.ViewHolder tile = strip.onCreateViewHolder(new LinearLayout(RuntimeEnvironment.getApplication()), 0);
        strip.onBindViewHolder(tile, 0);
        // performClick returns true because the tile has a click listener; without a callback it
        // must not throw.
        assertTrue(tile.item_photos_imageview.performClick()); // no callback was given: none is called
    }

    @Test
    public void loadingTasksRunningTogetherEachCloseTheirDialog() throws Exception {
        // Index 1 is removed before index 0 so the second removal still names an element that
        // exists.
        stored("versions").remove(1);
        stored("versions").remove(0); // Peugeot has no version: none is listed
        openSeller();
        ((JsonObject) peek(BackendServer.class, backend, "db")).remove("marques"); // the catalogue fails
        tapCar(1); // a version fetch and the catalogue load start together
        // Every dialog shown by either task must be closed once both have ended.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }
}
