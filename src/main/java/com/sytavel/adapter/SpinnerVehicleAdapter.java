/*
 * Supplies Vehicle entries to a spinner, showing each vehicle's caption in blue text. The closed
 * spinner gets a compact row with tiny vertical padding, and the open drop-down list gets rows
 * padded evenly on all sides. Each call inflates a fresh row from a platform layout, and item ids
 * are simply list positions.
 */
package com.sytavel.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.models.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class SpinnerVehicleAdapter extends BaseAdapter {
    /**
     * The constructor always replaces this default with the caller's list and stores that
     * reference without copying it, so later edits to the caller's list show up once the spinner
     * is notified of a data change.
     */
    List<Vehicle> arrayList = new ArrayList<>();
    LayoutInflater inflater;

    public SpinnerVehicleAdapter(Activity context, ArrayList<Vehicle> arrayList) {
        inflater = context.getLayoutInflater();
        this.arrayList = arrayList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Vehicle vehicle = arrayList.get(position);
        // The recycled view argument is ignored, so every call inflates a new row. With a null
        // root the attachToRoot flag has no effect and the inflated row itself is returned.
        View rowView = inflater.inflate(android.R.layout.simple_spinner_item, null, true);
        TextView txtView = (TextView) rowView.findViewById(android.R.id.text1);
        txtView.setText(vehicle.caption);
        txtView.setTextColor(ContextCompat.getColor(txtView.getContext(), R.color.windows_blue));
        // Padding is small left and right but tiny top and bottom, which keeps the closed spinner
        // row short.
        txtView.setPadding(
                (int) txtView.getContext().getResources().getDimension(R.dimen.spacing_small), (int) txtView.getContext().getResources().getDimension(R.dimen.spacing_tiny),
                (int) txtView.getContext().getResources().getDimension(R.dimen.spacing_small), (int) txtView.getContext().getResources().getDimension(R.dimen.spacing_tiny));
        return rowView;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        Vehicle vehicle = arrayList.get(position);
        View rowView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null, true);
        TextView txtView = (TextView) rowView.findViewById(android.R.id.text1);
        txtView.setText(vehicle.caption);
        txtView.setTextColor(ContextCompat.getColor(txtView.getContext(), R.color.windows_blue));
        // All four sides use the small spacing, so drop-down rows are taller than the closed row.
        txtView.setPadding(
                (int) txtView.getContext().getResources().getDimension(R.dimen.spacing_small), (int) txtView.getContext().getResources().getDimension(R.dimen.spacing_small),
                (int) txtView.getContext().getResources().getDimension(R.dimen.spacing_small), (int) txtView.getContext().getResources().getDimension(R.dimen.spacing_small));

        return rowView;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it identifies a vehicle only while the list order stays the
        // same.
        return i;
    }
}
