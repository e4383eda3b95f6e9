/*
 * Robolectric tests that walk the vehicle details screen from login to the screens it opens:
 * invoice details, the add-maintenance form, and web pages. Each test starts with openVehicle,
 * which reloads DataContext, logs in, clicks the first row of the home vehicle list, and builds
 * CarDetailsActivity from the intent that click started. Outgoing requests are read back through
 * backend.last from AppTest. idle() follows each action so the resulting queued work has run
 * before anything is asserted. The details controller is kept in a field so a test can pause and
 * resume the same screen to make it refresh.
 */
package com.sytavel.ui.carMaintenance;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.sytavel.AppTest;
import com.sytavel.R;
import com.sytavel.models.VehiclesPhotos;
import com.sytavel.ui.WebViewActivity;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.ui.invoice.InvoiceDetailsActivity;
import com.sytavel.ui.invoice.InvoiceImageActivity;
import com.sytavel.utils.DateHelper;
import com.sytavel.webservice.DataContext;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CarDetailsActivityTest extends AppTest {

    /**
     * Set by openVehicle; addMaintenanceIsPostedAndListed drives pause and resume on it to make
     * the screen reload its maintenance list.
     */
    private ActivityController<CarDetailsActivity> details;

    /** Logs in as jean, taps his first vehicle (101) on the home screen and builds the details screen. */
    private CarDetailsActivity openVehicle() {
        DataContext.init(RuntimeEnvironment.getApplication());
        DataContext.load();
        assertTrue(DataContext.login("jean.dupont@example.com", "secret1"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = home.findViewById(R.id.recyclerViewVehicle);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The intent started by the row click is reused, so the details screen gets whatever
        // vehicle data MainActivity put in it.
        details = Robolectric.buildActivity(CarDetailsActivity.class, next(home)).setup();
        idle();
        return details.get();
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent from the queue and returns null when
     * nothing was started, which openMaintenanceShowsItsInvoice_onlyWhenItHasOne relies on.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Rows carry their record id as a String tag, e.g. "502", so the lookup does not depend on row
     * order.
     */
    private static View row(CarDetailsActivity a, int listId, String tag) {
        return a.findViewById(listId).findViewWithTag(tag);
    }

    /**
     * Checks that the add button really targets AddCarMaintenanceActivity before building that
     * screen from the same intent.
     */
    private AddCarMaintenanceActivity openAddMaintenance(CarDetailsActivity a) {
        a.findViewById(R.id.btnCarAddMaintenance).performClick();
        idle();
        Intent intent = next(a);
        assertEquals(AddCarMaintenanceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddCarMaintenanceActivity.class, intent).setup().get();
    }

    @Test
    public void openVehicleShowsDetailsAndMaintenances() {
        CarDetailsActivity a = openVehicle();
        assertEquals("Peugeot 208", text(a, R.id.tvCarName));
        assertEquals("Peugeot 208", text(a, R.id.tvCarBrandModel));
        assertEquals("AB-123-CD", text(a, R.id.tvCarPlate));
        // The expected value is built with French grouping, so 61000 matches the locale's own
        // thousands separator rather than a hard-coded one.
        assertEquals(String.format(java.util.Locale.FRANCE, "%,d km", 61000), text(a, R.id.tvCarMileage));
        assertEquals("208 1.2 PureTech 82", text(a, R.id.tvCarVersion));
        assertEquals("10/03/2023", text(a, R.id.tvCarTechnicalControl));
        // Four rows, including the cancelled 504, which stays listed with its cancel reason.
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.lytCarMaintenances)).getChildCount());
        assertTrue(text(row(a, R.id.lytCarMaintenances, "502"), R.id.tvCarMaintenance).contains("320,50"));
        assertTrue(text(row(a, R.id.lytCarMaintenances, "504"), R.id.tvCarMaintenance).contains("Annulé : Saisie en double"));
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.lytCarDocuments)).getChildCount());
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.lytCarPhotos)).getChildCount());
        assertEquals("Documents du véhicule", ((TextView) ((LinearLayout) a.findViewById(R.id.lytCarLinks)).getChildAt(0)).getText().toString());
    }

    @Test
    public void openMaintenanceShowsItsInvoice_onlyWhenItHasOne() {
        CarDetailsActivity a = openVehicle();
        // Row 503 has no invoice number, so tapping it must start no activity.
        row(a, R.id.lytCarMaintenances, "503").findViewById(R.id.tvCarMaintenance).performClick();
        assertNull(next(a)); // no invoice number
        row(a, R.id.lytCarMaintenances, "501").findViewById(R.id.tvCarMaintenance).performClick();
        // recreate() repeats the rotation lifecycle, so the assertions below check that the
        // invoice data survives it.
        InvoiceDetailsActivity invoice = Robolectric.buildActivity(InvoiceDetailsActivity.class, next(a)).setup().recreate().get(); // rotated
        assertEquals("Facture F-2022-118", text(invoice, R.id.invoice_details_invoice_num_label));
        assertEquals("10.05.22", text(invoice, R.id.invoice_details_certificate_date));
        assertTrue(text(invoice, R.id.invoice_details_invoice_service_total_value).contains("189,90"));
        View preview = invoice.findViewById(R.id.rlInvoicePreviewLyt);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        assertEquals(InvoiceImageActivity.class.getName(), next(invoice).getComponent().getClassName());
    }

    @Test
    public void cancelMaintenanceWithReason() throws Exception {
        CarDetailsActivity a = openVehicle();
        // The cancel icon opens an AlertDialog; the reason typed into etCancelReason goes out with
        // the positive button.
        row(a, R.id.lytCarMaintenances, "502").findViewById(R.id.ivCarMaintenanceCancel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etCancelReason)).setText("Erreur de saisie");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The request body is parsed as JSON; the id is sent as a string, "502", not a number.
        JSONObject sent = new JSONObject(backend.last("POST", "entretien/cancel").text());
        assertEquals("502", sent.getString("id"));
        assertEquals("Erreur de saisie", sent.getString("raisonAnnule"));
        // After the POST the same row shows the new reason, with no pause or resume needed.
        assertTrue(text(row(a, R.id.lytCarMaintenances, "502"), R.id.tvCarMaintenance).contains("Annulé : Erreur de saisie"));
    }

    @Test
    public void addMaintenanceIsPostedAndListed() throws Exception {
        CarDetailsActivity a = openVehicle();
        AddCarMaintenanceActivity form = openAddMaintenance(a);
        ((EditText) form.findViewById(R.id.et_invoice_num)).setText("F-2024-001");
        EditText km = form.findViewById(R.id.et_invoice_km);
        EditText amount = form.findViewById(R.id.et_invoice_amount);
        km.requestFocus();
        // onOdometerSet writes into whichever field is focused, so the km field gets the focus
        // first; the test expects 62 to be sent as 62000 kilometres.
        form.onOdometerSet(62); // picked in the odometer dialog while the km field has the focus
        amount.requestFocus();
        // The amount is typed with a decimal comma, "250,5", and must arrive as the number 250.5.
        amount.setText("250,5");
        Spinner services = form.findViewById(R.id.multi_spinner);
        // Clicking the first adapter view ticks the first service, which is expected to be sent as
        // id "51".
        services.getAdapter().getView(0, null, services).performClick();
        form.validateForm(null);
        idle();
        assertTrue(form.isFinishing());
        JSONObject sent = new JSONObject(backend.last("POST", "entretien").text());
        assertEquals("F-2024-001", sent.getString("numFact"));
        assertEquals(DateHelper.getToday(), sent.getString("date"));
        assertEquals(62000, sent.getInt("kilometrage"));
        assertEquals(250.5, sent.getDouble("montant"), 0.001);
        assertEquals("51", sent.getJSONArray("prestations").getJSONObject(0).getString("id"));
        // Only the lifecycle round trip makes the details screen list the new maintenance,
        // expected as a fifth row tagged "1000".
        details.pause().resume();
        idle();
        assertEquals(5, ((LinearLayout) a.findViewById(R.id.lytCarMaintenances)).getChildCount());
        assertNotNull(row(a, R.id.lytCarMaintenances, "1000"));
    }

    @Test
    public void emptyInvoiceNumberIsRefused() {
        AddCarMaintenanceActivity form = openAddMaintenance(openVehicle());
        // Validation stops at the first bad field: with no invoice number only that error is
        // shown, and once it is filled the km field is refused next.
        form.validateForm(null);
        assertEquals(form.getString(R.string.alert_invoice_empty), ((EditText) form.findViewById(R.id.et_invoice_num)).getError().toString());
        ((EditText) form.findViewById(R.id.et_invoice_num)).setText("F-2024-002");
        form.validateForm(null);
        assertEquals(form.getString(R.string.invalid_km), ((EditText) form.findViewById(R.id.et_invoice_km)).getError().toString());
        // Neither refused attempt may reach the backend.
        assertNull(backend.last("POST", "entretien"));
    }

    @Test
    public void deletePhoto() {
        CarDetailsActivity a = openVehicle();
        // Deleting photo 601 must update both DataContext and the displayed list, leaving only
        // 602.
        row(a, R.id.lytCarPhotos, "601").findViewById(R.id.btnCarPhotoDelete).performClick();
        idle();
        ArrayList<VehiclesPhotos> left = DataContext.getVehiclesPhotosByVehicleId(101);
        assertEquals(1, left.size());
        assertEquals("602", left.get(0).getId());
        assertNull(row(a, R.id.lytCarPhotos, "601"));
        assertNotNull(row(a, R.id.lytCarPhotos, "602"));
    }

    @Test
    public void planningLinkOpensWebView() {
        CarDetailsActivity a = openVehicle();
        // The planning link opens WebViewActivity, which loads the garage's planning URL into its
        // WebView.
        a.findViewById(R.id.tvCarPlanning).performClick();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next(a)).setup().get();
        WebView view = web.findViewById(R.id.wv_Car_info_detail);
        assertEquals("https://planning.example.com/garage-central", shadowOf(view).getLastLoadedUrl());
        ((LinearLayout) a.findViewById(R.id.lytCarLinks)).getChildAt(0).performClick(); // contact 209, type 9
        Intent doc = next(a);
        assertEquals(WebViewActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals("https://docs.example.com/vehicule", doc.getStringExtra("URL"));
    }
}
