/*
 * Fills the message list for the current vehicle, then triggers the read marking. GetMessagesTask
 * shows a blocking progress dialog, reloads both message lists when online, and builds the adapter
 * from DataContext.getMessages. Only when the vehicle appears in
 * DataContext.getUnreadMessagesVehicleIds does it start SetMessagesReadTask, which marks them read
 * and reloads the lists again.
 */
package com.sytavel.ui.messages;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.adapter.MessageListAdapter;
import com.sytavel.models.Message;
import com.sytavel.models.Vehicle;
import com.sytavel.ui.DrawerActivity;
import com.sytavel.utils.InternetConnection;
import com.sytavel.webservice.DataContext;

import java.util.List;

/**
 * Lists the current vehicle's messages, read and unread, newest first. Once they are shown, the
 * vehicle's messages are marked read on the server.
 */
public class MessagesActivity extends DrawerActivity
{

    ListView lvMessages;
    TextView tvNoMessage;
    /**
     * Shared with GetMessagesTask, which creates it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messages);

        lvMessages = findViewById(R.id.lvMessages);
        tvNoMessage = findViewById(R.id.tvNoMessage);

        initDrawer(R.id.nav_message);

        GetMessagesTask getMessagesTask = new GetMessagesTask();
        getMessagesTask.execute();
    }

    private class GetMessagesTask extends AsyncTask<Void, Integer, List<Message>>
    {
        Vehicle vehicle;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress = ProgressDialog.show(MessagesActivity.this, "", getString(R.string.global_loading), true);
            // Read on the UI thread before the background work, so the listing and the later read
            // marking both use this same vehicle.
            vehicle = DataContext.getCurrentVehicle();
        }

        @Override
        protected List<Message> doInBackground(Void... params)
        {
            // Offline, the messages kept from the last refresh are shown.
            if (InternetConnection.checkInternet(MessagesActivity.this))
            {
                // Both lists are reloaded, true then false, before getMessages reads them below.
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
            // tvNoMessage is shown in place of the list when the adapter is empty.
            lvMessages.setEmptyView(tvNoMessage);

            // A null vehicle, or one with no unread messages, skips the server call.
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
            // Offline, nothing is marked and the task returns false; no onPostExecute reads the
            // result.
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
