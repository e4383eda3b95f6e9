/*
 * Checks the messages screen for the current vehicle after a DataContext login: list order, unread
 * marks, the read state shared with the backend, and link opening. signIn runs before each test,
 * so every test starts with a session but no screen open. open builds MessagesActivity and returns
 * its list. row inflates a fresh row for a position, and markedUnread reads the unread mark as a
 * left drawable on the row's caption.
 */
package com.sytavel;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytavel.models.Message;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.ui.messages.MessagesActivity;
import com.sytavel.webservice.DataContext;
import com.sytavel.webservice.ServerRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesActivityTest extends AppTest {

    @Before
    public void signIn() {
        // Init, then load, then login: the same order the other test classes use before a
        // DataContext login.
        DataContext.init(RuntimeEnvironment.getApplication());
        DataContext.load();
        DataContext.login("jean.dupont@example.com", "secret1");
    }

    private ListView open() {
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        idle();
        return activity.findViewById(R.id.lvMessages);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, so the row reflects the item's
        // current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean markedUnread(View row) {
        // Index 0 of getCompoundDrawables is the left drawable, which only unread rows carry.
        return ((TextView) row.findViewById(R.id.messageCaption)).getCompoundDrawables()[0] != null;
    }

    @Test
    public void openFromHomeListsCurrentVehicleMessagesNewestFirstUnreadMarked() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen's messages handler, called directly; it only starts the next activity,
        // which is built by hand below.
        home.messages(null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class, next).setup().get();
        idle();

        ListView list = activity.findViewById(R.id.lvMessages);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: 703 precedes 701.
        assertEquals("703", ((Message) list.getAdapter().getItem(0)).id);
        assertEquals("701", ((Message) list.getAdapter().getItem(1)).id);
        assertTrue(!markedUnread(row(list, 0)));
        assertTrue(markedUnread(row(list, 1)));
        // The unread count is zero once the screen has been shown, even though row 701 is still
        // drawn as unread.
        assertEquals(0, DataContext.getCurrentUnreadMsgCount());
    }

    @Test
    public void openAgainShowsThemReadAndServerAgrees() {
        open();
        // The first open tells the backend that vehicle 101's messages were read.
        assertNotNull(backend.last("PUT", "messagelu?vehicule=101"));
        ListView list = open();

        assertEquals(2, list.getAdapter().getCount());
        // After reopening, 701 comes back from the server with status "3" and no unread mark.
        assertEquals("3", ((Message) list.getAdapter().getItem(1)).status);
        assertTrue(!markedUnread(row(list, 1)));
        // Reuses the session token of the last read-list fetch to ask the backend directly,
        // bypassing the app.
        String token = backend.last("GET", "messagelu").token;
        assertTrue(ServerRequest.getData(token, "messagelu").contains("\"701\""));
        // 701 has moved from the unread list to the read list on the server side.
        assertTrue(!ServerRequest.getData(token, "messagenonlu").contains("\"701\""));
    }

    @Test
    public void messageLinkOpensBrowser() {
        ListView list = open();
        row(list, 1).findViewById(R.id.messageLink).performClick();

        // The browser intent is started from the application context, so it is read from the
        // application's shadow rather than the activity's.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://planning.example.com/garage-central"), browser.getData());
        // Exactly one browser intent was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
