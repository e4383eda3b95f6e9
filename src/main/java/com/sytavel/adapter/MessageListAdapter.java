/*
 * Binds messages to rows showing the formatted date and a caption whose colour and leading dot
 * reflect the message status. Each row also shows the content and a link control that opens the
 * message's link in another app. setMessageList swaps the whole list and refreshes the bound
 * views.
 */
package com.sytavel.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.models.Message;
import com.sytavel.utils.DateHelper;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    private Context context = null;
    private LayoutInflater inflater = null;

    private List<Message> messageList = null;

    public MessageListAdapter(Context context, List<Message> messageList) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.messageList = messageList;
    }

    @Override
    public int getCount() {
        return this.messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = this.inflater.inflate(R.layout.item_message, parent, false);

        final Message message = this.messageList.get(position);
        ((TextView) convertView.findViewById(R.id.messageTitle)).setText(DateHelper.getDisplayDate(message.date));
        TextView caption = convertView.findViewById(R.id.messageCaption);
        // Status "3" gets blue text and no dot. Any other status, null included, gets orange text
        // with a dot drawn to the left of the caption.
        if ("3".equals(message.status)) {
            caption.setTextColor(ContextCompat.getColor(caption.getContext(), R.color.windows_blue));
            // Clearing the drawables matters because a recycled row may still carry the dot from
            // another message.
            caption.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            caption.setTextColor(ContextCompat.getColor(caption.getContext(), R.color.orange_two));
            caption.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(caption.getContext(), R.drawable.selected_dot), null, null, null);
            caption.setCompoundDrawablePadding((int) caption.getContext().getResources().getDimension(R.dimen.spacing_little));
        }
        caption.setText(message.caption);
        ((TextView) convertView.findViewById(R.id.messageContent)).setText(message.content);

        // INVISIBLE rather than GONE keeps the link control's space, so rows lay out the same way
        // with or without a link.
        if (message.link != null && !message.link.isEmpty())
            convertView.findViewById(R.id.messageLink).setVisibility(View.VISIBLE);
        else
            convertView.findViewById(R.id.messageLink).setVisibility(View.INVISIBLE);
        // The listener is replaced on every bind and captures this row's final message, so a
        // recycled view opens the current message's link and not an earlier one.
        convertView.findViewById(R.id.messageLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.link != null && !message.link.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.link));
                    // startActivity throws ActivityNotFoundException when no app can handle the
                    // URI. The catch turns any such failure into a long toast instead of a crash.
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context.getApplicationContext(), "Impossible d'ouvrir le lien.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Replaces the list reference and tells attached views to redraw.
     */
    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
        this.notifyDataSetChanged();
    }
}
