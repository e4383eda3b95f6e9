/*
 * Binds a list of Contact objects to list rows, and each row shows an icon chosen by the contact's
 * type code plus the contact's caption. The adapter keeps the list it is given, not a copy, so
 * later changes to that list show up on the next getCount or getView.
 */
package com.sytavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.models.Contact;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {

    private Context context = null;
    private LayoutInflater inflater = null;

    private List<Contact> contactList = null;

    public ContactListAdapter(Context context, List<Contact> contactList) {
        this.context = context;
        // The inflater is fetched once from the context and then reused for every row.
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contactList = contactList;
    }

    @Override
    public int getCount() {
        return this.contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id follows the position and not the contact if
        // the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and a new row is inflated only when convertView is null.
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.item_contact, null, false);

        Contact contact = this.contactList.get(position);

        ImageView imageView = convertView.findViewById(R.id.imageViewIcon);
        // Type codes "1" through "4" share one icon, and a type that matches no case sets no
        // background.
        switch (contact.type) {
            case "B":
                imageView.setBackgroundResource(R.drawable.tel2_callback);
                break;
            case "5":
                imageView.setBackgroundResource(R.drawable.web);
                break;
            case "C":
                imageView.setBackgroundResource(R.drawable.tel2_call);
                break;
            case "1":
            case "2":
            case "3":
            case "4":
                imageView.setBackgroundResource(R.drawable.tel2);
                break;
        }

        ((TextView) convertView.findViewById(R.id.contactName)).setText(contact.caption);

        return convertView;
    }

    /**
     * Same lookup as getItem but typed as Contact, so callers need no cast.
     */
    public Contact getContact(int position) {
        return this.contactList.get(position);
    }
}
