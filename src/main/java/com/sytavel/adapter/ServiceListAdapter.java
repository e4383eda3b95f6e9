/*
 * Shows services as rows with a caption and a check mark that is visible only when the service is
 * selected.
 */
package com.sytavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.models.Service;

import java.util.ArrayList;
import java.util.List;

public class ServiceListAdapter extends BaseAdapter {

    private Context context = null;
    private LayoutInflater inflater = null;

    /**
     * The empty default is replaced by the constructor argument, so the adapter shares the
     * caller's list and sees its changes.
     */
    private List<Service> serviceList = new ArrayList<>();

    public ServiceListAdapter(Context context, List<Service> serviceList) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.serviceList = serviceList;
    }

    @Override
    public int getCount() {
        return this.serviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.serviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.item_service, null, false);

        Service service = this.serviceList.get(position);
        ((TextView) convertView.findViewById(R.id.serviceCaption)).setText(service.caption);
        // INVISIBLE keeps the check mark's space, so captions line up whether or not a service is
        // selected.
        convertView.findViewById(R.id.serviceCheck).setVisibility(service.selected ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
