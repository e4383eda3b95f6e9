/*
 * Shows the contacts linked to the user's vehicles in two sections, assurance and assistance. Each
 * section is a list of vehicles, and each vehicle row holds a nested list of that vehicle's
 * contacts. A dialog lets the user link another contact to a vehicle. onCreate starts
 * GetAssuranceList, whose onPostExecute fills assuranceListContacts and calls
 * setContactDataAssurance, which starts GetAssisanceList; that task fills assisanceListContacts,
 * closes the shared progress dialog and shows the assistance section, so the two loads run in that
 * order. Two more tasks replace the flat contact lists the dialog offers, and SaveTask posts the
 * dialog's picks and restarts the load chain on success.
 */
package com.sytavel.ui.contact;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.adapter.SpinnerContactAdapter;
import com.sytavel.adapter.SpinnerVehicleAdapter;
import com.sytavel.models.Contact;
import com.sytavel.models.ContactsDataBean;
import com.sytavel.models.Vehicle;
import com.sytavel.models.VehicleContact;
import com.sytavel.ui.BaseActivity;
import com.sytavel.ui.dealer.DealerActivity;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.ui.messages.MessagesActivity;
import com.sytavel.utils.CustomTypefaceSpan;
import com.sytavel.utils.InternetConnection;
import com.sytavel.webservice.DataContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the navigation drawer's listener in initUi, so taps on drawer items arrive in
 * onNavigationItemSelected.
 */
public class ContactActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener
{

    Toolbar toolbar;
    TextView textViewTitle,tvNoAssistance,tvNoAssurance;
    Context mContext;
    Activity mActivity;
    /**
     * Shared by GetAssuranceList, GetAssisanceList and postRappeler: a task shows a dialog and
     * stores it here, and a later onPostExecute dismisses whatever this field holds at that
     * moment.
     */
    ProgressDialog progress;
    private NavigationView navigationView;

    public RecyclerView contacts_list_assistance,contacts_list_assurance;
    /**
     * Flat assurance contacts offered by the add dialog's contact spinner. GetAssuranceListTask
     * replaces the whole reference from its background thread; it does not fill this object.
     */
    public List<Contact> allAssuranceListContacts = new ArrayList<>();
    /**
     * Flat assistance contacts for the same spinner, replaced as a whole by GetAssistanceListTask.
     */
    public List<Contact> allAssistanceListContacts = new ArrayList<>();
    /**
     * Per-vehicle assurance groups. The same object is handed to the recycler adapter, so
     * GetAssuranceList clears and refills it instead of assigning a new list.
     */
    public ArrayList<VehicleContact> assuranceListContacts = new ArrayList<VehicleContact>();
    /**
     * Per-vehicle assistance groups, kept and refilled in place by GetAssisanceList for the same
     * reason.
     */
    public ArrayList<VehicleContact> assisanceListContacts = new ArrayList<VehicleContact>();

    VehicleAssistanceRecyclerAdapter assistanceRecyclerAdapter;
    VehicleAssuranceRecyclerAdapter assuranceRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);

        // Both point to this activity; the inner tasks and adapters use them as the context for
        // dialogs, drawables and intents.
        mContext=this;
        mActivity=this;

        contacts_list_assistance=findViewById(R.id.contacts_list_assistance);
        contacts_list_assurance=findViewById(R.id.contacts_list_assurance);
        tvNoAssistance=findViewById(R.id.tvNoAssistance);
        tvNoAssurance=findViewById(R.id.tvNoAssurance);


        // Starts the load chain. onPreExecute runs during execute(), so the progress dialog
        // appears at once; the task's onPostExecute leads on to GetAssisanceList.
        new GetAssuranceList().execute();

        // Fills the flat assurance list used only by the add dialog. It runs apart from the
        // section lists and updates nothing on screen.
        GetAssuranceListTask getAssuranceListTask=new GetAssuranceListTask();
        getAssuranceListTask.execute();

        GetAssistanceListTask getAssistanceListTask=new GetAssistanceListTask();
        getAssistanceListTask.execute();

        // The toolbar must exist before initUi runs, because the drawer toggle is built with the
        // toolbar field.
        initToolbar();
        initUi();
    }

    private void initUi()
    {
        // Hands the contact_status view to BaseActivity's setProgressView; SaveTask later toggles
        // progress through showProgress.
        setProgressView(findViewById(R.id.contact_status));

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // syncState makes the toggle icon match the drawer's current open or closed state.
        toggle.syncState();

        try
        {
            navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            // Checks the fourth top-level drawer item. The index is fixed, so reordering the menu
            // resource changes which entry is highlighted.
            navigationView.getMenu().getItem(3).setChecked(true);

            Menu mMenu = navigationView.getMenu();
            // Only items inside submenus get the font; top-level items without a submenu keep the
            // default typeface.
            for (int i = 0; i < mMenu.size(); i++)
            {
                MenuItem menuItem = mMenu.getItem(i);
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null && subMenu.size() > 0)
                {
                    for (int j = 0; j < subMenu.size(); j++)
                    {
                        MenuItem subMenuItem = subMenu.getItem(j);
                        applyFontToMenuItem(subMenuItem);
                    }
                }
            }

        }
        catch (Exception e)
        {
            // A failure such as a missing nav_view is printed, and the remaining menu setup is
            // skipped.
            e.printStackTrace();
        }
    }

    private void initToolbar()
    {
        try
        {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null only after setSupportActionBar; any exception here
            // lands in the outer catch and is printed.
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The toolbar title view is not exposed, so its font is set through reflection
            try
            {
                Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                f.setAccessible(true);
                TextView tv = (TextView) f.get(toolbar);
                Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
                tv.setTypeface(myTypeface);
                // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX
                // to avoid scaling it a second time.
                int size = (int) getResources().getDimension(R.dimen.font_medium);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            catch (NoSuchFieldException e)
            {

            }
            catch (IllegalAccessException e)
            {

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called only from GetAssuranceList.onPostExecute, on the UI thread. Shows the per-vehicle
     * assurance list, or the tvNoAssurance text when the list is empty, then starts
     * GetAssisanceList so the assistance section loads next.
     */
    private void setContactDataAssurance()
    {
        try
        {
            if(assuranceListContacts.size()>0)
            {
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                contacts_list_assurance.setLayoutManager(mLayoutManager);
                // Fixed size tells RecyclerView that item changes don't resize the list itself.
                // With nested scrolling off, the enclosing scroll container does the scrolling.
                contacts_list_assurance.setHasFixedSize(true);
                // A new adapter is built on every call, so a reload after SaveTask rebinds every
                // row.
                assuranceRecyclerAdapter = new VehicleAssuranceRecyclerAdapter(mContext,assuranceListContacts);
                contacts_list_assurance.setAdapter(assuranceRecyclerAdapter);
                contacts_list_assurance.setNestedScrollingEnabled(false);
                contacts_list_assurance.setFocusable(false);
                contacts_list_assurance.setVisibility(View.VISIBLE);
                tvNoAssurance.setVisibility(View.GONE);
            }
            else
            {
                contacts_list_assurance.setVisibility(View.GONE);
                tvNoAssurance.setVisibility(View.VISIBLE);
            }

            // Runs after both branches, so the assistance section loads even with no assurance
            // groups. An exception before this line skips it, and then nothing dismisses the
            // dialog GetAssuranceList showed.
            new GetAssisanceList().execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Last step of the load chain, called from GetAssisanceList.onPostExecute. It lays out the
     * assistance section the same way as the assurance one, reading assisanceListContacts and
     * toggling tvNoAssistance, and starts nothing further.
     */
    private void setContactDataAssisance()
    {
        try
        {
            if(assisanceListContacts.size()>0)
            {
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                contacts_list_assistance.setLayoutManager(mLayoutManager);
                contacts_list_assistance.setHasFixedSize(true);
                assistanceRecyclerAdapter = new VehicleAssistanceRecyclerAdapter(mContext,assisanceListContacts);
                contacts_list_assistance.setAdapter(assistanceRecyclerAdapter);
                contacts_list_assistance.setNestedScrollingEnabled(false);
                contacts_list_assistance.setFocusable(false);
                contacts_list_assistance.setVisibility(View.VISIBLE);
                tvNoAssistance.setVisibility(View.GONE);
            }
            else
            {
                contacts_list_assistance.setVisibility(View.GONE);
                tvNoAssistance.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer; it leaves the screen only when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Wraps the whole title in a typeface span so the menu shows it in Roboto Medium. The font is
     * loaded from assets again on each call, once per submenu item.
     */
    private void applyFontToMenuItem(MenuItem mi)
    {
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", myTypeface), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        int id = item.getItemId();

        // Home, messages and dealer each open their screen and finish this one, so back does not
        // return here. Any other id, this screen's own entry included, only closes the drawer.
        if (id == R.id.nav_home)
        {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else if (id == R.id.nav_message)
        {
            Intent intent = new Intent(this, MessagesActivity.class);
            startActivity(intent);
            finish();
        }
        else if (id == R.id.nav_concessionnaire)
        {
            Intent intent = new Intent(this, DealerActivity.class);
            startActivity(intent);
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as the selected one in the NavigationView.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.add_contact, menu);
        MenuItem itemAdd = menu.findItem(R.id.action_add);

        // The add action shows only with more than one vehicle: for example, 2 vehicles show it
        // and 1 hides it. A null list leaves the visibility the menu resource declares.
        ArrayList<Vehicle> vehicleArrayList = DataContext.getAllVehicle();
        if(vehicleArrayList!=null)
        {
            if(vehicleArrayList.size()>1)
                itemAdd.setVisible(true);
            else
                itemAdd.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Other items, such as the home button enabled in initToolbar, fall through to the
        // superclass.
        if (id == R.id.action_add)
        {
            showAddContactPopup();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the add-contact dialog. The type spinner treats position 0 as assurance and any other
     * position as assistance; the contact spinner is backed by the matching flat list, and a third
     * spinner lists the vehicles. The spinner listeners write contactId and vehicleId, and the
     * validate card dismisses the dialog and starts SaveTask with those values.
     */
    private void showAddContactPopup()
    {
        Dialog dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_add_contact);

        Spinner spAddContactType=dialog.findViewById(R.id.spAddContactType);
        final Spinner spAddContacts=dialog.findViewById(R.id.spAddContacts);
        Spinner spVehicles=dialog.findViewById(R.id.spVehicles);
        ImageView ivAddContact=dialog.findViewById(R.id.ivAddContact);
        final CardView cvKilometerValider=dialog.findViewById(R.id.cvKilometerValider);

        // A one-element array lets the anonymous type listener swap the adapter, since a plain
        // local captured by it would have to be effectively final.
        final SpinnerContactAdapter spinnerContactAdapter[] = {null};

        // Spinner reports its selection after layout as well as on user changes. This listener
        // therefore also runs once for the initial type, repeating the setup done directly below.
        spAddContactType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i==0) {
                    spinnerContactAdapter[0] =new SpinnerContactAdapter(ContactActivity.this,allAssuranceListContacts);
                    // An empty flat list disables the contact spinner, so no contact can be picked
                    // for this type.
                    if(allAssuranceListContacts.size()==0)
                    {
                        spAddContacts.setEnabled(false);
                    }
                    else
                        spAddContacts.setEnabled(true);
                }else{
                    spinnerContactAdapter[0] =new SpinnerContactAdapter(ContactActivity.this,allAssistanceListContacts);
                    if(allAssistanceListContacts.size()==0)
                    {
                        spAddContacts.setEnabled(false);
                    }
                    else
                        spAddContacts.setEnabled(true);
                }
                spAddContacts.setAdapter(spinnerContactAdapter[0]);
                // Without a contact to pick for this type, validating would post an empty or stale id.
                cvKilometerValider.setEnabled(spAddContacts.isEnabled() && (i==0 ? assuranceListContacts : assisanceListContacts).size()>0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same choice made directly, so the spinner and buttons are consistent before the first
        // selection callback arrives.
        if(spAddContactType.getSelectedItemPosition()==0)
        {
            spinnerContactAdapter[0] =new SpinnerContactAdapter(ContactActivity.this,allAssuranceListContacts);
            if(allAssuranceListContacts.size()==0)
            {
                spAddContacts.setEnabled(false);
            }
            else
                spAddContacts.setEnabled(true);
        }
        else {
            spinnerContactAdapter[0] =new SpinnerContactAdapter(ContactActivity.this,allAssistanceListContacts);
            if(allAssistanceListContacts.size()==0)
            {
                spAddContacts.setEnabled(false);
            }
            else
                spAddContacts.setEnabled(true);
        }

        spAddContacts.setAdapter(spinnerContactAdapter[0]);

        // Position i indexes the flat list of the current type, which is the same list the adapter
        // was built on, so spinner positions and list indices line up.
        spAddContacts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(spAddContactType.getSelectedItemPosition()==0)
                {
                    // Only a field write; nothing is sent until the validate card is tapped.
                    contactId = allAssuranceListContacts.get(i).id;
                }
                else
                {
                    contactId = allAssistanceListContacts.get(i).id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Read once when the dialog opens. The vehicle spinner's adapter and its listener both use
        // this same list, so positions match.
        final ArrayList<Vehicle> finalVehicleList;
        finalVehicleList=DataContext.getAllVehicle();

        SpinnerVehicleAdapter spinnerVehicleAdapter=new SpinnerVehicleAdapter(this,finalVehicleList);
        spVehicles.setAdapter(spinnerVehicleAdapter);

        spVehicles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                vehicleId=finalVehicleList.get(i).id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The validate button needs the per-vehicle list and a contact to pick in the flat one. The
        // type listener decides it again when the type changes.
        if(spAddContactType.getSelectedItemPosition()==0)
        {
            // For example, two vehicle groups but no flat assurance contacts leaves the card
            // disabled.
            if(assuranceListContacts.size()==0 || allAssuranceListContacts.size()==0)
            {
                cvKilometerValider.setEnabled(false);
            }
            else
                cvKilometerValider.setEnabled(true);
        }
        else {
            if(assisanceListContacts.size()==0 || allAssistanceListContacts.size()==0)
            {
                cvKilometerValider.setEnabled(false);
            }
            else
                cvKilometerValider.setEnabled(true);
        }

        // The close icon dismisses without saving; contactId and vehicleId keep their values for
        // any later dialog.
        ivAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        cvKilometerValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before the task starts; SaveTask's progress view and toast report the
                // outcome.
                dialog.dismiss();

                SaveTask saveTask = new SaveTask();
                saveTask.execute();
            }
        });

        dialog.show();
    }

    /**
     * Written by the dialog's spinner listeners and read by SaveTask on its background thread.
     * Both are empty until a spinner reports a selection.
     */
    private String contactId = "";
    private String vehicleId="";


    /**
     * Posts contactId and vehicleId. On success it reruns GetAssuranceList, which chains into
     * GetAssisanceList, so both sections reload whichever type was added.
     */
    public class SaveTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // With no connection the service is not called and false comes back, so the failure
            // toast is shown.
            return InternetConnection.checkInternet(ContactActivity.this)
                    ? DataContext.postContactAndVehicleData(contactId,vehicleId)
                    : false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            if (success)
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.alert_success),Toast.LENGTH_LONG).show();
                new GetAssuranceList().execute();
            }
            else
            {
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.alert_failure),Toast.LENGTH_LONG).show();
            }

            showProgress(false);
        }

        @Override
        protected void onCancelled() {

            showProgress(false);
        }
    }


    /**
     * Loads the flat assurance list for the add dialog. isSuccess is always true and onPostExecute
     * does nothing, so the field assignment is its only effect. A dialog opened before the task
     * finishes keeps the adapter it built on the earlier list.
     */
    private class GetAssuranceListTask extends AsyncTask<String, Integer, Boolean>
    {


        @Override
        protected Boolean doInBackground(String... s)
        {
            boolean isSuccess=true;

            // With no connection the field is set to an empty list.
            allAssuranceListContacts = InternetConnection.checkInternet(ContactActivity.this)
                    ? DataContext.getAllContacts("3") : new ArrayList<Contact>();

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

        }
    }

    /**
     * Same as GetAssuranceListTask, but fills the flat assistance list the dialog offers when the
     * type spinner is not at position 0.
     */
    private class GetAssistanceListTask extends AsyncTask<String, Integer, Boolean>
    {


        @Override
        protected Boolean doInBackground(String... s)
        {
            boolean isSuccess=true;

            // With no connection the field is set to an empty list.
            allAssistanceListContacts = InternetConnection.checkInternet(ContactActivity.this)
                    ? DataContext.getAllContacts("4") : new ArrayList<Contact>();

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

        }
    }

    /**
     * Outer assurance list: one row per VehicleContact, with the vehicle's name and a nested
     * RecyclerView of its contacts bound by ContactListAssuranceRecyclerAdapter.
     */
    private class VehicleAssuranceRecyclerAdapter extends RecyclerView.Adapter<VehicleAssuranceRecyclerAdapter.ViewHolder>
    {
        Context mContext;
        ArrayList<VehicleContact> vehicleContactsList = new ArrayList<VehicleContact>();

        public VehicleAssuranceRecyclerAdapter(Context context, ArrayList<VehicleContact> vehicleContactsList)
        {
            this.mContext = context;
            // Keeps the caller's list object itself, which is why GetAssuranceList refills
            // assuranceListContacts in place.
            this.vehicleContactsList = vehicleContactsList;
        }

        @Override
        public VehicleAssuranceRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_list_item, parent, false);
            return new VehicleAssuranceRecyclerAdapter.ViewHolder(itemView)
            {
            };
        }

        @Override
        public void onBindViewHolder(VehicleAssuranceRecyclerAdapter.ViewHolder viewHolder, final int position)
        {
            try
            {
                viewHolder.vehicleName.setText(vehicleContactsList.get(position).getVehicule());

                // A null or empty contact list hides the nested view; the vehicle name is still
                // shown.
                if(vehicleContactsList.get(position).getContactsDataBeen()!=null && vehicleContactsList.get(position).getContactsDataBeen().size()>0)
                {
                    // The nested list gets a fresh layout manager and adapter on every bind.
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
                    mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    viewHolder.rvContactsList.setLayoutManager(mLayoutManager);
                    viewHolder.rvContactsList.setHasFixedSize(true);
                    ContactListAssuranceRecyclerAdapter contactListAssuranceRecyclerAdapter = new ContactListAssuranceRecyclerAdapter(mContext,vehicleContactsList.get(position).getContactsDataBeen());
                    viewHolder.rvContactsList.setAdapter(contactListAssuranceRecyclerAdapter);
                    viewHolder.rvContactsList.setNestedScrollingEnabled(false);
                    viewHolder.rvContactsList.setFocusable(false);
                    viewHolder.rvContactsList.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.rvContactsList.setVisibility(View.GONE);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return vehicleContactsList.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Returning the position makes each row its own view type. A holder is then reused
            // only at the same position, and no nested list is shared between vehicles.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView vehicleName;
            RecyclerView rvContactsList;


            public ViewHolder(View view)
            {
                super(view);
                try
                {
                    vehicleName = (TextView) view.findViewById(R.id.vehicleName);
                    // Both outer adapters find the nested list under rvConcessionContactsList in
                    // vehicle_list_item.
                    rvContactsList = (RecyclerView) view.findViewById(R.id.rvConcessionContactsList);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirror of the assurance outer adapter, over assisanceListContacts; its rows bind nested
     * contacts with ContactListAssisanceRecyclerAdapter.
     */
    private class VehicleAssistanceRecyclerAdapter extends RecyclerView.Adapter<VehicleAssistanceRecyclerAdapter.ViewHolder>
    {
        Context mContext;
        ArrayList<VehicleContact> vehicleContactsList = new ArrayList<VehicleContact>();

        public VehicleAssistanceRecyclerAdapter(Context context, ArrayList<VehicleContact> vehicleContactsList)
        {
            this.mContext = context;
            this.vehicleContactsList = vehicleContactsList;
        }

        @Override
        public VehicleAssistanceRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_list_item, parent, false);
            return new VehicleAssistanceRecyclerAdapter.ViewHolder(itemView)
            {
            };
        }

        @Override
        public void onBindViewHolder(VehicleAssistanceRecyclerAdapter.ViewHolder viewHolder, final int position)
        {
            try
            {
                viewHolder.vehicleName.setText(vehicleContactsList.get(position).getVehicule());

                if(vehicleContactsList.get(position).getContactsDataBeen()!=null && vehicleContactsList.get(position).getContactsDataBeen().size()>0)
                {
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
                    mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    viewHolder.rvContactsList.setLayoutManager(mLayoutManager);
                    viewHolder.rvContactsList.setHasFixedSize(true);
                    ContactListAssisanceRecyclerAdapter contactListAssisanceRecyclerAdapter = new ContactListAssisanceRecyclerAdapter(mContext,vehicleContactsList.get(position).getContactsDataBeen());
                    viewHolder.rvContactsList.setAdapter(contactListAssisanceRecyclerAdapter);
                    viewHolder.rvContactsList.setNestedScrollingEnabled(false);
                    viewHolder.rvContactsList.setFocusable(false);
                    viewHolder.rvContactsList.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.rvContactsList.setVisibility(View.GONE);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return vehicleContactsList.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Per-position view type, as in the assurance adapter.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView vehicleName;
            RecyclerView rvContactsList;


            public ViewHolder(View view)
            {
                super(view);
                try
                {
                    vehicleName = (TextView) view.findViewById(R.id.vehicleName);
                    rvContactsList = (RecyclerView) view.findViewById(R.id.rvConcessionContactsList);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds one contact card per ContactsDataBean: the name, libelle as the first address line,
     * and the phone number. The card has buttons for a call-back request, map navigation and
     * dialing.
     */
    private class ContactListAssuranceRecyclerAdapter extends RecyclerView.Adapter<ContactListAssuranceRecyclerAdapter.ViewHolder>
    {

        Context mContext;
        ArrayList<ContactsDataBean> assuranceContacts = new ArrayList<ContactsDataBean>();

        public ContactListAssuranceRecyclerAdapter(Context context, ArrayList<ContactsDataBean> assuranceContacts)
        {
            this.mContext = context;
            this.assuranceContacts = assuranceContacts;
        }

        @Override
        public ContactListAssuranceRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
            return new ContactListAssuranceRecyclerAdapter.ViewHolder(itemView) {
            };
        }


        @Override
        public void onBindViewHolder(final ContactListAssuranceRecyclerAdapter.ViewHolder viewHolder, final int position) {
            try {
                viewHolder.detail_name.setText(assuranceContacts.get(position).getNom());
                viewHolder.detail_address_1.setText(assuranceContacts.get(position).getLibelle());
                // The second address line and the number label are hidden on every card; only the
                // number value stays.
                viewHolder.detail_address_2.setVisibility(View.GONE);
                viewHolder.detail_contacter_number.setVisibility(View.GONE);
                viewHolder.detail_contacter_number_value.setText(assuranceContacts.get(position).getTelephone());

                // Tapping the address opens navigation in the Google Maps app to the literal
                // address string below, the same for every contact. If that app is absent,
                // startActivity throws and the exception is only printed.
                viewHolder.llAddressLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String address = "1 rue Exemple,00000 Villeexemple";
                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + address);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                viewHolder.btn_recalled.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The call-back request needs an id, so a null id makes the tap do
                        // nothing. The name is passed along only for the confirmation toast.
                        if (assuranceContacts.get(position).getId() != null) {
                            postRappeler postRappelerInfo = new postRappeler();
                            postRappelerInfo.execute(assuranceContacts.get(position).getId(), assuranceContacts.get(position).getNom());
                        }
                    }
                });

                // The dial card shows only for numbers longer than 4 characters: "12345" shows it,
                // "1234" hides it. INVISIBLE keeps the card's space, so the layout does not shift.
                if (assuranceContacts.get(position).getTelephone() != null && assuranceContacts.get(position).getTelephone().length() > 4) {
                    viewHolder.detail_contacter_number_value.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_phone_circle_blue), null, null, null);
                    viewHolder.rl_btn_send_msg.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.rl_btn_send_msg.setVisibility(View.INVISIBLE);
                }

                // ACTION_DIAL opens the dialer with the number filled in and needs no call
                // permission; the user still places the call.
                viewHolder.btn_send_msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (assuranceContacts.get(position).getTelephone().length() > 0 && assuranceContacts.get(position).getTelephone() != null) {
                                String phone = assuranceContacts.get(position).getTelephone();
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return assuranceContacts.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Per-position view type, as in the outer adapters, so each position keeps its own
            // holder and the listeners that captured it.
            return position;
        }

        /**
         * Looks up the views of contact_list_item. A view missing from the layout leaves its field
         * null, and binding then throws inside onBindViewHolder's try.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView detail_time;
            public TextView detail_name, detail_address_1, detail_address_2;
            public TextView detail_contacter_number, detail_contacter_number_value;
            public TextView btn_recalled, btn_send_msg;
            LinearLayout detail_linear, llAddressLyt;
            public RelativeLayout card_linear;
            public TextView detail_horaires;
            public CardView mon_assurance;
            public CardView rl_btn_send_msg;

            public ViewHolder(View view) {
                super(view);

                try {
                    detail_linear = (LinearLayout) view.findViewById(R.id.detail_linear);
                    llAddressLyt = (LinearLayout) view.findViewById(R.id.llAddressLyt);
                    detail_name = (TextView) view.findViewById(R.id.detail_name);
                    detail_address_1 = (TextView) view.findViewById(R.id.detail_address_1);
                    detail_address_2 = (TextView) view.findViewById(R.id.detail_address_2);
                    detail_contacter_number_value = (TextView) view.findViewById(R.id.detail_contacter_number_value);
                    btn_recalled = (TextView) view.findViewById(R.id.btn_recalled);
                    btn_send_msg = (TextView) view.findViewById(R.id.btn_send_msg);
                    detail_contacter_number = (TextView) view.findViewById(R.id.detail_contacter_number);
                    mon_assurance = (CardView) view.findViewById(R.id.mon_assurance);
                    rl_btn_send_msg = (CardView) view.findViewById(R.id.rl_btn_send_msg);
                    card_linear = (RelativeLayout) view.findViewById(R.id.card_linear);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same card binding as the assurance contact adapter, over one vehicle's assistance contacts.
     */
    private class ContactListAssisanceRecyclerAdapter extends RecyclerView.Adapter<ContactListAssisanceRecyclerAdapter.ViewHolder>
    {

        Context mContext;
        ArrayList<ContactsDataBean> assistanceContacts = new ArrayList<ContactsDataBean>();

        public ContactListAssisanceRecyclerAdapter(Context context, ArrayList<ContactsDataBean> assistanceContacts)
        {
            this.mContext = context;
            this.assistanceContacts = assistanceContacts;

        }

        @Override
        public ContactListAssisanceRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
            return new ContactListAssisanceRecyclerAdapter.ViewHolder(itemView)
            {
            };
        }


        @Override
        public void onBindViewHolder(final ContactListAssisanceRecyclerAdapter.ViewHolder viewHolder, final int position)
        {
            try
            {
                viewHolder.detail_name.setText(assistanceContacts.get(position).getNom());
                viewHolder.detail_address_1.setText(assistanceContacts.get(position).getLibelle());
                viewHolder.detail_address_2.setVisibility(View.GONE);
                viewHolder.detail_contacter_number.setVisibility(View.GONE);
                viewHolder.detail_contacter_number_value.setText(assistanceContacts.get(position).getTelephone());

                viewHolder.llAddressLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Fixed navigation target, identical to the one on the assurance card.
                            String address = "1 rue Exemple,00000 Villeexemple";
                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + address);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                viewHolder.btn_recalled.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here an empty id is skipped as well as a null one before the call-back
                        // request is sent.
                        if (assistanceContacts.get(position).getId() != null && assistanceContacts.get(position).getId().length()>0){
                            postRappeler postRappelerInfo = new postRappeler();
                            postRappelerInfo.execute(assistanceContacts.get(position).getId(), assistanceContacts.get(position).getNom());
                        }
                    }
                });

                // Same threshold as the assurance card: more than 4 characters shows the dial
                // card.
                if (assistanceContacts.get(position).getTelephone() != null && assistanceContacts.get(position).getTelephone().length() > 4)
                {
                    viewHolder.detail_contacter_number_value.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_phone_circle_blue), null, null, null);
                    viewHolder.rl_btn_send_msg.setVisibility(View.VISIBLE);
                } else
                {
                    viewHolder.rl_btn_send_msg.setVisibility(View.INVISIBLE);
                }

                viewHolder.btn_send_msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (assistanceContacts.get(position).getTelephone().length() > 0 && assistanceContacts.get(position).getTelephone() != null) {
                                String phone = assistanceContacts.get(position).getTelephone();
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return assistanceContacts.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView detail_time;
            public TextView detail_name, detail_address_1, detail_address_2;
            public TextView detail_contacter_number, detail_contacter_number_value;
            public TextView btn_recalled, btn_send_msg;
            LinearLayout detail_linear, llAddressLyt;
            public RelativeLayout card_linear;
            public TextView detail_horaires;
            public CardView mon_assurance;
            public CardView rl_btn_send_msg;

            public ViewHolder(View view) {
                super(view);

                try {
                    detail_linear = (LinearLayout) view.findViewById(R.id.detail_linear);
                    llAddressLyt = (LinearLayout) view.findViewById(R.id.llAddressLyt);
                    detail_name = (TextView) view.findViewById(R.id.detail_name);
                    detail_address_1 = (TextView) view.findViewById(R.id.detail_address_1);
                    detail_address_2 = (TextView) view.findViewById(R.id.detail_address_2);
                    detail_contacter_number_value = (TextView) view.findViewById(R.id.detail_contacter_number_value);
                    btn_recalled = (TextView) view.findViewById(R.id.btn_recalled);
                    btn_send_msg = (TextView) view.findViewById(R.id.btn_send_msg);
                    detail_contacter_number = (TextView) view.findViewById(R.id.detail_contacter_number);
                    mon_assurance = (CardView) view.findViewById(R.id.mon_assurance);
                    rl_btn_send_msg = (CardView) view.findViewById(R.id.rl_btn_send_msg);
                    card_linear = (RelativeLayout) view.findViewById(R.id.card_linear);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * First step of the load chain. It shows the shared progress dialog, fetches the per-vehicle
     * assurance groups off the UI thread, and hands over to setContactDataAssurance. The dialog is
     * left open for GetAssisanceList to dismiss.
     */
    private class GetAssuranceList extends AsyncTask<Void, Integer, Boolean>
    {
        boolean isSuccess=false;
        ArrayList<VehicleContact> vehicleContactsList = new ArrayList<VehicleContact>();
        @Override
        protected void onPreExecute() {
            // The four-argument show gives an indeterminate, non-cancelable dialog, stored in the
            // shared progress field.
            progress = ProgressDialog.show(ContactActivity.this, "", getString(R.string.global_loading), true);
            // Below Lollipop the spinner is tinted windows_blue by hand. A throwaway ProgressBar
            // supplies the drawable, and mutate keeps the tint from reaching other users of that
            // drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ProgressBar p = new ProgressBar(mActivity);
                Drawable draw = p.getIndeterminateDrawable().mutate();
                draw.setColorFilter(ContextCompat.getColor(mActivity, R.color.windows_blue), PorterDuff.Mode.SRC_IN);
                progress.setIndeterminateDrawable(draw);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs on the background thread and writes only this task's own field; the shared list
            // is changed in onPostExecute.
            vehicleContactsList = InternetConnection.checkInternet(ContactActivity.this)
                    ? DataContext.getAssuranceList() : null;

            // isSuccess is true on every path, so onPostExecute always clears and refills the
            // list.
            isSuccess=true;
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
            // The list is refilled here, on the UI thread its adapter reads it from. No connection
            // or a null response leaves it empty, and the screen shows tvNoAssurance.
            assuranceListContacts.clear();
            if(vehicleContactsList!=null)
            {
                assuranceListContacts.addAll(vehicleContactsList);
            }
            setContactDataAssurance();
        }
    }

    /**
     * Sends a call-back request for one contact: params[0] is the contact id and params[1] its
     * name. It shows its own progress dialog and dismisses it through the shared field.
     */
    private class postRappeler extends AsyncTask<String, Integer, Boolean>
    {

        String contact_name = "";

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(mActivity, "", getString(R.string.global_loading), true);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The name is kept only for the toast; the service receives params[0] alone.
            contact_name = params[1];

            return InternetConnection.checkInternet(ContactActivity.this)
                    ? Boolean.valueOf(DataContext.postRappelerInfo(params[0], "")) : null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // Dismissed for every result, so the dialog closes even when the request fails.
            if (progress != null)
                progress.dismiss();

            // success is null when there is no connection
            if (Boolean.TRUE.equals(success))
            {
                // Failure or no connection shows no message; only the dialog closes.
                Toast.makeText(mContext, contact_name + " " + getString(R.string.label_reminds_asap), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Second step of the load chain, started from setContactDataAssurance. It fetches the
     * per-vehicle assistance groups only when DataContext has a current vehicle. It then dismisses
     * the dialog GetAssuranceList opened and shows the assistance section.
     */
    private class GetAssisanceList extends AsyncTask<Void, Integer, Boolean>
    {
        boolean isSuccess=false;
        ArrayList<VehicleContact> vehicleContactsList = new ArrayList<VehicleContact>();
        @Override
        protected void onPreExecute() {
            // Shows no dialog of its own, because the one from GetAssuranceList is still up.
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Without a current vehicle nothing is fetched, and isSuccess stays false, so
            // onPostExecute leaves the list as it is.
            if (DataContext.getCurrentVehicle() != null)
            {
                // With a current vehicle but no connection, the response is null while success is
                // true, so the list is cleared and tvNoAssistance is shown.
                vehicleContactsList = InternetConnection.checkInternet(ContactActivity.this)
                        ? DataContext.getAssistanceList() : null;
                isSuccess=true;
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
            // Refilled here, on the UI thread its adapter reads it from.
            if (success)
            {
                assisanceListContacts.clear();
                if(vehicleContactsList!=null)
                {
                    assisanceListContacts.addAll(vehicleContactsList);
                }
            }
            // Runs whether or not anything was fetched, so the chain's dialog is closed here.
            if(progress!=null)
                progress.dismiss();
            // With no current vehicle the list keeps its contents; on a first load it is empty,
            // which shows tvNoAssistance.
            setContactDataAssisance();
        }
    }

}
