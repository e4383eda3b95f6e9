/*
 * Shows the seller's vehicles as tappable tiles, each with the vehicle's last photo and an overlay
 * marking the tile whose position equals DataContext's current vehicle index. Binding reads that
 * shared index. A tap on an unmarked tile writes the tapped position into it, calls both listeners
 * so they can read the new current vehicle, then rebinds every row so the overlay moves to the new
 * tile.
 */
package com.sytavel.ui.seller.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sytavel.R;
import com.sytavel.models.Vehicle;
import com.sytavel.ui.seller.OnSelectCarListener;
import com.sytavel.ui.seller.fragments.SellerCarInfoFragment2;
import com.sytavel.webservice.DataContext;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class SellerCarListAdapter extends RecyclerView.Adapter<SellerCarListAdapter.ViewHolder> {

    /**
     * Rows map one-to-one to this list by position; the constructor replaces the empty default
     * with the caller's list, so getItemCount follows that list.
     */
    ArrayList<Vehicle> vehicleArray = new ArrayList<Vehicle>();
    Context mContext;
    private OnSelectCarListener onSelectCarListener;
    /**
     * Holds the SellerCarInfoFragment2 passed to the constructor, which therefore implements
     * OnSelectCarListener; it is notified right after onSelectCarListener on each selection.
     */
    private OnSelectCarListener instance;

    public SellerCarListAdapter(Context mContext, ArrayList<Vehicle> mVehiclesList, OnSelectCarListener listener, SellerCarInfoFragment2 instance) {
        this.mContext = mContext;
        this.vehicleArray = mVehiclesList;
        this.onSelectCarListener = listener;
        this.instance = instance;

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgSellerCarInfoCarsList, imgSellerCarInfoCarsListOverLay;
        public RelativeLayout rlSellerCarInfoCarsListLyt;

        public ViewHolder(View itemView) {
            super(itemView);

            imgSellerCarInfoCarsList = (ImageView) itemView.findViewById(R.id.imgSellerCarInfoCarsList);
            imgSellerCarInfoCarsListOverLay = (ImageView) itemView.findViewById(R.id.imgSellerCarInfoCarsListOverLay);
            rlSellerCarInfoCarsListLyt = (RelativeLayout) itemView.findViewById(R.id.rlSellerCarInfoCarsListLyt);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.seller_car_list_item, parent, false);

        return new ViewHolder(row) {


        };

    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is only reused for
        // the same position and the final position captured by the click listener stays valid.
        return position;
    }


    public void onBindViewHolder(final ViewHolder holder, final int position) {

        try {

            // The overlay marks the selected vehicle; the else branch hides it on every other row,
            // which is how the previous selection loses its mark after notifyDataSetChanged.
            if (DataContext.getCurrentVehicleIndex() == position) {
                if (holder.imgSellerCarInfoCarsListOverLay.getVisibility() == View.INVISIBLE) {
                    holder.imgSellerCarInfoCarsListOverLay.setVisibility(View.VISIBLE);
                }
            } else {
                holder.imgSellerCarInfoCarsListOverLay.setVisibility(View.INVISIBLE);
            }

            // Only the last entry of the photo list is shown; its text is Base64, decoded to bytes
            // before Glide turns it into a bitmap. A null list, an empty list or an empty last
            // photo falls back to the placeholder drawable.
            if(vehicleArray.get(position).getVehiclesPhotos() != null && vehicleArray.get(position).getVehiclesPhotos().size() > 0) {
                holder.imgSellerCarInfoCarsList.setVisibility(View.VISIBLE);
                if (vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size()-1).getVehiculePhoto() != null && vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size()-1).getVehiculePhoto().length()>0) {
                    Glide.with(mContext)
                            .load(Base64.decode(vehicleArray.get(position).getVehiclesPhotos().get(vehicleArray.get(position).getVehiclesPhotos().size()-1).getVehiculePhoto(), Base64.DEFAULT))
                            .asBitmap()
                            .into(holder.imgSellerCarInfoCarsList);
                } else {
                    holder.imgSellerCarInfoCarsList.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.image));
                }

            }
            else {
                holder.imgSellerCarInfoCarsList.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.image));
            }
            holder.rlSellerCarInfoCarsListLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the already selected tile does nothing, because its overlay is
                    // visible.
                    if (holder.imgSellerCarInfoCarsListOverLay.getVisibility() == View.INVISIBLE) {
                        // The index is stored before the listeners run, since they read the
                        // current vehicle from DataContext; tapping position 2 makes both
                        // listeners see vehicle 2.
                        DataContext.setCurrentVehicleIndex(position);
                        onSelectCarListener.onItemSelected(position);
                        instance.onItemSelected(position);
                        if (DataContext.getCurrentVehicleIndex() == position) {
                            holder.imgSellerCarInfoCarsListOverLay.setVisibility(View.VISIBLE);
                        }
                        // Rebinding all rows hides the overlay on the tile that was selected
                        // before.
                        notifyDataSetChanged();
                    }

                }
            });

        } catch (Exception e) {
            // Any exception while binding is printed, and the row keeps whatever was set before
            // it.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return vehicleArray.size();
    }

}
