/*
 * Feeds a ViewPager with up to five gallery pages, one per vehicle read from the static
 * DataContext. Each page shows the vehicle's most recent photo or a placeholder. instantiateItem
 * builds and attaches a page and returns it as the page key, and destroyItem detaches that same
 * key, so the two must agree on the object returned.
 */
package com.sytavel.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytavel.R;
import com.sytavel.models.Vehicle;
import com.sytavel.utils.ImageBase64;
import com.sytavel.webservice.DataContext;

public class CustomPagerAdapter extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;

    public CustomPagerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Caps the page count at five: with 3 vehicles it returns 3, and with 8 it returns 5.
        return DataContext.getVehicleCount() < 5 ? DataContext.getVehicleCount() : 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((ImageView) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.item_gallery, container, false);

        ImageView imageView = itemView.findViewById(R.id.imageItem);

        Vehicle vehicle = DataContext.getVehicle(position);
        // A null vehicle, a null photo list or an empty photo list all fall through to the
        // placeholder drawable.
        if (vehicle != null && vehicle.getVehiclesPhotos() != null && vehicle.getVehiclesPhotos().size() > 0) {

            // The last element of the photo list is the one shown, and its Base64 string must be
            // non-null and non-empty to be decoded.
            if (vehicle.getVehiclesPhotos().get(vehicle.getVehiclesPhotos().size() - 1).getVehiculePhoto() != null && vehicle.getVehiclesPhotos().get(vehicle.getVehiclesPhotos().size() - 1).getVehiculePhoto().length() > 0) {
                // Decoding goes through ImageBase64 and is given the photo id and the image view's
                // context along with the string.
                imageView.setImageBitmap(ImageBase64.decodeBase64(vehicle.getVehiclesPhotos().get(vehicle.getVehiclesPhotos().size() - 1).getVehiculePhoto(), vehicle.getVehiclesPhotos().get(vehicle.getVehiclesPhotos().size() - 1).getId(), imageView.getContext()));
            }
            else {
                imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.image));
            }
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.image));
        }
        // The page has to be added to the container here, because the pager does not attach it
        // itself.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }
}
