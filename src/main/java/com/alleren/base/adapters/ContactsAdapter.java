package com.alleren.base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alleren.base.R;
import com.alleren.base.models.client.Contact;

import java.util.ArrayList;

/**
 * Contacts matching the dialpad input, for the contact spinner of a new conversation. The list is
 * the caller's own: it refills it and calls notifyDataSetChanged. The item id is the position.
 */
public class ContactsAdapter extends BaseAdapter {
    private final ArrayList<Contact> _contacts;
    private final LayoutInflater _layoutInflater;

    public ContactsAdapter(Context context, ArrayList<Contact> contacts) {
        _contacts = contacts;
        _layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return _contacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return _contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : _layoutInflater.inflate(R.layout.list_view_conversation_contact, parent, false);
        Contact contact = getItem(position);
        ((TextView) v.findViewById(R.id.conversationContact_tvName)).setText(
                contact.getName() != null ? contact.getName() : contact.getNumber());
        ((TextView) v.findViewById(R.id.conversationContact_tvNumber)).setText(contact.getNumber());
        return v;
    }
}
