/*
 * Robolectric unit tests for the JSON, date and picture helpers. Each test calls the static
 * helpers directly with literal inputs and checks exact outputs, including the null, blank,
 * missing and malformed cases. The picture test writes a real PNG into a per-test temporary folder
 * and decodes it both from the file and from a base64 data URL.
 */
package com.sytavel.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The conversion rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so the picture files
     * never outlast the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jsonNullsAndNumbers() throws Exception {
        JSONObject o = new JSONObject("{\"a\":null,\"n\":12,\"s\":\"x\"}");
        // A JSON null and a missing key both give Java null, while a number comes back as its
        // decimal text.
        assertNull(JSONHelper.getNullString(o, "a"));
        assertNull(JSONHelper.getNullString(o, "missing"));
        assertEquals("12", JSONHelper.getNullString(o, "n"));
        assertEquals("x", JSONHelper.getNullString(o, "s"));
        // Null and blank text are not OK; non-blank text such as #420 is.
        assertFalse(JSONHelper.isResponseOK(null));
        assertFalse(JSONHelper.isResponseOK(" "));
        assertTrue(JSONHelper.isResponseOK("#420"));
    }

    @Test
    public void dateConversions() {
        // Input dates are dd/MM/yyyy or year-month-day numbers, and output dates are yyyy-MM-dd.
        assertEquals("2024-03-05", DateHelper.getDate(2024, 3, 5));
        assertEquals("2024-03-05", DateHelper.getDate("05/03/2024"));
        // An impossible day such as 31 February yields an empty string, not a rolled-over date.
        assertEquals("", DateHelper.getDate("31/02/2024"));
        assertEquals("05/03/2024", DateHelper.getDisplayShortDate("2024-03-05"));
        // A time part adds HH:mm to the display, while a bare date shows only the day.
        assertEquals("05/03/2024 10:20", DateHelper.getDisplayDate("2024-03-05T10:20:00"));
        assertEquals("05/03/2024", DateHelper.getDisplayDate("2024-03-05"));
        assertEquals(2024, DateHelper.getYear("2024-03-05 08:00"));
        assertEquals(3, DateHelper.getMonth("2024-03-05"));
        assertEquals(5, DateHelper.getDay("2024-03-05"));
        // Parts are read from a yyyy-MM-dd start, as 2024 from "2024-03-05 08:00" shows. Other
        // shapes and null give 0.
        assertEquals(0, DateHelper.getMonth("05/03/2024"));
        assertEquals(0, DateHelper.getYear(null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: the legacy shadow "decodes" any file
    public void picturesScaleDownAndDecodeFromDataUrl() throws Exception {
        File png = tmp.newFile("p.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);

        // A 400x300 picture bounded by 100x100 keeps its 4:3 ratio, so it comes out 100 wide and
        // 75 high. Bounds of 0 leave it at full size, and a file that is not an image gives null.
        Bitmap scaled = PictureHelper.getScaledPicture(png.getPath(), 100, 100);
        assertEquals(100, scaled.getWidth());
        assertEquals(75, scaled.getHeight());
        assertEquals(400, PictureHelper.getScaledPicture(png.getPath(), 0, 0).getWidth());
        assertNull(PictureHelper.getScaledPicture(tmp.newFile("t.txt").getPath(), 0, 0));

        // decodeBase64 takes the whole data URL, prefix included, and with both other arguments
        // null it returns the 300-pixel-high bitmap. NO_WRAP keeps line breaks out of the encoded
        // text.
        String data = "data:image/png;base64," + Base64.encodeToString(Files.readAllBytes(png.toPath()), Base64.NO_WRAP);
        assertEquals(300, ImageBase64.decodeBase64(data, null, null).getHeight());
    }
}
