/*
 * Shows the user's dealer and a nested list of that dealer's contacts for each vehicle. onCreate
 * binds the views, sets up the drawer and starts GetConcessionList, which shows a progress dialog,
 * fetches dealers when online, and on the UI thread either fills the header from the first dealer
 * or shows the no-dealer message. setDealerData builds a two-level list:
 * VehicleContactRecyclerAdapter gives one row per vehicle, and each row holds a
 * ContactListRecyclerAdapter. A contact row can start postRappeler to request a call back or open
 * the dialler, and both tasks share the progress field.
 */
package com.sytavel.ui.dealer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.models.ContactDealer;
import com.sytavel.models.ContactsDataBean;
import com.sytavel.models.VehicleContact;
import com.sytavel.ui.DrawerActivity;
import com.sytavel.ui.WebViewActivity;
import com.sytavel.utils.InternetConnection;
import com.sytavel.webservice.DataContext;

import java.util.ArrayList;

/**
 * Shows the user's dealer and, for each vehicle, the dealer's contacts, which can be asked to
 * call back or dialled.
 */
public class DealerActivity extends DrawerActivity
{

    LinearLayout llDealer;
    TextView tvDealerName, tvDealerAddress, tvDealerTown, tvDealerPhone, tvDealerReview, tvNoDealer;
    RecyclerView rvVehicleContacts;
    /**
     * Holds whichever dialog was shown last; each task dismisses whatever this field points to
     * when it finishes.
     */
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dealer);

        llDealer = findViewById(R.id.llDealer);
        tvDealerName = findViewById(R.id.tvDealerName);
        tvDealerAddress = findViewById(R.id.tvDealerAddress);
        tvDealerTown = findViewById(R.id.tvDealerTown);
        tvDealerPhone = findViewById(R.id.tvDealerPhone);
        tvDealerReview = findViewById(R.id.tvDealerReview);
        tvNoDealer = findViewById(R.id.tvNoDealer);
        rvVehicleContacts = findViewById(R.id.rvVehicleContacts);

        // Called after setContentView, because initDrawer looks up the toolbar and drawer views.
        initDrawer(R.id.nav_concessionnaire);

        GetConcessionList getConcessionList = new GetConcessionList();
        getConcessionList.execute();
    }

    private void setDealerData(final ContactDealer dealer)
    {
        tvDealerName.setText(dealer.getLibelle());
        tvDealerAddress.setText(dealer.getAdresse());
        // Built as postal code, a space, then town; a null part prints as "null".
        tvDealerTown.setText(dealer.getCodePostal() + " " + dealer.getVille());
        tvDealerPhone.setText(dealer.getTelephone());

        // The review entry appears only for a non-null, non-empty link and opens it in
        // WebViewActivity.
        if (dealer.getLienAvis() != null && dealer.getLienAvis().length() > 0)
        {
            tvDealerReview.setVisibility(View.VISIBLE);
            tvDealerReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DealerActivity.this, WebViewActivity.class);
                    intent.putExtra("URL", dealer.getLienAvis());
                    intent.putExtra("mTitleTextView", getString(R.string.label_dealer_review));
                    startActivity(intent);
                }
            });
        }
        else
        {
            tvDealerReview.setVisibility(View.GONE);
        }
        // The header stays hidden until a dealer arrives; GetConcessionList shows tvNoDealer
        // instead when none comes back.
        llDealer.setVisibility(View.VISIBLE);

        // When the list is null, no adapter is set and the RecyclerView shows no rows.
        if (dealer.getVehicleContacts() != null)
        {
            rvVehicleContacts.setLayoutManager(new LinearLayoutManager(this));
            rvVehicleContacts.setAdapter(new VehicleContactRecyclerAdapter(this, dealer.getVehicleContacts()));
            // Turns off nested scrolling, so this list does not scroll separately from the view
            // that contains it.
            rvVehicleContacts.setNestedScrollingEnabled(false);
        }
    }

    /**
     * A list whose rows are inflated from one layout.
     */
    private abstract static class ListRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
    {
        /**
         * Subclasses pass the row layout through the constructor and build holders in
         * newViewHolder; the base inflates rows and counts items, and leaves binding to each
         * subclass.
         */
        Context mContext;
        ArrayList<T> items;
        int layoutId;

        ListRecyclerAdapter(Context context, ArrayList<T> items, int layoutId)
        {
            this.mContext = context;
            this.items = items;
            this.layoutId = layoutId;
        }

        abstract VH newViewHolder(View itemView);

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because RecyclerView attaches rows itself, while passing the
            // parent keeps the row's layout params.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return newViewHolder(itemView);
        }

        @Override
        public int getItemCount()
        {
            // items must not be null; both callers check for null before creating an adapter.
            return items.size();
        }
    }

    private class VehicleContactRecyclerAdapter extends ListRecyclerAdapter<VehicleContact, VehicleContactRecyclerAdapter.ViewHolder>
    {
        public VehicleContactRecyclerAdapter(Context context, ArrayList<VehicleContact> vehicleContactsList)
        {
            super(context, vehicleContactsList, R.layout.vehicle_list_item);
        }

        @Override
        ViewHolder newViewHolder(View itemView)
        {
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            VehicleContact vehicleContact = items.get(position);
            viewHolder.vehicleName.setText(vehicleContact.getVehicule());

            // Each bind creates a new layout manager and adapter, so a recycled row never keeps
            // the contacts of the vehicle it showed before.
            if (vehicleContact.getContactsDataBeen() != null && vehicleContact.getContactsDataBeen().size() > 0)
            {
                viewHolder.rvContactsList.setLayoutManager(new LinearLayoutManager(mContext));
                viewHolder.rvContactsList.setAdapter(new ContactListRecyclerAdapter(mContext, vehicleContact.getContactsDataBeen()));
                viewHolder.rvContactsList.setNestedScrollingEnabled(false);
                viewHolder.rvContactsList.setVisibility(View.VISIBLE);
            }
            else
            {
                // A null or empty contact list hides the nested list and leaves only the vehicle
                // name.
                viewHolder.rvContactsList.setVisibility(View.GONE);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView vehicleName;
            RecyclerView rvContactsList;

            public ViewHolder(View view)
            {
                super(view);
                vehicleName = view.findViewById(R.id.vehicleName);
                rvContactsList = view.findViewById(R.id.rvConcessionContactsList);
            }
        }
    }

    private class ContactListRecyclerAdapter extends ListRecyclerAdapter<ContactsDataBean, ContactListRecyclerAdapter.ViewHolder>
    {
        public ContactListRecyclerAdapter(Context context, ArrayList<ContactsDataBean> contacts)
        {
            super(context, contacts, R.layout.contact_list_item);
        }

        @Override
        ViewHolder newViewHolder(View itemView)
        {
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            final ContactsDataBean contact = items.get(position);
            viewHolder.detail_name.setText(contact.getNom());
            viewHolder.detail_address_1.setText(contact.getNomType());
            // The second address line and the number label are hidden in every row; only the
            // number value shows.
            viewHolder.detail_address_2.setVisibility(View.GONE);
            viewHolder.detail_contacter_number.setVisibility(View.GONE);
            viewHolder.detail_contacter_number_value.setText(contact.getTelephone());

            viewHolder.btn_recalled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A contact with a null or empty id does nothing when tapped.
                    if (contact.getId() != null && contact.getId().length() > 0)
                    {
                        postRappeler postRappelerInfo = new postRappeler();
                        postRappelerInfo.execute(contact.getId(), contact.getNom());
                    }
                }
            });

            // As on the contacts screen, the call button shows only for a number longer than four
            // characters.
            if (contact.getTelephone() != null && contact.getTelephone().length() > 4)
            {
                // The phone icon and the call button appear only when the number has more than
                // four characters; for example, "0123456789" shows them and "112" does not.
                viewHolder.detail_contacter_number_value.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_phone_circle_blue), null, null, null);
                viewHolder.rl_btn_send_msg.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE keeps the button's space, so rows with and without a call button keep
                // the same layout.
                viewHolder.rl_btn_send_msg.setVisibility(View.INVISIBLE);
            }

            viewHolder.btn_send_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialler with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contact.getTelephone(), null));
                    startActivity(intent);
                }
            });
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView detail_name, detail_address_1, detail_address_2;
            TextView detail_contacter_number, detail_contacter_number_value;
            TextView btn_recalled, btn_send_msg;
            CardView rl_btn_send_msg;

            public ViewHolder(View view)
            {
                super(view);
                detail_name = view.findViewById(R.id.detail_name);
                detail_address_1 = view.findViewById(R.id.detail_address_1);
                detail_address_2 = view.findViewById(R.id.detail_address_2);
                detail_contacter_number = view.findViewById(R.id.detail_contacter_number);
                detail_contacter_number_value = view.findViewById(R.id.detail_contacter_number_value);
                btn_recalled = view.findViewById(R.id.btn_recalled);
                btn_send_msg = view.findViewById(R.id.btn_send_msg);
                rl_btn_send_msg = view.findViewById(R.id.rl_btn_send_msg);
            }
        }
    }

    private class GetConcessionList extends AsyncTask<Void, Integer, ArrayList<ContactDealer>>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Indeterminate with an empty title; ProgressDialog.show with these arguments is not
            // cancelable, so it stays until onPostExecute dismisses it.
            progress = ProgressDialog.show(DealerActivity.this, "", getString(R.string.global_loading), true);
        }

        @Override
        protected ArrayList<ContactDealer> doInBackground(Void... params)
        {
            // Without a connection, no request is made and null is returned, which onPostExecute
            // treats like an empty result.
            return InternetConnection.checkInternet(DealerActivity.this)
                    ? DataContext.getConcessionList() : null;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactDealer> dealers)
        {
            super.onPostExecute(dealers);
            if (progress != null)
                progress.dismiss();

            // No connection, an unreachable server or no dealer all give the same message.
            if (dealers != null && dealers.size() > 0)
            {
                // Only the first dealer is shown. If two come back, the second is ignored.
                setDealerData(dealers.get(0));
            }
            else
            {
                tvNoDealer.setVisibility(View.VISIBLE);
            }
        }
    }

    private class postRappeler extends AsyncTask<String, Integer, Boolean>
    {
        /**
         * Set on the background thread and read in onPostExecute for the toast text.
         */
        String contact_name = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress = ProgressDialog.show(DealerActivity.this, "", getString(R.string.global_loading), true);
        }

        /**
         * Expects the contact id then the contact name, the name being kept for the toast.
         */
        @Override
        protected Boolean doInBackground(String... params)
        {
            contact_name = params[1];
            // The && stops early, so with no connection no request is sent and the result is
            // false. The second argument is always an empty string.
            return InternetConnection.checkInternet(DealerActivity.this)
                    && DataContext.postRappelerInfo(params[0], "");
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
            if (progress != null)
                progress.dismiss();

            // On failure only the dialog is dismissed and no message is shown.
            if (success)
            {
                // The toast reads the contact's name followed by the label_reminds_asap string.
                Toast.makeText(DealerActivity.this, contact_name + " " + getString(R.string.label_reminds_asap), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
