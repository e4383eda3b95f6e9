/*
 * Robolectric tests of ContactActivity, which lists insurer and assistance contacts per vehicle:
 * each vehicle row holds a nested RecyclerView of contact cards. The contacts helper reloads
 * DataContext, logs in with the given account and builds the screen. The tests then cover the
 * empty-state texts, the recall request with its toast, and the dial intent from a card. Two tests
 * use the toolbar add action: one opens its dialog with no network, the other links a contact to a
 * vehicle and checks that the list reloads.
 */
package com.sytavel.ui.contact;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytavel.AppTest;
import com.sytavel.R;
import com.sytavel.webservice.DataContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactJobsTest extends AppTest {

    /**
     * Login success is not asserted here, unlike the details tests.
     */
    private ContactActivity contacts(String login, String pwd) {
        DataContext.init(RuntimeEnvironment.getApplication());
        DataContext.load();
        DataContext.login(login, pwd);
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        idle();
        return a;
    }

    /** The first contact card of the vehicle at row in list. */
    private static View card(ContactActivity a, int list, int row) {
        // getChildAt works on laid-out child views, so row means the visible position in the outer
        // list, not an adapter index.
        View vehicle = ((RecyclerView) a.findViewById(list)).getChildAt(row);
        return ((RecyclerView) vehicle.findViewById(R.id.rvConcessionContactsList)).getChildAt(0);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void insurersAndAssistancesListedPerVehicle() {
        ContactActivity a = contacts("jean.dupont@example.com", "secret1");
        RecyclerView assurances = a.findViewById(R.id.contacts_list_assurance);
        // The first account has one vehicle row under insurance and two under assistance.
        assertEquals(1, assurances.getChildCount());
        assertEquals("Peugeot 208", text(assurances.getChildAt(0), R.id.vehicleName));
        assertEquals("Assurance Horizon", text(card(a, R.id.contacts_list_assurance, 0), R.id.detail_name));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.contacts_list_assistance)).getChildCount());
        assertEquals("Assistance 24/24", text(card(a, R.id.contacts_list_assistance, 1), R.id.detail_name));
        assertEquals(View.GONE, a.findViewById(R.id.tvNoAssurance).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvNoAssistance).getVisibility());
    }

    @Test
    public void noneTextThenRecallAndDialFromCard() {
        ContactActivity a = contacts("marie.martin@example.com", "secret2");
        // The second account has no assistance contact, so the empty text replaces the hidden
        // list.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNoAssistance).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.contacts_list_assistance).getVisibility());
        View card = card(a, R.id.contacts_list_assurance, 0);
        card.findViewById(R.id.btn_recalled).performClick();
        idle();
        // Recall posts to "rappeler/" followed by the contact id; the toast joins the contact name
        // and the label_reminds_asap string with a space.
        assertEquals("rappeler/313", backend.last("POST", "rappeler").path);
        assertEquals("Assur'Auto Direct " + a.getString(R.string.label_reminds_asap), ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.btn_send_msg).performClick();
        // The message button opens the dialer with a tel: URI and does not call directly.
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800100400", dial.getDataString());
    }

    @Test
    public void offlineAddDialogOpensWithNothingToValidate() {
        DataContext.init(RuntimeEnvironment.getApplication());
        DataContext.load();
        DataContext.login("jean.dupont@example.com", "secret1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network before the activity is built makes the screen start offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        idle();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spAddContactType)).setSelection(1); // assistance
        idle();
        assertFalse(dialog.findViewById(R.id.cvKilometerValider).isEnabled());
    }

    @Test
    public void addMenuLinksContactToChosenVehicleAndReloads() {
        ContactActivity a = contacts("jean.dupont@example.com", "secret1");
        MenuItem add = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add);
        assertTrue(add.isVisible());
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // idle lets the dialog's spinners fill before items are selected.
        idle();
        ((Spinner) dialog.findViewById(R.id.spAddContacts)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spVehicles)).setSelection(1);
        idle();
        dialog.findViewById(R.id.cvKilometerValider).performClick();
        idle();
        assertEquals("{\"contact\":\"312\",\"vehicule\":\"102\"}", backend.last("POST", "linkcontact").text());
        assertEquals(a.getString(R.string.alert_success), ShadowToast.getTextOfLatestToast());
        // The insurance adapter now holds two vehicle entries, showing the list was reloaded after
        // the link succeeded.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.contacts_list_assurance)).getAdapter().getItemCount());
    }
}
