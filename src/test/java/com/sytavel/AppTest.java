package com.sytavel;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.sytavel.models.SellerInformation;
import com.sytavel.stubs.BackendServer;
import com.sytavel.ui.seller.fragments.SellerCarInfoFragment4;
import com.sytavel.utils.GoogleHelper;
import com.sytavel.webservice.DataContext;
import com.sytavel.webservice.ServerRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh backend stand-in on a free port of this machine, the app's static
 * state as at a cold start (statics outlive a test in Robolectric's sandbox), and AsyncTasks run inline.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0);
        ServerRequest.baseUrl = backend.url();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        resetAppState();
    }

    /** The app's static state as at a cold start; its files and database are kept. */
    protected static void resetAppState() throws Exception {
        Object[][] defaults = {{"context", null}, {"filesDir", null}, {"databaseHelper", null}, {"deviceId", null},
                {"userId", ""}, {"pwd", ""}, {"isCalendarEvent", true}, {"vehicleList", new ArrayList<>()},
                {"currentVehicleIndex", -1}, {"selectedContact", null}, {"messageList", new ArrayList<>()},
                {"marqueArrayList", new ArrayList<>()}, {"modeleArrayList", new ArrayList<>()}, {"loaded", false},
                {"sellerInformation", new SellerInformation()}, {"selectedMaintananceForInvoice", null},
                {"selectedMaintananceForInvoiceLastEntretien", null}};
        for (Object[] d : defaults) {
            Field f = DataContext.class.getDeclaredField((String) d[0]);
            f.setAccessible(true);
            f.set(null, d[1]);
        }
        Field token = GoogleHelper.class.getDeclaredField("registrationId");
        token.setAccessible(true);
        token.set(null, null);
        // FileProvider keeps the roots it found (in an earlier test's temp dirs); the seller keeps its photos
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field photos = SellerCarInfoFragment4.class.getDeclaredField("vehiclesPhotosList");
        photos.setAccessible(true);
        ((List<?>) photos.get(null)).clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
        ServerRequest.baseUrl = null;
    }

    /** Runs what the main looper has queued (posted results of background work, started activities). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
