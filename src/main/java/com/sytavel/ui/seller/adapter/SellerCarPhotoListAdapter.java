/*
 * Shows local photo files as 200 by 200 centre-cropped thumbnails that Picasso loads from file
 * URIs, or an add icon on a grey background when the list is empty. Tapping any image reports to
 * the host through AdapterCallback, which passes no position. The row count comes from the count
 * field, not from the size of the list.
 */
package com.sytavel.ui.seller.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sytavel.R;
import com.sytavel.models.LocalImage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class SellerCarPhotoListAdapter extends RecyclerView.Adapter<SellerCarPhotoListAdapter.ViewHolder> {

    ArrayList<LocalImage> Image = new ArrayList<LocalImage>();
    Context mContext;
    /**
     * Row count returned by getItemCount: 1 after the three-argument constructor, 2 after the
     * one-argument constructor, which increments it; it does not follow the size of Image.
     */
    int count = 1;

    private AdapterCallback mAdapterCallback;

    public SellerCarPhotoListAdapter(Context mContext, ArrayList<LocalImage> Image, AdapterCallback mAdapterCallback) {
        this.mContext = mContext;
        this.Image = Image;
        this.mAdapterCallback = mAdapterCallback;
    }

    /**
     * Takes no context or callback, so mContext and mAdapterCallback stay null here, and the null
     * check in the click listener then ignores taps.
     */
    public SellerCarPhotoListAdapter(ArrayList<LocalImage> Image) {
        this.Image = Image;
        this.count++;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout item_photos_linear;
        public View parentview;
        public ImageView item_photos_imageview;


        public ViewHolder(View view) {
            super(view);

            item_photos_linear = (LinearLayout) view.findViewById(R.id.item_photos_linear);

            item_photos_imageview = (ImageView) view.findViewById(R.id.item_photos_imageview);


        }


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.seller_car_item_photos, parent, false);

        return new ViewHolder(row) {


        };


    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are never shared between positions.
        return position;
    }


    public void onBindViewHolder(final ViewHolder holder, final int position) {

        try {

            // Tapping any image, whether a photo or the add icon, calls back the host through
            // AdapterCallback, when one was given.
            holder.item_photos_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAdapterCallback != null) {
                        mAdapterCallback.onMethodCallback();
                    }
                }
            });
            // With a non-empty list, each row loads the file at its own index, so position 0 loads
            // Image.get(0); with an empty list the row instead shows the add icon.
            if ( Image.size() > 0 ) {
                Uri u = Uri.fromFile(new File(Image.get(position).getImagePath()));
                Picasso.with(mContext)
                        .load(u)
                        .resize(200, 200)
                        .centerCrop()
                        .into(holder.item_photos_imageview);
            }
            else
            {
                holder.item_photos_imageview.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icn_add_orange));
                // The background is cleared first on API 16 and later, where View.setBackground
                // exists, then replaced with the grey colour.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.item_photos_linear.setBackground(null);
                }
                holder.item_photos_linear.setBackgroundColor(ContextCompat.getColor(mContext, R.color.brownish_grey_10));
            }

        } catch (Exception e) {
            // Any exception while binding is printed, and the row keeps whatever was set before
            // it.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return count;
    }

    /**
     * Implement this method and use the callback to
     * notify any fragment.
     */
    public static interface AdapterCallback {
        void onMethodCallback();
    }

}
