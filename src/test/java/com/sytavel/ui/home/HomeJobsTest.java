/*
 * Robolectric tests that drive the home screen through user actions against seeded server data,
 * then check the views, started intents, dialogs, toasts and server requests that result. Each
 * test calls home() to set up DataContext, log in one of two seeded accounts and build a fully
 * set-up MainActivity, then idles so queued work runs before the asserts. The layouts' buttons
 * have no ids, so helpers find views by their visible text, tap rows in the latest list dialog by
 * Contact caption, and pop the next started intent. Robolectric does not launch follow-on screens,
 * so tests build them from that popped intent. Native graphics mode makes bitmaps decode for real,
 * which the picture-width checks rely on.
 */
package com.sytavel.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytavel.AppTest;
import com.sytavel.R;
import com.sytavel.models.Contact;
import com.sytavel.ui.ChooseContactActivity;
import com.sytavel.ui.contact.ContactActivity;
import com.sytavel.ui.dealer.DealerActivity;
import com.sytavel.ui.invoice.InvoiceDetailsActivity;
import com.sytavel.ui.invoice.InvoiceImageActivity;
import com.sytavel.ui.messages.MessagesActivity;
import com.sytavel.utils.PictureHelper;
import com.sytavel.webservice.DataContext;
import com.sytavel.webservice.ServerRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: as on a device, a picture file that is not there decodes to null. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest extends AppTest {

    /**
     * The boolean picks one of the two seeded logins. DataContext is initialised with the
     * application and loaded before the login, and the login runs before the activity is built.
     * idle() then runs the work queued during setup.
     */
    private MainActivity home(boolean jean) {
        DataContext.init(RuntimeEnvironment.getApplication());
        DataContext.load();
        DataContext.login(jean ? "jean.dupont@example.com" : "marie.martin@example.com", jean ? "secret1" : "secret2");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /** The first view under root showing text (the layouts' buttons have no ids). */
    private static View withText(View root, String text) {
        // Depth-first, parent before children: a view matches only on its exact full text, so the
        // first match in layout order wins. A text found nowhere gives null, and click then fails
        // with a NullPointerException.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // The instanceof check sits in the loop condition, so a leaf view skips the loop without a
        // separate branch.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(Activity a, String text) {
        // The search starts at the decor view, so every view in the window counts. Idling after
        // the tap lets posted work and any dialog it opens settle before the caller asserts.
        withText(a.getWindow().getDecorView(), text).performClick();
        idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a) {
        // The shadow removes the intent it returns, so each call consumes one start. A second call
        // gives the following start, or null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Taps the row with that caption in the latest list dialog (contacts or call). */
    private static AlertDialog clickRow(String caption) {
        // Adapter items are cast to Contact, so this only suits dialogs built on Contact rows. The
        // first row with an equal caption is clicked, and the dialog is returned for further
        // checks. A caption that matches no row fails the test with that caption as the message.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            if (caption.equals(((Contact) list.getListView().getAdapter().getItem(i)).caption)) {
                shadowOf(list).clickOnItem(i);
                idle();
                return list;
            }
        }
        throw new AssertionError(caption);
    }

    @Test
    public void listsAndPagerFilledFromServer() {
        // The first account has two vehicles and two invoice rows. The pager image must be a
        // decoded bitmap 8 pixels wide.
        MainActivity a = home(true);
        RecyclerView vehicles = a.findViewById(R.id.recyclerViewVehicle);
        RecyclerView invoices = a.findViewById(R.id.recyclerViewInvoice);
        assertEquals(2, vehicles.getChildCount());
        assertEquals("Renault Clio", text(vehicles.getChildAt(1), R.id.textviewName));
        assertEquals(2, invoices.getChildCount());
        assertEquals(View.VISIBLE, invoices.getChildAt(0).findViewById(R.id.imageView).getVisibility());
        ImageView page = a.findViewById(R.id.imageItem);
        assertEquals(8, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void lastInvoiceRowOpensInvoiceThenItsPicture() {
        MainActivity a = home(true);
        ((RecyclerView) a.findViewById(R.id.recyclerViewInvoice)).getChildAt(1).performClick();
        // Idling lets the row tap start the details screen. Its intent is then used to build
        // InvoiceDetailsActivity by hand.
        idle();
        InvoiceDetailsActivity details = Robolectric.buildActivity(InvoiceDetailsActivity.class, next(a)).setup().get();
        assertEquals("Facture F-2023-009", text(details.getWindow().getDecorView(), R.id.invoice_details_invoice_num_label));
        // The amount is formatted with a comma decimal and a non-breaking space before the euro
        // sign, so a plain space would fail the check.
        assertEquals("410,00\u00a0€", text(details.getWindow().getDecorView(), R.id.invoice_details_invoice_service_total_value));
        // Tapping the invoice preview starts InvoiceImageActivity, whose action bar title repeats
        // the invoice label.
        details.findViewById(R.id.rlInvoicePreviewLyt).performClick();
        Intent open = next(details);
        assertEquals(InvoiceImageActivity.class.getName(), open.getComponent().getClassName());
        InvoiceImageActivity image = Robolectric.buildActivity(InvoiceImageActivity.class, open).setup().get();
        assertEquals("Facture F-2023-009", image.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void vehicleWithoutLastMaintenanceSaysSo() {
        MainActivity a = home(false);
        ((RecyclerView) a.findViewById(R.id.recyclerViewInvoice)).getChildAt(0).performClick();
        // For the second account the first invoice row starts no activity. Instead, a dialog shows
        // the no-maintenance message.
        idle();
        assertNull(next(a));
        assertEquals(a.getString(R.string.label_no_maintainance), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void takenPhotoIsStoredShownAndUploaded() throws Exception {
        MainActivity a = home(false);
        // A resolvable camera activity is registered for the capture intent, so the Photo button
        // has a handler to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(a, "Photo");
        Intent capture = next(a);
        assertTrue(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
        // A 40x30 JPEG is written at PictureHelper.picturePath, so the result handler finds a
        // decodable picture there.
        try (FileOutputStream out = new FileOutputStream(PictureHelper.picturePath)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK arrives with no data intent. The app must then store the picture as v111 in
        // its files dir, upload it, toast that it was sent, and show it in the pager at 40 pixels
        // wide.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        File stored = new File(a.getFilesDir(), "v111");
        // The stored file's bytes are compared with the body of the latest PUT whose path starts
        // with photo/111, so the upload must carry the stored file unchanged.
        assertArrayEquals(Files.readAllBytes(stored.toPath()), backend.last("PUT", "photo/111").body);
        assertEquals(a.getString(R.string.label_photo_sent), ShadowToast.getTextOfLatestToast());
        ImageView page = a.findViewById(R.id.imageItem);
        assertEquals(40, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void shopButtonOpensMapOfDealer() {
        MainActivity a = home(true);
        click(a, "Garage");
        Intent map = next(a);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Uri.decode undoes the percent-encoding. The geo URI uses 0,0 with a q= query, so a map
        // app searches by the dealer's address instead of coordinates.
        assertEquals("geo:0,0?q=12 avenue de la République, 75011 Paris", Uri.decode(map.getDataString()));
    }

    @Test
    public void mileagePopupSavesThenInsurerPopupFollows() {
        MainActivity a = home(true);
        // Advancing the main looper clock by 500 ms runs work posted with a delay, which is when
        // the mileage popup appears.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog km = ShadowDialog.getLatestDialog();
        View validate = km.findViewById(R.id.cvKilometerValider);
        assertFalse(validate.isEnabled());
        ((EditText) km.findViewById(R.id.etKilometer)).setText("12000");
        // The validate button starts disabled and becomes enabled once the mileage field holds
        // text.
        assertTrue(validate.isEnabled());
        validate.performClick();
        idle();
        // The annual mileage travels only in the query string, after a '?&'. Reading vehicle data
        // back with that request's own token shows the server stored kilometrageAnnuel 12000.
        assertEquals("vehicule/102?&kmAnnuel=12000", backend.last("PUT", "vehicule/").path);
        assertTrue(ServerRequest.getData(backend.last("PUT", "vehicule/").token, "vehicule").contains("\"kilometrageAnnuel\":12000"));
        assertEquals(a.getString(R.string.alert_success), ShadowToast.getTextOfLatestToast());
        // Saving closes the mileage dialog, and the insurer popup opens next, identified by its
        // title.
        assertFalse(km.isShowing());
        Dialog insurer = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.assurance_dialog_title), text(insurer.getWindow().getDecorView(), R.id.tvAddContactTitle));
    }

    @Test
    public void insurerPopupLinksChosenInsurer() {
        MainActivity a = home(true);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Closing the mileage popup with its close icon also leads to the insurer popup, here for
        // vehicle 102.
        ShadowDialog.getLatestDialog().findViewById(R.id.ivKilometerClose).performClick();
        Dialog insurer = ShadowDialog.getLatestDialog();
        assertEquals("Renault Clio", text(insurer.getWindow().getDecorView(), R.id.tvVehicleName));
        View validate = insurer.findViewById(R.id.cvKilometerValider);
        // After idling, the validate button is still disabled at the spinner's initial position.
        // Selecting position 1 and idling lets the selection callback run before validating.
        idle();
        assertFalse(validate.isEnabled());
        ((Spinner) insurer.findViewById(R.id.spAddContacts)).setSelection(1);
        idle();
        validate.performClick();
        idle();
        // The link body is compact JSON with both ids as strings, contact before vehicule.
        // Afterwards the dialog closes, and DataContext's vehicle 102 holds exactly one type-3
        // contact: 311, captioned Assureur.
        assertEquals("{\"contact\":\"311\",\"vehicule\":\"102\"}", backend.last("POST", "linkcontact").text());
        assertFalse(insurer.isShowing());
        StringBuilder insurers = new StringBuilder();
        for (Contact c : DataContext.getVehicle("102").contactList) {
            // Contacts of other types append an empty string, so the built text lists only the
            // type-3 entries, in list order.
            insurers.append(c.type.equals("3") ? c.id + " " + c.caption : "");
        }
        assertEquals("311 Assureur", insurers.toString());
    }

    @Test
    public void phoneContactOpensCallDialogWhoseCallbackIsRequested() {
        MainActivity a = home(true);
        // Opening the contacts list, tapping the Atelier row, then tapping the thanks-to-call row
        // in the call dialog must post rappeler/201. That call dialog has two rows, and the toast
        // joins the contact's name with the reminder text.
        click(a, "Contacts");
        clickRow("Atelier");
        AlertDialog call = clickRow(a.getString(R.string.label_thanks_to_call));
        assertEquals(2, call.getListView().getAdapter().getCount());
        assertEquals("rappeler/201", backend.last("POST", "rappeler").path);
        assertEquals("Garage Central " + a.getString(R.string.label_reminds_asap), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webContactOpensBrowser() {
        MainActivity a = home(true);
        // Two taps with no idle between them. clickRow still works on the latest dialog, and the
        // browser intent is the next start popped.
        withText(a.getWindow().getDecorView(), "Contacts").performClick(); // tapped twice quickly
        click(a, "Contacts");
        clickRow("Site de la concession");
        Intent web = next(a);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/garage-central", web.getDataString());
    }

    @Test
    public void emptySlotOpensChooserWhichLinksTheChoice() {
        MainActivity a = home(false);
        click(a, "Contacts");
        clickRow("Assistance");
        Intent choose = next(a);
        // Tapping the Assistance slot, which holds no linked contact yet, starts the chooser with
        // contactType "4".
        assertEquals("4", choose.getStringExtra("contactType"));
        ChooseContactActivity c = Robolectric.buildActivity(ChooseContactActivity.class, choose).setup().get();
        idle();
        // Saving before a choice only toasts the choose-from-list hint; position 1 holds the first
        // real option.
        click(c, "Enregistrer");
        assertEquals(c.getString(R.string.label_choose_from_list), ShadowToast.getTextOfLatestToast());
        Spinner spinner = c.findViewById(R.id.spinnerContact);
        assertEquals("Assistance 24/24", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        click(c, "Enregistrer");
        // This screen's link body puts vehicule before contact, the reverse of the insurer popup,
        // so the exact-string checks pin each screen's field order. The chooser then finishes, and
        // vehicle 111 has contact 412 at index 3.
        assertEquals("{\"vehicule\":\"111\",\"contact\":\"412\"}", backend.last("POST", "linkcontact").text());
        assertEquals(c.getString(R.string.label_update_thanks), ShadowToast.getTextOfLatestToast());
        assertTrue(c.isFinishing());
        assertEquals("412", DataContext.getVehicle("111").contactList.get(3).id);
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity a = home(true);
        // Parallel arrays pair each drawer item id with the activity class it must start.
        // performIdentifierAction runs the menu's item handling as a tap would.
        int[] items = {R.id.nav_message, R.id.nav_concessionnaire, R.id.nav_contact};
        Class<?>[] screens = {MessagesActivity.class, DealerActivity.class, ContactActivity.class};
        for (int i = 0; i < items.length; i++) {
            ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), next(a).getComponent().getClassName());
        }
    }
}
