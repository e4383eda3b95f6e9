/*
 * Supplies an adapter view with up to five image cells, one per vehicle from the static
 * DataContext. Each cell shows the vehicle's latest photo, decoded from Base64 and loaded by
 * Glide, or a placeholder drawable. Either constructor leaves the same state: an inflater, and the
 * context used for Glide and for drawables.
 */
package com.sytavel.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sytavel.R;
import com.sytavel.models.Vehicle;
import com.sytavel.webservice.DataContext;
import com.bumptech.glide.Glide;

public class ImageAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater inflater = null;

    public ImageAdapter(Context context) {
        mContext = context;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Takes the context from the inflater, so both fields come from the same source.
     */
    public ImageAdapter(LayoutInflater aInflater) {
        this.inflater = aInflater;
        mContext = aInflater.getContext();
    }

    @Override
    public int getCount() {
        // Same cap as the pager adapter, the smaller of the vehicle count and 5: 2 vehicles give 2
        // cells, and 9 give 5.
        return DataContext.getVehicleCount() < 5 ? DataContext.getVehicleCount() : 5;
    }

    @Override
    public Object getItem(int position) {
        // The item is just its position, so callers look up the vehicle in DataContext themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // shows the latest photo of the vehicle at this position
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        if (convertView == null) {

            // The root of item_gallery is cast to ImageView further down, so that layout's root
            // element must be an ImageView.
            convertView = this.inflater.inflate(R.layout.item_gallery, parent, false);
        }

        Vehicle vehicule = DataContext.getVehicle(position);
        // When the vehicle has no photo list or an empty one, the placeholder image is shown.
        if (vehicule.getVehiclesPhotos() != null && vehicule.getVehiclesPhotos().size() > 0) {
            if (vehicule.getVehiclesPhotos().get(vehicule.getVehiclesPhotos().size() - 1).getVehiculePhoto() != null && vehicule.getVehiclesPhotos().get(vehicule.getVehiclesPhotos().size() - 1).getVehiculePhoto().length() > 0) {
                // The last photo's string is decoded to raw bytes with Base64.DEFAULT, and Glide
                // then decodes those bytes as a bitmap and loads it into the cell asynchronously.
                Glide.with(mContext).load(Base64.decode(vehicule.getVehiclesPhotos().get(vehicule.getVehiclesPhotos().size() - 1).getVehiculePhoto(), Base64.DEFAULT))
                        .asBitmap()
                        .into((ImageView) convertView
                        );
            } else {
                ((ImageView) convertView).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.image));
            }
        } else {
            ((ImageView) convertView).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.image));
        }
        return convertView;
    }
}
