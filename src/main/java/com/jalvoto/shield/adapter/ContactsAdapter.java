package com.jalvoto.shield.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvoto.shield.R;
import com.jalvoto.shield.model.Contact;

import java.util.List;

/**
 * List adapter for contacts; each row shows the name and two buttons that hand the contact's email
 * or phone number to other apps.
 */
public class ContactsAdapter extends ArrayAdapter<Contact> {

    private final Context context;
    private final List<Contact> values;

    public ContactsAdapter(Context context, List<Contact> values) {
        super(context, R.layout.row_layout_contact, values);
        this.context = context;
        this.values = values;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled: a view is inflated only when the list offers none to reuse, and every
        // field is rebound below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_layout_contact, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.contact_name);
        // The contact is captured final so each click listener acts on the row's contact at bind
        // time, not on whatever the recycled view shows later.
        final Contact c = values.get(position);
        textView.setText(c.getName());

        ImageButton email = convertView.findViewById(R.id.contact_email_button);
        // Non-focusable buttons let the row itself still receive list item clicks.
        email.setFocusable(false);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SENDTO with a mailto URI limits the chooser to email apps; the address is the
                // only part filled in.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", c.getEmail(), null));
                getContext().startActivity(Intent.createChooser(emailIntent, "Send email"));
            }
        });

        ImageButton phone = convertView.findViewById(R.id.contact_phone_button);
        phone.setFocusable(false);
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number; the user still places the
                // call.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", c.getPhoneNumber(), null));
                getContext().startActivity(Intent.createChooser(phoneIntent, "Call"));
            }
        });

        return convertView;
    }
}
