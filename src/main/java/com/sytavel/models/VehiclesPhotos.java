/*
 * Holds one vehicle photo in several forms: a local File, its Base64 text in photo, a
 * vehiculePhoto string, ids, and a lazily loaded Bitmap. Setting the File at once encodes its
 * bytes into photo. The Bitmap is read from and written to a file named "p" plus the id in
 * DataContext's files directory.
 */
package com.sytavel.models;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.sytavel.utils.PictureHelper;
import com.sytavel.webservice.DataContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class VehiclesPhotos {

    File vehiclePhoto;
    String photo;
    String id;
    String vehiculePhoto;
    String vehiculeId;
    private Bitmap picture;

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public File getVehiclePhoto() {
        return vehiclePhoto;
    }

    public void setVehiclePhoto(File vehiclePhoto) {
        this.vehiclePhoto = vehiclePhoto;
        // Encoding happens right away, so photo reflects the file as it is now; later edits to the
        // file need another convertVehiclePhotosBase64 call.
        convertVehiclePhotosBase64();
    }

    public String getVehiculePhoto() {
        return vehiculePhoto;
    }

    public void setVehiculePhoto(String vehiculePhoto) {
        this.vehiculePhoto = vehiculePhoto;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVehiculeId() {
        return vehiculeId;
    }

    public void setVehiculeId(String vehiculeId) {
        this.vehiculeId = vehiculeId;
    }

    public void convertVehiclePhotosBase64() {
        // A null or missing file leaves photo as it was rather than clearing it.
        if(vehiclePhoto != null && vehiclePhoto.exists()) {
            setPhoto(getStringFile(vehiclePhoto).trim());
        }
    }

    /**
     * Streams the file through a NO_WRAP Base64 encoder in 1024-byte chunks, producing one line
     * with no line breaks. On a read error, the partly written output is discarded and the empty
     * string is returned.
     */
    public String getStringFile(File f) {
        InputStream inputStream = null;
        String encodedFile= "";
        try {
            inputStream = new FileInputStream(f.getAbsolutePath());

            byte[] buffer = new byte[1024];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.NO_WRAP);

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output64.write(buffer, 0, bytesRead);
            }
            // Closing the encoder flushes the last partial group and its padding, so output must
            // be read only after this. Example: a 4-byte file becomes 8 characters ending in "==".
            output64.close();

            encodedFile =  output.toString();

        } catch (FileNotFoundException e1 ) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The finally block closes the input on every path, including after an exception.
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return encodedFile;

    }

    /**
     * Lazy like Vehicle.getPicture: while the file read keeps failing, each call retries it.
     */
    public Bitmap getPicture() {
        if (picture == null)
            loadPicture();

        return picture;
    }

    public void setPicture(Bitmap picture) {
        this.picture = picture;
    }

    public void loadPicture() {
        try {
            // Example: id "7" reads the files directory path followed by "/p7"; the "p" prefix
            // keeps these apart from Vehicle's "v" files in the same directory.
            picture = PictureHelper.getPicture(DataContext.getFilesDir().getAbsolutePath() + "/p" + id);
        }
        catch (Exception e)
        {
            picture = null;
        }
    }

    public void savePicture() {
        try {
            // Saves whatever picture holds, even null if nothing was loaded or set; exceptions are
            // only printed.
            PictureHelper.savePicture(picture, DataContext.getFilesDir().getAbsolutePath() + "/p" + id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
