/*
 * Collects a vehicle's selling price, the seller's email and a set of photos, and stores them in
 * the seller information held by DataContext. A two-column grid shows one tile per photo plus an
 * add tile. Tapping any tile opens a dialog that leads to the camera or the gallery, after runtime
 * permission checks on Android M and up. Results return through onActivityResult: the camera path
 * turns the shot upright from its EXIF tag, and the gallery path recompresses the pick into a new
 * file. Both paths append to the static Image and vehiclesPhotosList lists before the grid
 * refreshes. checkValidation reports whether price, photos and email pass and, only then, stores
 * them.
 */
package com.sytavel.ui.seller.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.models.LocalImage;
import com.sytavel.models.SellerInformation;
import com.sytavel.models.VehiclesPhotos;
import com.sytavel.utils.Logger;
import com.sytavel.utils.Utils;
import com.sytavel.webservice.DataContext;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SellerCarInfoFragment4 extends Fragment {

    private View layout;
     RecyclerView rvSellerCarPhotosList;
    /**
     * This code, asked through the activity, and 200 and 201, asked by this fragment before the
     * camera or gallery opens, have cases in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    /**
     * The camera request (200) asks for CAMERA and WRITE_EXTERNAL_STORAGE, the gallery request
     * (201) for READ and WRITE_EXTERNAL_STORAGE; both codes share one case in
     * onRequestPermissionsResult, where requestCode tells which source to open.
     */
    private final int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 200;
    private final int REQUEST_CODE_ASK_SDCARD_PERMISSIONS = 201;
    /**
     * Together with GALLERY_PHOTO_REQUEST (1890), this code selects the onActivityResult branch:
     * 100 comes back from the capture intent, 1890 from the gallery picker.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
     /**
      * Created in setData; onActivityResult calls notifyDataSetChanged on it after each successful
      * pick, so the view must have been built before a result arrives.
      */
     SellerCarPhotoListAdapter mSellerCarPhotoListAdapter;
    private GridLayoutManager lLayout;
    /**
     * File of the photo being handled: a new timestamped file before the camera opens, the gallery
     * copy after a pick, and the file that is rotated, checked for existence and added to the
     * lists.
     */
    private File mediaFile;
    /**
     * Non-null once onCameraOpenForPickPhotoVehicle has run on this instance;
     * onPhotoPickedFromCameraVehicle then takes fileName as the shot's path, and otherwise looks
     * the photo up through the media store.
     */
    private Uri mImageCaptureUri;
    private static final int GALLERY_PHOTO_REQUEST = 1890;
    /**
     * Absolute path of the camera output file; onPhotoPickedFromCameraVehicle scans it and reads
     * its EXIF orientation from it.
     */
    private String fileName;
    /**
     * Declared as TextView but assigned an EditText in onCreateView; checkValidation reads its
     * text as the price.
     */
    public TextView edCarSellingPriceValueTxt;
    /**
     * Static, so it outlives any one fragment instance; like Image, it is cleared only when a
     * fragment is created without saved state, that is for a new sale.
     */
    static List<VehiclesPhotos> vehiclesPhotosList = new ArrayList<>();
    public TextView edSellerEmailValueTxt;
    /**
     * Static and cleared with vehiclesPhotosList in onCreate, so the grid thumbnails start empty
     * with a new sale and are kept when the view is built again.
     */
    private static ArrayList<LocalImage> Image = new ArrayList<>();
    // newInstance constructor for creating fragment with arguments
    public static SellerCarInfoFragment4 newInstance() {
        Bundle bundle = new Bundle();
        SellerCarInfoFragment4 fragment = new SellerCarInfoFragment4();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Image.clear();
            vehiclesPhotosList.clear();
        }
    }

    //called after onCreateView()
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //Return the View for the fragment's UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The camera is asked for through the activity as soon as the view is built, before
            // any tile is tapped; the camera button later checks again with its own code.
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                makeRequest();
            }
            layout = inflater.inflate(R.layout.content_seller_car_fragment_4, container, false);
             rvSellerCarPhotosList = (RecyclerView) layout.findViewById(R.id.rvSellerCarPhotosList);
            edCarSellingPriceValueTxt = (EditText) layout.findViewById(R.id.edCarSellingPriceValueTxt);
            edSellerEmailValueTxt = (EditText) layout.findViewById(R.id.edSellerEmailValueTxt);
            rvSellerCarPhotosList.setHasFixedSize(true);
            // Two columns, so with three photos the four tiles fill two rows, the add tile last.
            lLayout = new GridLayoutManager(getActivity(), 2);
            rvSellerCarPhotosList.setLayoutManager(lLayout);
            rvSellerCarPhotosList.setNestedScrollingEnabled(false);

            setData();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return layout;
    }

    /**
     * Builds a new adapter over the static Image list and attaches it; the adapter keeps no copy
     * of the list, so notifyDataSetChanged on this adapter is enough to show a newly added photo.
     */
    public void setData() {
        try {
            mSellerCarPhotoListAdapter = new SellerCarPhotoListAdapter(getActivity());
            rvSellerCarPhotosList.setAdapter(mSellerCarPhotoListAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void makeRequest() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{android.Manifest.permission.CAMERA},
                MY_PERMISSIONS_REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only codes 100 and 1890 have cases; any other code falls through the switch and is
        // ignored. On success the handler appends to Image before notifyDataSetChanged, so the
        // grid gains a tile; cancel and other results only show a toast.
        switch (requestCode) {
            case CAMERA_CAPTURE_IMAGE_REQUEST_CODE:
                if (resultCode == getActivity().RESULT_OK) {
                    onPhotoPickedFromCameraVehicle(imageReturnedIntent);
                    mSellerCarPhotoListAdapter.notifyDataSetChanged();
                } else if (resultCode == getActivity().RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.alert_cancelled_image, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.alert_failed_capture, Toast.LENGTH_SHORT).show();
                }
                break;
            case GALLERY_PHOTO_REQUEST:
                if (resultCode == getActivity().RESULT_OK) {
                    onPhotoPickedFromGallery(imageReturnedIntent);
                    mSellerCarPhotoListAdapter.notifyDataSetChanged();
                } else if (resultCode == getActivity().RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.alert_cancelled_image, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.alert_failed_capture, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Resolves a content URI to a file path by reading the MediaStore DATA column of the first row
     * the resolver returns. If the query step throws, the exception is printed and the method
     * still goes on to read and then close the cursor in finally.
     */
    public String getPath(Uri uri) {
        Log.d("", "===getPath ==" + uri);
        Cursor cursor = null;
        int column_index = 0;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

            // Get column index.
            column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Move to first row.
            cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            return cursor.getString(column_index).toString();
        } finally {
            cursor.close();
        }
    }

    /**
     * Finds the newest image by taking the first MINI_KIND thumbnail row sorted by _ID descending,
     * reading its IMAGE_ID and appending that id to the images EXTERNAL_CONTENT_URI; for example,
     * a newest thumbnail pointing at image 57 yields that content URI ending in /57. On an empty
     * result moveToFirst fails and getLong throws, leaving the error to the caller's catch.
     */
    public Uri getPathInSamsung() {
        Cursor cursor = null;
        String[] projection = {
                MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.KIND,
                MediaStore.Images.Thumbnails.DATA};
        cursor = getActivity().getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Thumbnails.KIND + "=" +
                        MediaStore.Images.Thumbnails.MINI_KIND,
                null,
                MediaStore.Images.Thumbnails._ID + " DESC");

        long imageId = 0l;
        try {
            cursor.moveToFirst();
            imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
        } finally {
            cursor.close();
        }

        String[] fields = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.DATE_TAKEN};

        cursor = getActivity().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                fields,
                null,
                null,
                MediaStore.Images.Media._ID + " DESC");
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
    }

    /**
     * The scan runs asynchronously and its callback sets mediaFile later, on another thread, to
     * the scanned file; callers pass the file mediaFile already holds, a real path, so that value
     * does not change.
     */
    private void scanFile(String path) {

        try {
            MediaScannerConnection.scanFile(getActivity(),
                    new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("TAG", "Finished scanning " + path);
                            mediaFile = new File(path);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settles which file holds the new shot, turns it upright from its EXIF orientation and
     * records it. With mImageCaptureUri set, fileName is the path chosen before the camera opened;
     * without it, the newest media store image is taken first, then the intent's data URI or the
     * newest image again. Any exception on the way ends in the failure toast with nothing added to
     * the lists.
     */
    private void onPhotoPickedFromCameraVehicle(Intent data) {
        try {

            // Hands the camera output to the media scanner so other apps see it; fileName is null
            // when this instance did not open the camera.
            if (fileName != null) {
                scanFile(fileName);
            }

            if (mImageCaptureUri == null) {
                try {
                    // Without a capture URI from this instance, the newest media store image is
                    // taken as the shot.
                    mImageCaptureUri = getPathInSamsung();
                    fileName = getPath(mImageCaptureUri);
                    // Check fileName is null or not
                    if (fileName != null) {
                        mediaFile = new File(fileName);

                    }
                    scanFile(fileName);
                    // If getPath gave no name above, mediaFile keeps whatever value it held
                    // before; only a null mediaFile leads to trying the intent's data or the
                    // newest image.
                    if (mediaFile == null) {
                        if (data != null) {
                            mImageCaptureUri = data.getData();
                            fileName = getPath(mImageCaptureUri);

                            // Check fileName is null or not
                            if (fileName != null) {
                                mediaFile = new File(fileName);

                            }
                        } else {
                            mImageCaptureUri = getPathInSamsung();
                            fileName = getPath(mImageCaptureUri);

                            // Check fileName is null or not
                            if (fileName != null) {
                                mediaFile = new File(fileName);

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                // fileName is a plain absolute path, so parsing it as a URI and taking the path
                // gives that path back, and mediaFile points at the file the camera wrote.
                Uri u = Uri.parse(fileName);
                mediaFile = new File(u.getPath());

            }

            Matrix matrix = new Matrix();
            ExifInterface ei = new ExifInterface(fileName);
            // A missing tag gives -1, which like ORIENTATION_NORMAL reaches the default case and
            // leaves the matrix as identity, so the file is not decoded or rewritten.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (orientation) {
                // Each case sets the turn that shows the stored pixels upright, with 270 written
                // as the same turn of -90; the flip cases add a horizontal mirror after the turn.
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                default:
                    break;
            }


            // Only a photo that needs turning is decoded, and the turned copy replaces the file.
            if (!matrix.isIdentity()) {
                // Example: a 4000 by 3000 shot tagged ROTATE_90 comes out 3000 by 4000 and is
                // written back as JPEG at quality 95 over the same file; Bitmap.compress writes no
                // EXIF, so the new file carries no orientation tag to turn it again.
                Bitmap bitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                Bitmap new_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                new_bitmap.compress(CompressFormat.JPEG, 95, byteArrayOutputStream);
                FileOutputStream fos = new FileOutputStream(mediaFile);
                fos.write(byteArrayOutputStream.toByteArray());
                fos.close();
            }
            // Both result handlers add to Image and vehiclesPhotosList in pairs, so the grid tiles
            // and the stored photos keep the same order.
            if (mediaFile != null && mediaFile.exists()) {
                String imagePath = String.valueOf(mediaFile);
                LocalImage localImage = new LocalImage(imagePath);
                Image.add(localImage);

                VehiclesPhotos vehiclesPhotos = new VehiclesPhotos();
                vehiclesPhotos.setVehiclePhoto(mediaFile);
                Logger.d("TEST_CONVERSION_VEHICLES", vehiclesPhotos.getPhoto());
                vehiclesPhotosList.add(vehiclesPhotos);


                SellerInformation sellerInformation = new SellerInformation();
                // The DataContext instance replaces the freshly made one, so whatever it already
                // holds stays and only its images are set, to the whole list taken so far in this
                // sale.
                sellerInformation = DataContext.getSellerInformation();
                sellerInformation.setImages(vehiclesPhotosList);
                DataContext.setSellerInformation(sellerInformation);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), R.string.alert_failed_capture, Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Returns a file not yet written, named by getFileName, inside a folder named after the app at
     * the external storage root, creating the folder if needed. It returns null when the folder
     * cannot be made; both callers then throw on the null and stop in their own catch blocks.
     */
    public File getOutputMediaFile() {
        File mediaStorageDir = new File(
                Environment.getExternalStorageDirectory(), getString(R.string.app_name));

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String imageName = getFileName();
        return new File(
                mediaStorageDir.getPath() + File.separator + imageName);
    }

    public String getFileName() {
        // Names by the current second as yyyyMMddHHmmss plus .jpg, so two photos saved within the
        // same second share a name and the later write goes to the same file.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";

    }


    private void onCameraOpenForPickPhotoVehicle() {
        try {
            // If getOutputMediaFile returns null, the next line throws, the catch prints it and
            // the camera does not open.
            mediaFile = getOutputMediaFile();
            fileName = mediaFile.getAbsolutePath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mImageCaptureUri = FileProvider.getUriForFile(getActivity(), "com.sytavel.provider", mediaFile);
            } else {
                mImageCaptureUri = Uri.fromFile(mediaFile);
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the full-size shot into this URI, which is why the result
            // handler reads the file rather than the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Copies the picked image into a new app file instead of keeping the original: it decodes the
     * whole image through a read-only descriptor, recompresses it in memory as JPEG at quality 45,
     * and writes the bytes to a fresh timestamped file. If the descriptor cannot be opened, or the
     * image cannot be decoded and BitmapFactory returns null, a later line throws and the outer
     * catch shows the failure toast.
     */
    private void onPhotoPickedFromGallery(Intent data) {
        try {
            Uri selectedImage = data.getData();

            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(selectedImage, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            try {
                parcelFileDescriptor.close();  // do this before reading the compressed data
            } catch (IOException e) {
                e.printStackTrace();
            }


            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            image.compress(CompressFormat.JPEG, 45, byteArrayOutputStream);


            mediaFile = null;
            mediaFile = getOutputMediaFile();


            byte[] byteArray = byteArrayOutputStream.toByteArray();
            FileOutputStream fos = new FileOutputStream(mediaFile);
            fos.write(byteArray);
            fos.close();

            // Same recording as the camera path: the copy joins both static lists, and the whole
            // list is set as the images of the DataContext seller information.
            if (mediaFile != null && mediaFile.exists()) {
                String imagePath = String.valueOf(mediaFile);
                LocalImage localImage = new LocalImage(imagePath);
                Image.add(localImage);

                VehiclesPhotos vehiclesPhotos = new VehiclesPhotos();
                vehiclesPhotos.setVehiclePhoto(mediaFile);
                Logger.d("TEST_CONVERSION_VEHICLES", vehiclesPhotos.getPhoto());
                vehiclesPhotosList.add(vehiclesPhotos);

                SellerInformation sellerInformation = new SellerInformation();
                sellerInformation = DataContext.getSellerInformation();
                sellerInformation.setImages(vehiclesPhotosList);
                DataContext.setSellerInformation(sellerInformation);
            }


        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                Toast.makeText(getActivity(), R.string.alert_failed_capture, Toast.LENGTH_SHORT).show();
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }

    }

    /**
     * Grid adapter that reads the static Image list directly; it holds only the context used for
     * Picasso and for drawables and colours.
     */
    public class SellerCarPhotoListAdapter extends RecyclerView.Adapter<SellerCarPhotoListAdapter.ViewHolder> {
        Context mContext;

        public SellerCarPhotoListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public SellerCarPhotoListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.seller_car_item_photos, parent, false);
            return new SellerCarPhotoListAdapter.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            try {
                // Every tile, photo or add, opens the same pick dialog, and a pick always appends,
                // so tapping a photo adds another one instead of replacing it.
                holder.item_photos_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        pickImageDialog();
                    }
                });
                // A position below Image.size() shows that photo; the last tile shows the add icon.
                if (position < Image.size()) {
                    // The stored path is loaded as a file URI and scaled and cropped to 200 by
                    // 200, so large shots are not drawn at full size in the grid.
                    Uri uri = Uri.fromFile(new File(Image.get(position).getImagePath()));
                    Picasso.with(mContext)
                            .load(uri)
                            .resize(200, 200)
                            .centerCrop()
                            .into(holder.item_photos_imageview);
                } else {
                    holder.item_photos_imageview.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icn_add_orange));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.item_photos_linear.setBackground(null);
                    }
                    // On JELLY_BEAN and up, where setBackground exists, the tile's background
                    // drawable is dropped before the plain colour is set.
                    holder.item_photos_linear.setBackgroundColor(ContextCompat.getColor(mContext, R.color.brownish_grey_10));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * One tile per photo in Image, plus the add tile.
         */
        @Override
        public int getItemCount() {
            return Image.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes each position its own view type, so a holder is never
            // reused at another position; with three photos there are four types and four holders.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout item_photos_linear;
            public ImageView item_photos_imageview;
            public View parentview;

            public ViewHolder(final View view) {
                super(view);
                item_photos_linear = (LinearLayout) view.findViewById(R.id.item_photos_linear);
                item_photos_imageview = (ImageView) view.findViewById(R.id.item_photos_imageview);

            }
        }
    }

    /**
     * Offers camera (positive button), gallery (neutral) and cancel. Below Android M permissions
     * are granted at install, so the chosen source opens at once; from M on, the permission checks
     * decide.
     */
    public void pickImageDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setMessage(getString(R.string.pick_photo_mesage));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.dismiss();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        onCameraOpenForPickPhotoVehicle();
                    } else {

                        checkCameraPermision();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(getString(R.string.gallery_photo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        onGalleryOpenForPickPhoto();
                    } else {
                        checkSdCardPermision();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        });

        // Display the alert dialog on interface
        builder.show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    void checkCameraPermision() {
        // The shot is written to external storage, so writing there is asked along with the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int camerapermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA);
            int sdcardWritePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // If either permission is missing, both are asked for again under 200, and the camera
            // opens from onRequestPermissionsResult only when both come back granted.
            if (camerapermission != PackageManager.PERMISSION_GRANTED || sdcardWritePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_ASK_CAMERA_PERMISSIONS);
            } else {
                onCameraOpenForPickPhotoVehicle();
            }
        } else {
            onCameraOpenForPickPhotoVehicle();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    void checkSdCardPermision() {

        try {
            // The picked image is read, and its copy written to external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int sdcardReadPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
                int sdcardWritePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // If either is missing, both are asked for under 201, and
                // onRequestPermissionsResult opens the gallery only when both are granted.
                if (sdcardReadPermission != PackageManager.PERMISSION_GRANTED || sdcardWritePermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_ASK_SDCARD_PERMISSIONS);
                } else {
                    onGalleryOpenForPickPhoto();
                }
            } else {
                onGalleryOpenForPickPhoto();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    private void onGalleryOpenForPickPhoto() {
        try {
            Intent gallaryIntent = new Intent(Intent.ACTION_PICK);
            gallaryIntent.setType("image/*");
            startActivityForResult(gallaryIntent, GALLERY_PHOTO_REQUEST);
        } catch (Exception ex) {
            ex.printStackTrace();

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("TAG", getString(R.string.label_permission_denied));
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, 0);
                } else {
                    Logger.i("TAG", getString(R.string.label_permission_denied));
                }
                return;
            }
            case REQUEST_CODE_ASK_CAMERA_PERMISSIONS:
            case REQUEST_CODE_ASK_SDCARD_PERMISSIONS:
                // The camera or gallery opens once both permissions asked for are granted.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == REQUEST_CODE_ASK_CAMERA_PERMISSIONS) {
                        onCameraOpenForPickPhotoVehicle();
                    } else {
                        onGalleryOpenForPickPhoto();
                    }
                }
                // A denial, or a result array of any other length, such as an empty one from a
                // cancelled request, leaves the source closed with no message.
                return;
            default:
                // Codes this fragment did not ask for go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Checks run in the order price, photos, empty email, email format; the first failure marks
     * its field or shows an alert and stops. Only when all pass are price, email and photos written
     * into the seller information and true returned; an exception returns false.
     */
    public boolean checkValidation() {
        boolean isvalidate = false;
        try {
            // A null price field skips this check and goes on to the photo count.
            if (edCarSellingPriceValueTxt != null && edCarSellingPriceValueTxt.getText().toString().length() == 0) {
                edCarSellingPriceValueTxt.requestFocus();
                edCarSellingPriceValueTxt.setError(getString(R.string.label_enter_price));
            } else if (vehiclesPhotosList.size() == 0) {
                // Example: price 15000 with no photo taken stops here with the add-photos alert
                // and returns false, before the email is looked at.
                Utils.showAlertMessage(getActivity(), getString(R.string.label_add_photos));
            } else if (edSellerEmailValueTxt != null && edSellerEmailValueTxt.getText().toString().length() == 0) {
                // A null email field skips this check, but the format check after it then reads
                // the field and throws, which returns false through the catch.
                edSellerEmailValueTxt.setError(getString(R.string.label_enter_email));
                edSellerEmailValueTxt.requestFocus();
            } else if (edSellerEmailValueTxt.getText().toString().length() > 0
                    && !Utils.isEmailValid(edSellerEmailValueTxt.getText().toString())) {
                // The empty case is handled above, so only non-empty text reaches
                // Utils.isEmailValid here.
                edSellerEmailValueTxt.setError(getString(R.string.label_enter_valid_email));
                edSellerEmailValueTxt.requestFocus();
            } else {
                SellerInformation sellerInformation = new SellerInformation();
                // The DataContext instance replaces the new one, so only price, email and images
                // change on the stored seller information.
                sellerInformation = DataContext.getSellerInformation();
                sellerInformation.setPrix(edCarSellingPriceValueTxt.getText().toString());
                sellerInformation.setEmail(edSellerEmailValueTxt.getText().toString());
                // Step 1 starts a new record each time it is passed, so the photos are put back.
                sellerInformation.setImages(vehiclesPhotosList);
                DataContext.setSellerInformation(sellerInformation);
                isvalidate = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isvalidate;
    }
}
