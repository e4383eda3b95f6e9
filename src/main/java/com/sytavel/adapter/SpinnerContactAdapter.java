/*
 * Supplies a Spinner with contacts and shows each contact's name in blue, using the platform's
 * stock spinner item layouts. getView builds the closed spinner's view with less vertical padding.
 * getDropDownView builds the dropdown rows with the same padding on all sides.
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
import com.sytavel.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class SpinnerContactAdapter extends BaseAdapter {

    LayoutInflater inflater;
    List<Contact> arrayList = new ArrayList<>();

    public SpinnerContactAdapter(Activity activity, List<Contact> aContactList) {
        // The inflater comes from the activity, so inflated views use the activity's theme.
        this.inflater = activity.getLayoutInflater();
        this.arrayList = aContactList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = this.arrayList.get(position);

        // A new view is inflated on every call and convertView is not reused. text1 is the id of
        // the TextView in both stock layouts.
        View view = this.inflater.inflate(android.R.layout.simple_spinner_item, null, true);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(contact.name);
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.windows_blue));
        // Padding is the small spacing on the left and right and the tiny spacing on the top and
        // bottom.
        textView.setPadding((int) textView.getContext().getResources().getDimension(R.dimen.spacing_small),
                (int) textView.getContext().getResources().getDimension(R.dimen.spacing_tiny),
                (int) textView.getContext().getResources().getDimension(R.dimen.spacing_small),
                (int) textView.getContext().getResources().getDimension(R.dimen.spacing_tiny));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Contact contact = this.arrayList.get(position);

        View view = this.inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null, true);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(contact.name);
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.windows_blue));
        // Dropdown rows use the small spacing on all four sides, so each entry is taller than the
        // closed view.
        textView.setPadding((int) textView.getContext().getResources().getDimension(R.dimen.spacing_small),
                (int) textView.getContext().getResources().getDimension(R.dimen.spacing_small),
                (int) textView.getContext().getResources().getDimension(R.dimen.spacing_small),
                (int) textView.getContext().getResources().getDimension(R.dimen.spacing_small));
        return view;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, matching getItem, which looks up the same index.
        return position;
    }
}
