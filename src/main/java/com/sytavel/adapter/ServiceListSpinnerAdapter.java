/*
 * Lists services, each with a checkbox, for multi-selection inside a spinner, and tapping a row
 * toggles that service's selected flag. Each toggle notifies the hosting AddCarMaintenanceActivity
 * through updateValidatedItems and then redraws the rows. The flags in the shared service list are
 * therefore the selection state itself.
 */
package com.sytavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.models.Service;
import com.sytavel.ui.carMaintenance.AddCarMaintenanceActivity;

import java.util.ArrayList;
import java.util.List;

public class ServiceListSpinnerAdapter extends BaseAdapter {

    private Context context;
    private List<Service> serviceList = new ArrayList<>();
    private AddCarMaintenanceActivity addCarMaintenanceActivity;

    public ServiceListSpinnerAdapter(Context context, List<Service> serviceList) {
        this.context = context;
        this.serviceList = serviceList;
        // The cast requires the context to be an AddCarMaintenanceActivity, and any other context
        // makes the constructor throw ClassCastException.
        addCarMaintenanceActivity = (AddCarMaintenanceActivity)context;
    }

    @Override
    public int getCount() {
        return serviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so each bind gets
            // fresh views and a fresh listener.
            convertView = inflater.inflate(R.layout.validate_spinner_item, parent, false);

            // The holder lives only for this call, and nothing is stored on the view for reuse.
            final Holder viewHolder = new Holder();

            viewHolder.textView_name = (TextView) convertView.findViewById(R.id.textView_name);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

            viewHolder.textView_name.setText(serviceList.get(position).caption);
            viewHolder.checkBox.setVisibility(View.VISIBLE);

            // The checkbox is set from the selected flag on every bind.
            if (serviceList.get(position).selected ) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }

            // The click handler sits on the whole row, so tapping anywhere in it flips the flag
            // for that position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        if (serviceList.get(position).selected ) {
                            serviceList.get(position).setSelected(false);
                        } else {
                            serviceList.get(position).setSelected(true);
                        }
                        if (addCarMaintenanceActivity != null) {
                            // The activity is told after the flag has changed, so it reads the new
                            // selection.
                            addCarMaintenanceActivity.updateValidatedItems();
                        }
                        // Redraws so the checkbox shows the new flag.
                        notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class Holder {
        TextView textView_name;
        CheckBox checkBox;
    }

}
