/*
 * Lists Version entries as radio rows, with the chosen label kept through PreferencesManager. The
 * constructor preselects the entry whose id equals the versionId of DataContext's current vehicle
 * and stores its label, or stores an empty label when none matches. While the stored label is
 * non-empty, the list collapses to one checked row showing it. A tap stores the tapped label, so
 * the rebind that follows shows only that row.
 */
package com.sytavel.ui.seller.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytavel.R;
import com.sytavel.models.Version;
import com.sytavel.utils.PreferencesManager;
import com.sytavel.webservice.DataContext;

import java.util.ArrayList;

public class SellerCarVersionListAdapter extends RecyclerView.Adapter<SellerCarVersionListAdapter.ViewHolder> {

    ArrayList<Version> mVersionList = new ArrayList<Version>();
    Context mContext;
    /**
     * Index of the checked row, or -1 when none; binding reads it only while the stored label is
     * empty.
     */
    public int mSelectedItem = -1;

    public SellerCarVersionListAdapter(Context mContext, ArrayList<Version> mVersionList) {
        this.mContext = mContext;
        this.mVersionList = mVersionList;
        try {
            // If several entries match, the last one wins. An exception during the scan is printed
            // and ends it, so the empty-label step below is skipped.
            for(int i=0; i<mVersionList.size(); i++) {
                if(mVersionList.get(i).getId().equals(DataContext.getCurrentVehicle().versionId)) {
                    mSelectedItem = i;
                    PreferencesManager.setSellerVersionLibelle(mVersionList.get(i).getLib(), mContext);
                }
            }
            if(mSelectedItem == -1) {
                PreferencesManager.setSellerVersionLibelle("", mContext);
            }
        }
        catch (Exception e)  {
            e.printStackTrace();
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public AppCompatRadioButton rdSellerCarVersionType;

        public ViewHolder(View itemView) {
            super(itemView);

            rdSellerCarVersionType = (AppCompatRadioButton) itemView.findViewById(R.id.rdSellerCarVersionType);


            // One listener serves both the row and its radio button, so a tap on either does the
            // same thing.
            View.OnClickListener clicklistener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        PreferencesManager.setSellerVersionLibelle(rdSellerCarVersionType.getText().toString(), mContext);
                        // getAdapterPosition gives the row's position at the moment of the click.
                        mSelectedItem = getAdapterPosition();
                        // After this the stored label is non-empty, so getItemCount drops to 1 and
                        // the only row shows the tapped label checked; tapping row 2 of 3 leaves
                        // one checked row with that label.
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

            itemView.setOnClickListener(clicklistener);
            rdSellerCarVersionType.setOnClickListener(clicklistener);

        }


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.car_seller_version_list_item, parent, false);

        return new ViewHolder(row) {


        };

    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }


    public void onBindViewHolder(final ViewHolder holder, final int position) {

        try {
            // A stored label overrides the list: the row shows that label checked, whatever its
            // position.
            if(!PreferencesManager.getSellerVersionLibelle(mContext).equals("")) {
                holder.rdSellerCarVersionType.setText(PreferencesManager.getSellerVersionLibelle(mContext));
                holder.rdSellerCarVersionType.setChecked(true);
            }
            else {
                holder.rdSellerCarVersionType.setText(mVersionList.get(position).getLib());
                holder.rdSellerCarVersionType.setChecked(position == mSelectedItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // One row when a label is stored, otherwise one row per version; an empty label with 3
        // versions gives 3 rows.
        return !PreferencesManager.getSellerVersionLibelle(mContext).equals("") ? 1 : mVersionList.size() ;
    }

}
