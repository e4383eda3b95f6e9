/*
 * Runs the home screen: a photo pager for the current vehicle with page dots, two lists of every
 * vehicle, a navigation drawer, and contact, call, map and camera actions wired to layout clicks.
 * On each resume it either hands off to the splash screen for auto-login, or rebuilds the pager
 * and lists and, 500 ms later, walks the vehicles lacking annual mileage one dialog at a time and
 * then the vehicles lacking an insurer. Both walks keep their pending vehicles in missingMap and
 * missingAssuranceMap, keyed by vehicle id. Closing or saving a dialog removes that key and calls
 * the handler again, which shows the next remaining vehicle. Network calls run in AsyncTasks whose
 * results are applied on the UI thread, while the current vehicle index and the selected contact
 * live in static DataContext state.
 */
package com.sytavel.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.adapter.CustomPagerAdapter;
import com.sytavel.adapter.SpinnerContactAdapter;
import com.sytavel.models.Contact;
import com.sytavel.models.LastEntretien;
import com.sytavel.models.Vehicle;
import com.sytavel.ui.BaseActivity;
import com.sytavel.ui.CallDialogFragment;
import com.sytavel.ui.ChooseContactActivity;
import com.sytavel.ui.ContactDialogFragment;
import com.sytavel.ui.MaintenanceActivity;
import com.sytavel.ui.carMaintenance.CarDetailsActivity;
import com.sytavel.ui.contact.ContactActivity;
import com.sytavel.ui.dealer.DealerActivity;
import com.sytavel.ui.invoice.InvoiceDetailsActivity;
import com.sytavel.ui.messages.MessagesActivity;
import com.sytavel.ui.newCar.AddCarActivity;
import com.sytavel.ui.seller.CarSellerInfoActivity;
import com.sytavel.ui.splash.SplashActivity;
import com.sytavel.utils.CustomTypefaceSpan;
import com.sytavel.utils.ImageBase64;
import com.sytavel.utils.InternetConnection;
import com.sytavel.utils.PictureHelper;
import com.sytavel.utils.Utils;
import com.sytavel.webservice.DataContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class MainActivity extends BaseActivity implements ContactDialogFragment.ContactDialogListener, CallDialogFragment.CallDialogListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * One dialog instance is shared by every MainActivity because the field is static. For that
     * reason contacts() looks the fragment up by its tag before showing it.
     */
    private static final ContactDialogFragment contactDialog = new ContactDialogFragment();
    /**
     * The page-indicator views built by updateDots. The field is static, so onCreate resets it to
     * null to force new dots to be built inside the newly inflated layout.
     */
    private static ImageView[] dots;
    private static TextView textViewMsgCount;
    private RecyclerView recyclerViewVehicle;
    private RecyclerView recyclerViewInvoice;
    private TextView textViewTitle;
    private CustomPagerAdapter customPagerAdapter;
    private LinearLayout dotsLayout;
    private RelativeLayout galleryView;
    private ViewPager viewPager;

    private CardView lytAllVehicle;

    private FloatingActionButton fab_more;

    private ImageView imgGalleryClose;
    private NavigationView navigationView;
    Context mContext;

    Activity mActivity;

    RecyclerAdapter recyclerAdapter;
    RecyclerLastInvoiceAdapter recyclerLastInvoiceAdapter;

    /**
     * Vehicles still waiting for an annual-mileage entry, keyed by vehicle id. Null means the walk
     * has not started or has just ended, and handleMissingData then takes a fresh map from
     * DataContext.
     */
    LinkedHashMap<String, Vehicle> missingMap;

    /**
     * Vehicles still waiting for an insurer contact, keyed by vehicle id, with the same null
     * convention as missingMap. handleMissingAssuranceData sets it back to null when nothing is
     * left.
     */
    LinkedHashMap<String, Vehicle> missingAssuranceMap;
    /**
     * Items of the insurer spinner. Index 0 is the placeholder added in onCreate, and fetched
     * insurers are appended after it. A spinner position is used directly as an index into this
     * list.
     */
    public List<Contact> allAssuranceListContacts = new ArrayList<>();

    /**
     * Kept as fields so the delayed runnable in onResume can dismiss the popups of an earlier
     * resume before the walk opens new ones.
     */
    private Dialog kilometerDialog, assuranceDialog;
    /**
     * Request code for AddCarActivity. onActivityResult only processes request code 1, so a result
     * with this code reaches only the picture-file deletion step.
     */
    private int ADD_NEW_VEHICLE = 1000;

    /**
     * Selections recorded by the insurer popup. SaveLinkContactTask keeps its own copies of the
     * ids, taken from the contact and vehicle passed to it.
     */
    private String contactId = "";
    private String vehicleId = "";

    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView so that vector drawables referenced
        // from resources can be inflated through the support library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A placeholder contact at position 0 makes the spinner open on a prompt. The selection
        // listener keeps the validate button disabled while position 0 is selected.
        Contact mContactLS = new Contact();
        mContactLS.name = getResources().getString(R.string.assurance_sp_label);
        allAssuranceListContacts.add(mContactLS);

        // Fetches insurers in the background. The result is appended to allAssuranceListContacts
        // on the UI thread once the task completes.
        new GetAssuranceListTask().execute();

        mActivity = this;
        mContext = this;
        // initToolBar has to run first because initUi passes the toolbar field to the drawer
        // toggle, and that field is null until initToolBar sets it.
        initToolBar();
        initUi();

        // Drops dot views left over from an earlier instance, so the first updateDots call builds
        // new ones for this layout.
        dots = null;

        imgGalleryClose = (ImageView) findViewById(R.id.imgGalleryClose);
        recyclerViewVehicle = (RecyclerView) findViewById(R.id.recyclerViewVehicle);
        recyclerViewInvoice = (RecyclerView) findViewById(R.id.recyclerViewInvoice);
        galleryView = (RelativeLayout) findViewById(R.id.galleryView);
        lytAllVehicle = (CardView) findViewById(R.id.lytAllVehicle);
        fab_more = (FloatingActionButton) findViewById(R.id.fab_more);

        // Both vehicle lists stack their rows vertically, each with its own layout manager,
        // because a LayoutManager can belong to only one RecyclerView.
        LinearLayoutManager linearLayoutManager_Vehicle = new LinearLayoutManager(mContext);
        linearLayoutManager_Vehicle.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewVehicle.setLayoutManager(linearLayoutManager_Vehicle);

        LinearLayoutManager linearLayoutManager_Invoice = new LinearLayoutManager(mContext);
        linearLayoutManager_Invoice.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewInvoice.setLayoutManager(linearLayoutManager_Invoice);

        imgGalleryClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryView.setVisibility(View.GONE);
            }
        });

        // The new vehicle appears in the lists when this activity resumes, since onResume rebuilds
        // both lists from DataContext.
        fab_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddCarActivity.class);
                startActivityForResult(intent, ADD_NEW_VEHICLE);
            }
        });

        lytAllVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(mContext, CarSellerInfoActivity.class);
                startActivity(mIntent);
            }
        });
    }

    /**
     * Builds a new pager adapter on every call, so a changed photo set is displayed (for example
     * after UploadPicture succeeds). Page changes then repaint the dots. Exceptions are printed
     * and ignored, so a pager failure does not abort onResume.
     */
    private void setImagesOfCar() {
        try {
            customPagerAdapter = new CustomPagerAdapter(this);
            viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.setAdapter(customPagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    updateDots();
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            // onPageSelected does not fire for the page shown at start, so the dots are drawn once
            // here.
            updateDots();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both adapters receive the same vehicle list from DataContext. Their click handlers pass the
     * adapter position to setCurrentVehicleIndex, so they rely on this list's order matching
     * DataContext's vehicle order.
     */
    private void setVehicleListData() {
        try {
            ArrayList<Vehicle> vehicleArray = new ArrayList<>();
            vehicleArray = DataContext.getAllVehicle();
            recyclerAdapter = new RecyclerAdapter(mContext, vehicleArray);
            recyclerLastInvoiceAdapter = new RecyclerLastInvoiceAdapter(mContext, vehicleArray);
            recyclerViewVehicle.setHasFixedSize(true);
            recyclerViewVehicle.setAdapter(recyclerAdapter);
            // Nested scrolling is turned off and focus is refused, so the two lists do not run
            // their own nested scrolling or take focus when the screen lays out.
            recyclerViewVehicle.setNestedScrollingEnabled(false);
            recyclerViewVehicle.setFocusable(false);

            recyclerViewInvoice.setHasFixedSize(true);
            recyclerViewInvoice.setAdapter(recyclerLastInvoiceAdapter);
            recyclerViewInvoice.setNestedScrollingEnabled(false);
            recyclerViewInvoice.setFocusable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (DataContext.isAutoLogin()) {
                autoLogin();
            } else {
                // The auto-login receiver is registered only while DataContext holds no data. A
                // later "SytaVelAutoLogin" broadcast then routes through autoLogin.
                if (DataContext.isEmpty()) {
                    registerReceiver(mAutoLoginReceiver, new IntentFilter("SytaVelAutoLogin"));
                }
                registerReceiver(mMessageReceiver, new IntentFilter("SytaVelMessageUpdate"));

                setImagesOfCar();
                setVehicleListData();
                Handler mhandler = new Handler();
                // Both popups are non-cancelable. Dismissing those from a previous resume stops
                // them from piling up under the new ones. Pending keys in missingMap survive the
                // resume, so the walk continues with the vehicles still left.
                mhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (kilometerDialog != null && kilometerDialog.isShowing()) {
                            kilometerDialog.dismiss();
                        }

                        if (assuranceDialog != null && assuranceDialog.isShowing()) {
                            assuranceDialog.dismiss();
                        }
                        handleMissingData();
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Reacts to the auto-login broadcast by sending the user to the splash screen.
     */
    private BroadcastReceiver mAutoLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            autoLogin();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Each receiver may not be registered; unregister them independently
        try {
            // unregisterReceiver throws for a receiver that is not registered, such as the
            // auto-login receiver when onResume found DataContext non-empty, or both receivers
            // after the auto-login path.
            unregisterReceiver(mAutoLoginReceiver);
        } catch (Exception e) {
            // Swallow
        }
        try {
            unregisterReceiver(mMessageReceiver);
        } catch (Exception e) {
            // Swallow
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Finishing this activity means the back button will not return from the splash screen to a
     * stale home screen.
     */
    private void autoLogin() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    /**
     * Moves DataContext's current vehicle to the selected position, then refreshes the message
     * count and the page dots.
     */
    private AdapterView.OnItemSelectedListener itemSelectedlistener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            DataContext.setCurrentVehicleIndex(position);
            String vehicleName = DataContext.getCurrentVehicle().caption;
            updateMsgCount();
            updateDots();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * Rebuilds the dot views only when none exist yet or the page count has changed, then marks
     * the current page. Example: with 3 photos on page 1, dots 0 and 2 get pager_inactive and dot
     * 1 gets pager_active. With 0 or 1 page the layout is emptied and no dot is drawn.
     */
    private void updateDots() {

        dotsLayout = (LinearLayout) findViewById(R.id.imageDots);
        int count = viewPager.getAdapter().getCount();
        if (dots == null || count != dots.length) {
            dotsLayout.removeAllViews();
            if (count > 1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // setMargins takes pixels, so each dot gets 3 px of space on its left and right.
                params.setMargins(3, 0, 3, 0);
                dots = new ImageView[count];
                for (int i = 0; i < count; i++) {
                    dots[i] = new ImageView(this);
                    dots[i].setLayoutParams(params);
                    dotsLayout.addView(dots[i]);
                }
            }
        }

        if (dots != null && count > 1) {
            int curItem = viewPager.getCurrentItem();

            for (int i = 0; i < count; i++) {
                if (i == curItem) {
                    dots[i].setBackgroundResource(R.drawable.pager_active);
                } else {
                    dots[i].setBackgroundResource(R.drawable.pager_inactive);
                }
            }
        }
    }

    /**
     * The toolbar becomes the action bar with its title hidden, and initUi attaches the drawer
     * toggle to it.
     */
    private void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolBarlyt);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Registers the progress view used by showProgress, links the drawer's open and close state to
     * the toolbar icon, and checks the first drawer entry because this is the home screen. The
     * Roboto Medium font is applied only to items inside submenus; top-level items keep their own
     * font.
     */
    private void initUi() {
        setProgressView(findViewById(R.id.activity_main_status));
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        try {
            navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.getMenu().getItem(0).setChecked(true);
            Menu m = navigationView.getMenu();
            for (int i = 0, n = m.size(); i < n; i++) {
                MenuItem mi = m.getItem(i);
                SubMenu subMenu = mi.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0, k = subMenu.size(); j < k; j++) {
                        MenuItem subMenuItem = subMenu.getItem(j);
                        applyFontToMenuItem(subMenuItem);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyFontToMenuItem(MenuItem mi) {
        // The span covers the whole title, from index 0 to its length, and the typeface is loaded
        // from assets on every call.
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf")), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }


    /**
     * Before opening the maintenance screen, removes in place every maintenance entry with a
     * negative odometer from the current vehicle. The index advances only when an entry is kept,
     * so the element that shifts into a removed slot is checked too. Example: odometers [-1, -1,
     * 5] lead to two removals at index 0, and [5] remains.
     */
    public void myCar(View view) {
        Vehicle vehicle = DataContext.getCurrentVehicle();

        for (int i = 0; i < vehicle.maintenanceList.size(); ) {
            if (vehicle.maintenanceList.get(i).odometer < 0) {
                vehicle.maintenanceList.remove(i);
            } else {
                ++i;
            }
        }
        startActivity(new Intent(this, MaintenanceActivity.class));
    }

    public void messages(View view) {
        startActivity(new Intent(this, MessagesActivity.class));
    }

    /**
     * Tries a geo: URI first. If no app can handle it, startActivity throws and a web map URL with
     * the same query is tried, and if that fails too a toast is shown. Uri.encode escapes the
     * address, so "1 rue A" becomes "1%20rue%20A".
     */
    public void gotoShop(View view) {
        Vehicle v = DataContext.getCurrentVehicle();
        String location = v.shopAddress;
        String mapLocaionUrl = "geo:0,0?q=" + Uri.encode(location);
        Uri mapLocaionUri = Uri.parse(mapLocaionUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, mapLocaionUri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            String mapUrl = "http://maps.google.com/maps?q=" + Uri.encode(location);
            Uri mapUri = Uri.parse(mapUrl);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
            try {
                startActivity(mapIntent);
            } catch (Exception e1) {
                Toast.makeText(getApplicationContext(), "Impossible d'ouvrir le plan.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * showNow on a fragment that is already added throws, so the shared dialog is shown only when
     * no fragment with its tag exists yet.
     */
    public void contacts(View view) {
        if (getSupportFragmentManager().findFragmentByTag("ContactDialogFragment") == null)
            contactDialog.showNow(getSupportFragmentManager(), "ContactDialogFragment");
    }

    @Override
    public void onContactClick(Contact contact) {
        // An id starting with "NULL" marks an empty slot, so the user is sent to choose a contact
        // of that type. Otherwise the contact is stored in DataContext for onCallClick to read
        // after the call dialog. Types "1" to "4" open that dialog, "5" opens the contact's link,
        // and any other type does nothing.
        if (contact.id.startsWith("NULL")) {
            startActivity(new Intent(this, ChooseContactActivity.class).putExtra("contactType", contact.type));
        } else {
            DataContext.setSelectedContact(contact);
            switch (contact.type) {
                case "1":
                case "2":
                case "3":
                case "4":
                    new CallDialogFragment().show(getSupportFragmentManager(), "CallDialogFragment");
                    break;
                case "5":
                    link(contact);
                    break;
            }
        }
    }

    @Override
    public void onCallClick(boolean isCallback) {
        Contact contact = DataContext.getSelectedContact();
        if (isCallback)
            callback(contact);
        else
            call(contact);
    }

    /**
     * ACTION_CALL needs the CALL_PHONE permission. Without it the method returns without calling
     * or asking for the permission.
     */
    private void call(Contact contact) {
        Uri uriPhone = Uri.parse("tel:" + contact.link);
        Intent intentCall = new Intent(Intent.ACTION_CALL, uriPhone);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {

            startActivity(intentCall);
            Toast.makeText(getApplicationContext(), "Appel en cours...", Toast.LENGTH_SHORT).show();
        }
    }

    private void callback(Contact contact) {
        new CallbackContact().execute(contact);
    }

    /**
     * The contact is copied into a field in the background so onPostExecute can name it in the
     * toast. When offline, && skips the request and the result is false, so the
     * service-unavailable toast appears.
     */
    private class CallbackContact extends AsyncTask<Contact, Integer, Boolean> {
        private Contact contact;

        @Override
        protected Boolean doInBackground(Contact... params) {
            contact = params[0];
            return InternetConnection.checkInternet(MainActivity.this) && DataContext.callbackContact(contact);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {
                Toast.makeText(getApplicationContext(), contact.name + " " + getString(R.string.label_reminds_asap), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.label_service_not_avaliable, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * contact.link is opened as a URI. If no app can handle it, startActivity throws and a toast
     * is shown instead.
     */
    private void link(Contact contact) {
        Uri uri = Uri.parse(contact.link);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(webIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.label_unable_open_link, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs only when some app answers ACTION_IMAGE_CAPTURE. The photo is written to a file in the
     * app's external files directory. Its path is kept in PictureHelper.picturePath because
     * onActivityResult reads the picture back from that path.
     */
    public void takePicture(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = PictureHelper.createImageFile(getExternalFilesDir(null));
            } catch (IOException ex) {
                // Erreur au cours de la création du fichier
                Toast.makeText(getApplicationContext(), R.string.label_cant_take_picture, Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                PictureHelper.picturePath = photoFile.getAbsolutePath();
                Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(this.getApplicationContext(), "com.sytavel.provider", photoFile) : Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the camera request made in takePicture. The picture is read back from
        // the saved path, scaled with the 1000 by 1000 bounds passed in, set and saved on the
        // current vehicle, and then uploaded. notifyDataSetChanged refreshes the pager in the
        // meantime.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                Bitmap bitmap = PictureHelper.getScaledPicture(PictureHelper.picturePath, 1000, 1000);
                if (bitmap == null) {
                    Toast.makeText(getApplicationContext(), R.string.label_unable_embed_photo, Toast.LENGTH_LONG).show();
                } else {
                    DataContext.getCurrentVehicle().setPicture(bitmap);
                    DataContext.getCurrentVehicle().savePicture();
                    customPagerAdapter.notifyDataSetChanged();
                    Toast.makeText(getApplicationContext(), R.string.label_send_photo, Toast.LENGTH_LONG).show();
                    new UploadPicture().execute();
                }
            } catch (Exception e) {
                Log.e("", "MainActivity.onActivityResult", e);
            }
        }
        // Runs for every result, including a cancelled capture and other request codes, so the
        // temporary photo file does not stay on disk. If no path was ever set, new File(null)
        // throws a NullPointerException, which is logged here.
        try {
            new File(PictureHelper.picturePath).delete();
        } catch (Exception e) {
            Log.e("", "MainActivity.onActivityResult deleteFile", e);
        }
    }

    /**
     * Uploads the current vehicle's picture under the name "v" plus the vehicle id, and only when
     * online. After a successful upload the vehicle's photo list is fetched again and the pager is
     * rebuilt.
     */
    private class UploadPicture extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Vehicle vehicle = DataContext.getCurrentVehicle();
            boolean success = InternetConnection.checkInternet(MainActivity.this) && DataContext.uploadPicture(vehicle, "v" + vehicle.id, DataContext.PictureType.VEHICLE, null);
            if (success) {
                // The pager shows the server's photos, so they are read again to show the new one.
                vehicle.setVehiclesPhotos(DataContext.getVehiclesPhotosByVehicleId(Integer.parseInt(vehicle.id)));
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {
                // setImagesOfCar creates a new pager adapter, so the photo list refreshed in
                // doInBackground is displayed.
                setImagesOfCar();
                Toast.makeText(getApplicationContext(), R.string.label_photo_sent, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.label_alert_unable_send_photo, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void updateMsgCount() {
        DataContext.getCurrentUnreadMsgCount();
    }

    /**
     * Refreshes messages only when online, always returns true, and then calls updateMsgCount on
     * the UI thread.
     */
    private class MessagesCountUpdate extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = true;
            if (InternetConnection.checkInternet(MainActivity.this)) {
                DataContext.refreshMessages(true);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            updateMsgCount();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        final DrawerLayout drawer;
        // Home keeps this screen. The other entries start their screen and finish this one, so
        // they replace it rather than stack on top of it. The drawer is closed in every case, and
        // returning true marks the item as selected.
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_home:
                break;
            case R.id.nav_message:
                startActivity(new Intent(this, MessagesActivity.class));
                finish();
                break;
            case R.id.nav_concessionnaire:
                startActivity(new Intent(this, DealerActivity.class));
                finish();
                break;
            case R.id.nav_contact:
                startActivity(new Intent(this, ContactActivity.class));
                finish();
                break;
        }
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows one mileage popup per call, for the first key left in missingMap. The loops break
     * after the first key. Each dialog that closes removes its key and calls this method again.
     * Example: with keys {A, B}, A is shown first, then closing A shows B, and closing B leads to
     * handelAssuranceData. If DataContext reports no vehicles missing mileage, the insurer walk
     * starts at once, and with no vehicles at all nothing happens.
     */
    private void handleMissingData() {
        if (DataContext.getVehicleCount() > 0) {

            if (!DataContext.getVehiclesMissingDataMap().isEmpty()) {
                if (missingMap == null) {
                    missingMap = DataContext.getVehiclesMissingDataMap();
                    Iterator<String> keys = missingMap.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Vehicle v = missingMap.get(key);
                        showMissingDataPopup(v);
                        break;
                    }
                } else if (missingMap.size() == 0) {
                    handelAssuranceData();
                } else {
                    if (missingMap != null) {
                        Iterator<String> keys = missingMap.keySet().iterator();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Vehicle v = missingMap.get(key);
                            showMissingDataPopup(v);
                            break;
                        }
                    } else {
                        handelAssuranceData();
                    }
                }
            } else {
                handelAssuranceData();
            }
        }

    }

    /**
     * Clearing missingMap lets the next resume take a fresh mileage map from DataContext. The
     * insurer walk then starts.
     */
    void handelAssuranceData() {
        missingMap = null;
        handleMissingAssuranceData();
    }

    /**
     * Builds a non-cancelable mileage dialog. It can only be left through the close icon, which
     * skips this vehicle for the rest of the walk, or through a successful save. Validate stays
     * disabled while the field is empty.
     */
    private void showMissingDataPopup(final Vehicle vehicle) {
        kilometerDialog = new Dialog(MainActivity.this);
        kilometerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        kilometerDialog.setCancelable(false);
        kilometerDialog.setCanceledOnTouchOutside(false);
        kilometerDialog.setContentView(R.layout.layout_missing_data);

        final EditText etKilometer = (EditText) kilometerDialog.findViewById(R.id.etKilometer);
        TextView tvDialogTitle = (TextView) kilometerDialog.findViewById(R.id.tvKilometerTitle);
        TextView tvDialogDescription = (TextView) kilometerDialog.findViewById(R.id.tvKilometerDesc);
        ImageView ivCloseDialog = (ImageView) kilometerDialog.findViewById(R.id.ivKilometerClose);
        final ImageView imgKilometerAlert = (ImageView) kilometerDialog.findViewById(R.id.imageKilometerAlert);

        imgKilometerAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                showWarning();
            }
        });

        final CardView cvKilometerValider = (CardView) kilometerDialog.findViewById(R.id.cvKilometerValider);

        etKilometer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().length() > 0) {
                    cvKilometerValider.setEnabled(true);
                } else {
                    cvKilometerValider.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        tvDialogTitle.setText(getResources().getString(R.string.kilometer_dialog_title));
        tvDialogDescription.setText(String.format(getResources().getString(R.string.kilometer_desc), vehicle.caption));
        ivCloseDialog.getDrawable().setColorFilter(getResources().getColor(R.color.kmcloseicon), PorterDuff.Mode.MULTIPLY);
        ivCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the key before calling handleMissingData moves the walk on to the next
                // vehicle instead of showing this one again.
                missingMap.remove(vehicle.id);
                kilometerDialog.dismiss();
                handleMissingData();
            }
        });
        cvKilometerValider.setEnabled(false);
        cvKilometerValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed value is parsed as an int and stored on the vehicle before SaveTask
                // sends it.
                vehicle.annualMileage = Integer.parseInt(etKilometer.getText().toString());
                new SaveTask(vehicle.id, vehicle, kilometerDialog).execute();
            }
        });
        kilometerDialog.show();

    }

    /**
     * Sends the updated vehicle to the server behind the progress view. On success it dismisses
     * the dialog, saves the vehicle locally, removes its key and continues the walk. On failure
     * the dialog stays open so the user can press validate again.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {

        Dialog dialog;
        Vehicle vehicle;
        String vehicleId = "";

        public SaveTask(String currentVehiclId, Vehicle vehicle, Dialog dialog) {
            vehicleId = currentVehiclId;
            this.vehicle = vehicle;
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return DataContext.updateVehicleData(vehicle);
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (success) {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_success), Toast.LENGTH_LONG).show();
                DataContext.saveSingleVehicle(vehicle);
                missingMap.remove(vehicleId);
                handleMissingData();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_failure), Toast.LENGTH_LONG).show();
            }
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Opens a cancelable help dialog about annual mileage on top of the mileage popup. The popup
     * stays open underneath.
     */
    public void showWarning() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(getResources().getString(R.string.annuelmilage))
                .setMessage(getResources().getString(R.string.register_vehicle_mileage_help_txt))
                .setCancelable(true)
                .show();
    }

    /**
     * Follows the same one-popup-per-call pattern as handleMissingData, using the insurer map.
     * When no vehicle is left, missingAssuranceMap returns to null, so a later call takes a fresh
     * map from DataContext.
     */
    private void handleMissingAssuranceData() {
        if (DataContext.getVehicleCount() > 0) {

            if (!DataContext.getVehiclesMissingAssuranceDataMap().isEmpty()) {
                if (missingAssuranceMap == null) {
                    missingAssuranceMap = DataContext.getVehiclesMissingAssuranceDataMap();
                    Iterator<String> keys = missingAssuranceMap.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Vehicle v = missingAssuranceMap.get(key);
                        showAddContactPopup(v);
                        break;
                    }
                } else if (missingAssuranceMap.size() == 0) {
                    missingAssuranceMap = null;
                } else {
                    Iterator<String> keys = missingAssuranceMap.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Vehicle v = missingAssuranceMap.get(key);
                        showAddContactPopup(v);
                        break;
                    }
                }
            } else {
                missingAssuranceMap = null;
            }
        }

    }

    /**
     * Uses the add-contact layout with the contact-type spinner and vehicle spinner hidden, and
     * shows the vehicle's caption in their place. Validate is enabled only once a real insurer, at
     * position 1 or higher, is selected. Like the mileage popup, it closes only through the close
     * icon or a successful link.
     */
    private void showAddContactPopup(final Vehicle vehicle) {
        assuranceDialog = new Dialog(MainActivity.this);
        assuranceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        assuranceDialog.setCancelable(false);
        assuranceDialog.setCanceledOnTouchOutside(false);
        assuranceDialog.setContentView(R.layout.layout_add_contact);
        TextView tvDialogTitle = (TextView) assuranceDialog.findViewById(R.id.tvAddContactTitle);
        tvDialogTitle.setText(getResources().getString(R.string.assurance_dialog_title));
        ImageView ivCloseDialog = (ImageView) assuranceDialog.findViewById(R.id.ivAddContact);
        ivCloseDialog.getDrawable().setColorFilter(getResources().getColor(R.color.kmcloseicon), PorterDuff.Mode.MULTIPLY);

        Spinner spAddContactType = (Spinner) assuranceDialog.findViewById(R.id.spAddContactType);
        spAddContactType.setVisibility(View.GONE);

        final Spinner spAddContactName = (Spinner) assuranceDialog.findViewById(R.id.spAddContacts);
        Spinner spVehicles = (Spinner) assuranceDialog.findViewById(R.id.spVehicles);
        final CardView cvKilometerValider = (CardView) assuranceDialog.findViewById(R.id.cvKilometerValider);

        final TextView tvVehicle = (TextView) assuranceDialog.findViewById(R.id.tvVehicleName);
        SpinnerContactAdapter spnAdapter = new SpinnerContactAdapter(this, allAssuranceListContacts);

        spAddContactName.setAdapter(spnAdapter);
        spAddContactName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i == 0) {
                    cvKilometerValider.setEnabled(false);
                } else {
                    if (contactId != null) {
                        contactId = allAssuranceListContacts.get(i).id;
                        cvKilometerValider.setEnabled(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spVehicles.setVisibility(View.GONE);
        tvVehicle.setVisibility(View.VISIBLE);
        vehicleId = vehicle.id;
        tvVehicle.setText(vehicle.caption);
        tvVehicle.setTextColor(ContextCompat.getColor(tvVehicle.getContext(), R.color.windows_blue));

        ivCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                missingAssuranceMap.remove(vehicle.id);
                assuranceDialog.dismiss();
                handleMissingAssuranceData();
            }
        });

        cvKilometerValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The insurer is read from the spinner's position when validate is pressed, so it
                // always matches the row visible at that moment.
                int pos = spAddContactName.getSelectedItemPosition();
                Contact contact = allAssuranceListContacts.get(pos);
                new SaveLinkContactTask(contact, vehicle, assuranceDialog).execute();
            }
        });
        assuranceDialog.show();
    }

    /**
     * The contact and vehicle ids are captured when the task is built, so the request targets the
     * vehicle of the popup that started it. Progress is shown for the whole request and hidden on
     * completion or cancellation.
     */
    private class SaveLinkContactTask extends AsyncTask<Void, Void, Boolean> {

        String contactId = "";
        Contact contactCurrent;
        String vehicleId = "";
        Vehicle vehicleCurrent;
        Dialog dialog;

        public SaveLinkContactTask(Contact contact, Vehicle vehicle, Dialog dialog) {
            contactId = contact.id;
            vehicleId = vehicle.id;
            contactCurrent = contact;
            vehicleCurrent = vehicle;
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // && short-circuits: offline, no request is sent and the result is false. On success
            // the vehicles are reloaded, so this one gets the linked contact as the server lists it.
            boolean success = InternetConnection.checkInternet(MainActivity.this) && DataContext.postContactAndVehicleData(contactId, vehicleId);
            if (success) {
                DataContext.refresh();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // On success the reloaded vehicle, which now has the contact, is saved, so the vehicle
            // drops out of the missing-insurer set the next time it is computed.
            if (success) {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_success), Toast.LENGTH_LONG).show();
                missingAssuranceMap.remove(vehicleId);
                DataContext.saveSingleVehicle(vehicleCurrent);
                handleMissingAssuranceData();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_failure), Toast.LENGTH_LONG).show();
            }
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Loads contacts of type "3" when online and always reports true. When offline the fetched
     * list stays empty and the spinner shows only the placeholder. The null check skips the append
     * if DataContext returned null.
     */
    private class GetAssuranceListTask extends AsyncTask<String, Integer, Boolean> {
        List<Contact> assuranceContacts = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... strings) {
            if (InternetConnection.checkInternet(MainActivity.this)) {
                assuranceContacts = DataContext.getAllContacts("3");
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Appended on the UI thread, which the insurer spinner's adapter reads the list from.
            if (assuranceContacts != null) {
                allAssuranceListContacts.addAll(assuranceContacts);
            }
        }
    }

    /**
     * Lists every vehicle with its latest photo and opens the car details screen on tap.
     * getItemViewType returns the position, so each row has its own view type. RecyclerView reuses
     * holders only within a type, so a holder is never rebound to another position, and the
     * position captured by the click listener stays valid.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
        Context mContext;
        ArrayList<Vehicle> vehicleArray = new ArrayList<>();

        public RecyclerAdapter(Context context, ArrayList<Vehicle> mVehiclelist) {
            this.mContext = context;
            this.vehicleArray = mVehiclelist;

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_home, parent, false);

            return new ViewHolder(mView) {
            };
        }

        /**
         * The last entry of the vehicle's photo list is the one displayed, decoded from base64
         * together with that photo's id. A default image is shown when that entry is empty, and
         * the image is hidden when the vehicle has no photos.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            try {
                holder.textviewName.setText(vehicleArray.get(position).caption);
                if (vehicleArray.get(position).getVehiclesPhotos() != null && vehicleArray.get(position).getVehiclesPhotos().size() > 0) {
                    holder.imageView.setVisibility(View.VISIBLE);
                    if (vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size() - 1).getVehiculePhoto() != null
                            && vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size() - 1).getVehiculePhoto().length() > 0) {
                        String imageBase64Current = "" + vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size() - 1).getVehiculePhoto();
                        Bitmap mBitmap = ImageBase64.decodeBase64(imageBase64Current, vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size() - 1).getId(), holder.imageView.getContext());
                        holder.imageView.setImageBitmap(mBitmap);
                    } else {
                        holder.imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.image));
                    }
                } else {
                    holder.imageView.setVisibility(View.GONE);
                }

                holder.lytVehicle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selects the tapped vehicle in DataContext, removes maintenance entries
                        // with a negative odometer in the same way as myCar, and then opens the
                        // details screen.
                        DataContext.setCurrentVehicleIndex(position);
                        Vehicle vehicle = DataContext.getCurrentVehicle();

                        for (int i = 0; i < vehicle.maintenanceList.size(); ) {
                            if (vehicle.maintenanceList.get(i).odometer < 0) {
                                vehicle.maintenanceList.remove(i);
                            } else {
                                ++i;
                            }
                        }
                        startActivity(new Intent(mContext, CarDetailsActivity.class));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return vehicleArray.size();
        }


        /**
         * Looks up the row's views once per inflated row and makes the row's root view clickable.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout lytVehicle;
            public ImageView imageView;
            public TextView textviewName;
            View parentview;

            public ViewHolder(final View parent) {
                super(parent);
                lytVehicle = (RelativeLayout) parent.findViewById(R.id.lytVehicle);
                imageView = (ImageView) parent.findViewById(R.id.imageView);
                textviewName = (TextView) parent.findViewById(R.id.textviewName);
                this.parentview = parent;
                this.parentview.setClickable(true);
            }
        }

    }

    /**
     * Shows the same vehicles with the same row layout, but a tap fetches that vehicle's latest
     * maintenance invoice. When the last photo entry is empty no default image is set, so the row
     * keeps whatever image the inflated layout holds.
     */
    private class RecyclerLastInvoiceAdapter extends RecyclerView.Adapter<RecyclerLastInvoiceAdapter.ViewHolder> {
        Context mContext;
        ArrayList<Vehicle> vehicleArray = new ArrayList<>();

        public RecyclerLastInvoiceAdapter(Context context, ArrayList<Vehicle> mVehiclelist) {
            this.mContext = context;
            this.vehicleArray = mVehiclelist;

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_home, parent, false);

            return new ViewHolder(mView) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            try {
                holder.textviewName.setText(vehicleArray.get(position).caption);
                if (vehicleArray.get(position).getVehiclesPhotos() != null && vehicleArray.get(position).getVehiclesPhotos().size() > 0) {
                    holder.imageView.setVisibility(View.VISIBLE);
                    if (vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size() - 1).getVehiculePhoto() != null
                            && vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size() - 1).getVehiculePhoto().length() > 0) {
                        String imageBase64Current = "" + vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size() - 1).getVehiculePhoto();
                        Bitmap mBitmap = ImageBase64.decodeBase64(imageBase64Current, vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size() - 1).getId(), holder.imageView.getContext());
                        holder.imageView.setImageBitmap(mBitmap);
                    }
                } else {
                    holder.imageView.setVisibility(View.GONE);
                }

                holder.lytVehicle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataContext.setCurrentVehicleIndex(position);
                        // Without a vehicle id there is nothing to look up, so the tap only
                        // changes the current vehicle index.
                        if (vehicleArray.get(position).id != null) {
                            new GetLastEntretien().execute(vehicleArray.get(position).id);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return vehicleArray.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout lytVehicle;
            public ImageView imageView;
            public TextView textviewName;
            View parentview;

            public ViewHolder(final View parent) {
                super(parent);
                lytVehicle = (RelativeLayout) parent.findViewById(R.id.lytVehicle);
                imageView = (ImageView) parent.findViewById(R.id.imageView);
                textviewName = (TextView) parent.findViewById(R.id.textviewName);
                this.parentview = parent;
                this.parentview.setClickable(true);
            }
        }

        /**
         * Shows a blocking progress dialog, fetches the vehicle's latest maintenance when online,
         * and treats the result as found only when it has a non-empty id. In that case the
         * maintenance is stored in DataContext and the invoice screen is started from
         * doInBackground. Otherwise onPostExecute shows the no-maintenance alert, and the progress
         * dialog is dismissed in both cases.
         */
        private class GetLastEntretien extends AsyncTask<String, Integer, Boolean> {

            private ProgressDialog progress;
            boolean isSuccess = false;

            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(MainActivity.this, "", getString(R.string.global_loading), true);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                LastEntretien lastEntretien = null;
                if (InternetConnection.checkInternet(MainActivity.this)) {
                    // The vehicle id string is parsed as an int for the lookup by id.
                    lastEntretien = DataContext.getLastEntretienOfAVehicleById(Integer.parseInt(params[0]));
                }

                if (lastEntretien != null && lastEntretien.getId() != null && lastEntretien.getId().length() > 0) {
                    isSuccess = true;
                    DataContext.setSelectedMaintananceForInvoiceLastEntretien(lastEntretien);
                    Intent intent = new Intent(MainActivity.this, InvoiceDetailsActivity.class);
                    startActivity(intent);
                } else {
                    isSuccess = false;
                }
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // isSuccess is set in doInBackground and read here. AsyncTask runs onPostExecute
                // after doInBackground returns, so this read sees that value.
                if (!isSuccess) {
                    Utils.showAlertMessage(MainActivity.this, getString(R.string.label_no_maintainance));
                }
                if (progress != null)
                    progress.dismiss();
            }
        }
    }
}
