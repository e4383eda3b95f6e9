package com.sytavel.ui.messages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.adapter.MessageListAdapter;
import com.sytavel.models.Message;
import com.sytavel.models.Vehicle;
import com.sytavel.ui.BaseActivity;
import com.sytavel.ui.contact.ContactActivity;
import com.sytavel.ui.dealer.DealerActivity;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.utils.InternetConnection;
import com.sytavel.webservice.DataContext;

import java.util.List;

/**
 * Lists the current vehicle's messages, read and unread, newest first. Once they are shown, the
 * vehicle's messages are marked read on the server.
 */
public class MessagesActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener
{

    Toolbar toolbar;
    ListView lvMessages;
    TextView tvNoMessage;
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messages);

        lvMessages = findViewById(R.id.lvMessages);
        tvNoMessage = findViewById(R.id.tvNoMessage);

        initToolbar();
        initUi();

        GetMessagesTask getMessagesTask = new GetMessagesTask();
        getMessagesTask.execute();
    }

    private void initToolbar()
    {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initUi()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().findItem(R.id.nav_message).setChecked(true);
    }

    @Override
    public void onBackPressed()
    {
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

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.nav_home)
        {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else if (id == R.id.nav_concessionnaire)
        {
            startActivity(new Intent(this, DealerActivity.class));
            finish();
        }
        else if (id == R.id.nav_contact)
        {
            startActivity(new Intent(this, ContactActivity.class));
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private class GetMessagesTask extends AsyncTask<Void, Integer, List<Message>>
    {
        Vehicle vehicle;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress = ProgressDialog.show(MessagesActivity.this, "", getString(R.string.global_loading), true);
            vehicle = DataContext.getCurrentVehicle();
        }

        @Override
        protected List<Message> doInBackground(Void... params)
        {
            // Offline, the messages kept from the last refresh are shown.
            if (InternetConnection.checkInternet(MessagesActivity.this))
            {
                DataContext.refreshMessages(true);
                DataContext.refreshMessages(false);
            }
            return DataContext.getMessages(vehicle);
        }

        @Override
        protected void onPostExecute(List<Message> messages)
        {
            super.onPostExecute(messages);
            if (progress != null)
                progress.dismiss();

            lvMessages.setAdapter(new MessageListAdapter(MessagesActivity.this, messages));
            lvMessages.setEmptyView(tvNoMessage);

            if (vehicle != null && DataContext.getUnreadMessagesVehicleIds().containsKey(vehicle.id))
            {
                SetMessagesReadTask setMessagesReadTask = new SetMessagesReadTask();
                setMessagesReadTask.execute(vehicle);
            }
        }
    }

    private class SetMessagesReadTask extends AsyncTask<Vehicle, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Vehicle... vehicles)
        {
            if (!InternetConnection.checkInternet(MessagesActivity.this))
                return false;

            DataContext.setMessagesRead(vehicles[0]);
            // Reloads both lists so the unread count and the launcher badge drop at once.
            DataContext.refreshMessages(true);
            DataContext.refreshMessages(false);
            return true;
        }
    }
}
