/*
 * Robolectric tests of the dealer screen, signed in before each test against AppTest's backend.
 * They open it from the contact screen's drawer and check the dealer's fields and each vehicle's
 * contact list, press a contact's recall and phone buttons, follow the review link into the web
 * view, and cover a dealer reply without vehicle contacts and an unreachable server.
 */
package com.sytavel;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sytavel.ui.WebViewActivity;
import com.sytavel.ui.contact.ContactActivity;
import com.sytavel.ui.dealer.DealerActivity;
import com.sytavel.webservice.DataContext;
import com.sytavel.webservice.ServerRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class DealerActivityTest extends AppTest {

    @Before
    public void signIn() {
        DataContext.init(RuntimeEnvironment.getApplication());
        DataContext.load();
        DataContext.login("jean.dupont@example.com", "secret1");
    }

    /**
     * idle() runs the posted result of the dealer request, so the fields are filled before the
     * caller reads them.
     */
    private DealerActivity open() {
        DealerActivity activity = Robolectric.buildActivity(DealerActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String text(DealerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The contact rows of the first vehicle. */
    private static RecyclerView contacts(DealerActivity activity) {
        RecyclerView vehicles = activity.findViewById(R.id.rvVehicleContacts);
        // Each vehicle row holds its own nested RecyclerView of contacts; getChildAt needs the
        // rows laid out, which setup() and idle() provide.
        return vehicles.getChildAt(0).findViewById(R.id.rvConcessionContactsList);
    }

    @Test
    public void openFromDrawerShowsDealerAndItsContacts() {
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        idle();
        NavigationView nav = contacts.findViewById(R.id.nav_view);
        // Calls the drawer's handler directly with the menu item instead of tapping the drawer.
        contacts.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_concessionnaire));
        Intent next = shadowOf(contacts).getNextStartedActivity();
        assertEquals(DealerActivity.class.getName(), next.getComponent().getClassName());
        DealerActivity activity = Robolectric.buildActivity(DealerActivity.class, next).setup().get();
        idle();

        assertEquals("Garage Central", text(activity, R.id.tvDealerName));
        assertEquals("12 avenue de la République", text(activity, R.id.tvDealerAddress));
        assertEquals("75011 Paris", text(activity, R.id.tvDealerTown));
        assertEquals("0140000000", text(activity, R.id.tvDealerPhone));
        RecyclerView vehicles = activity.findViewById(R.id.rvVehicleContacts);
        assertEquals(2, vehicles.getAdapter().getItemCount());
        assertEquals("Peugeot 208", ((TextView) vehicles.getChildAt(0).findViewById(R.id.vehicleName)).getText().toString());
        RecyclerView rows = contacts(activity);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Atelier", ((TextView) rows.getChildAt(0).findViewById(R.id.detail_address_1)).getText().toString());
    }

    @Test
    public void recallSendsRequestAndSaysSo_phoneDials() {
        DealerActivity activity = open();
        View row = contacts(activity).getChildAt(0);
        // AppTest runs background tasks inline, and idle() delivers the posted outcome, so both
        // the backend call and the toast can be checked.
        row.findViewById(R.id.btn_recalled).performClick();
        idle();

        assertNotNull(backend.last("POST", "rappeler/201"));
        assertEquals("Garage Central " + activity.getString(R.string.label_reminds_asap), ShadowToast.getTextOfLatestToast());

        // ACTION_DIAL opens the dialler with the number filled in; it places no call.
        row.findViewById(R.id.btn_send_msg).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.fromParts("tel", "0140000001", null), dial.getData());
    }

    @Test
    public void reviewLinkOpensWebView() {
        DealerActivity activity = open();
        activity.findViewById(R.id.tvDealerReview).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://avis.example.com/garage-central", next.getStringExtra("URL"));
        // Building WebViewActivity from the intent checks that the extra reaches the WebView; the
        // shadow records the last URL it loaded.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView webView = web.findViewById(R.id.wv_Car_info_detail);
        assertEquals("https://avis.example.com/garage-central", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void dealerSentWithoutVehicleContactsIsShown() throws Exception {
        // A JDK HttpServer on a free port replaces the backend for this test and answers every
        // path with one dealer that has no vehicle-contact data.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            // Single quotes keep the Java literal readable; swapping them for double quotes makes
            // it valid JSON.
            byte[] body = ("[{'id':'1','libelle':'Garage Nord','adresse':'3 rue Haute','ville':'Lille','codePostal':'59000',"
                    + "'lienAvis':'','telephone':'0320000000','lib':'','suggestion':''}]").replace('\'', '"').getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The trailing slash is needed because ServerRequest appends the path directly; AppTest's
        // @After sets baseUrl back to null.
        ServerRequest.baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            assertEquals("Garage Nord", text(open(), R.id.tvDealerName));
        } finally {
            // Stops this server even when the assertion fails; the regular backend is stopped by
            // AppTest's @After.
            server.stop(0);
        }
    }

    @Test
    public void serverUnreachableShowsMessage() {
        // With the backend stopped ServerRequest returns null, so the screen hides the dealer
        // block and shows its message.
        backend.stop();
        DealerActivity activity = open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoDealer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llDealer).getVisibility());
    }
}
