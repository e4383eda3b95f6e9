/*
 * Tests ServerRequest as DataContext uses it, reading back what the backend recorded for each
 * request. A failed login returns false and sends the credentials as a JSON body without a token
 * header. An unknown token reads back null. An upload sends the file's raw bytes with the session
 * token, and the bytes then show up, base64-encoded, in the vehicle's photo list.
 */
package com.sytavel.webservice;

import com.sytavel.AppTest;
import com.sytavel.stubs.BackendServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ServerRequest as DataContext uses it: token header, error status, JSON and raw image bodies. */
public class TransportTest extends AppTest {

    @Test
    public void wrongLoginGetsNullWithoutTokenHeader() {
        DataContext.init(RuntimeEnvironment.getApplication());
        DataContext.load();

        assertFalse(DataContext.login("jean.dupont@example.com", "wrong"));
        BackendServer.Request r = backend.last("POST", "connexion");
        assertNull(r.token);
        assertTrue(r.text().startsWith("{") && r.text().contains("\"login\":\"jean.dupont@example.com\""));
        // A token that no session holds yields null rather than an exception.
        assertNull(ServerRequest.getData("no-such-token", "vehicule"));
    }

    @Test
    public void uploadPictureSendsRawBytesWithTokenAndAddsPhoto() throws Exception {
        DataContext.init(RuntimeEnvironment.getApplication());
        DataContext.load();
        assertTrue(DataContext.login("jean.dupont@example.com", "secret1"));
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x01, 0x02, (byte) 0xFF, (byte) 0xD9};
        // The bytes go into DataContext's files dir as up.jpg, the relative name passed to
        // uploadPicture.
        try (FileOutputStream out = new FileOutputStream(DataContext.getFilesDir() + "/up.jpg")) {
            out.write(jpeg);
        }

        assertTrue(DataContext.uploadPicture(DataContext.getVehicle("102"), "up.jpg", DataContext.PictureType.VEHICLE, null));
        BackendServer.Request r = backend.last("PUT", "photo/102");
        assertArrayEquals(jpeg, r.body);
        assertNotNull(r.token);
        // The upload carries the same token as the vehicle list GET that ran during the login.
        assertEquals(backend.last("GET", "vehicule").token, r.token);
        // the stand-in keeps what was sent: the vehicle's photo list now holds these bytes
        assertTrue(ServerRequest.getData(r.token, "photo/list/102").contains(Base64.getEncoder().encodeToString(jpeg)));
    }
}
