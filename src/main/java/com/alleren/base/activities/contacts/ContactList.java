/*
 * Shows the locally stored address-book contacts and sends a tap either to that contact's details
 * or, in picker mode, back to the caller with one of the contact's numbers. onCreate must call
 * bindControls, bindData and bindListeners in that order. bindData needs the views, and the
 * listeners read the _adapter and _isPicker fields that bindData fills. The adapter holds the
 * cursor from DataProvider.Contacts.findAll, and onDestroy swaps that cursor out.
 */
package com.alleren.base.activities.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.adapters.ContactListAdapter;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;

/**
 * The app's address book. A tap opens the contact's details, or, in picker mode (XTRAS_ACTION
 * "picker"), hands the chosen phone number back in XTRAS_NUMBER as a String.
 */
public class ContactList extends BaseActivity {

    private ListView _lvContacts;
    private Button _btnAdd;
    private ContactListAdapter _adapter;
    /**
     * The number this screen was opened for, passed on unchanged to the details and editor
     * screens; it is null when no XTRAS_NUMBER extra was given.
     */
    private PhoneNumber _phoneNumber;
    private boolean _isPicker;

    private void bindControls() {
        _lvContacts = (ListView) findViewById(R.id.contactList_lvContacts);
        _btnAdd = (Button) findViewById(R.id.contactList_btnAdd);
    }

    private void bindData() {
        _phoneNumber = (PhoneNumber) getIntent().getSerializableExtra("XTRAS_NUMBER");
        // Only the exact value "picker" turns picker mode on; any other value, or no extra at all,
        // gives the normal address book. In picker mode the add button is hidden, so only existing
        // contacts can be chosen.
        _isPicker = "picker".equals(getIntent().getStringExtra("XTRAS_ACTION"));
        _btnAdd.setVisibility(_isPicker ? View.GONE : View.VISIBLE);

        _adapter = new ContactListAdapter(this, DataProvider.Contacts.findAll(this));
        _lvContacts.setAdapter(_adapter);
    }

    private void bindListeners() {
        _lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AddressBookContact contact = _adapter.get(position);
                // A row with no contact behind it is ignored.
                if (contact == null) {
                    return;
                }
                if (_isPicker) {
                    pickNumber(contact);
                } else {
                    GoTo.AddressBookContactDetails(contact, _phoneNumber);
                }
            }
        });

        _btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor with no contact, passing only the number this screen was opened
                // for.
                GoTo.AddressBookContactEditor(null, _phoneNumber);
            }
        });
    }

    /**
     * A contact with one number returns it at once; with several, the user chooses one.
     */
    private void pickNumber(AddressBookContact contact) {
        // The numbers field holds a JSON array of strings: ["111"] is returned at once, while
        // ["111","222"] opens a choice dialog. A null field or an empty array returns without
        // setting any result, and the screen stays open.
        final List<String> numbers = contact.getNumbers() == null ? null : JSON.parseArray(contact.getNumbers(), String.class);
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        if (numbers.size() == 1) {
            returnNumber(numbers.get(0));
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.contactList_pickNumber)
                    .setItems(numbers.toArray(new CharSequence[numbers.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            returnNumber(numbers.get(which));
                        }
                    }).show();
        }
    }

    private void returnNumber(String number) {
        // The result is a plain String under XTRAS_NUMBER, even though this screen receives
        // XTRAS_NUMBER as a PhoneNumber; finish() follows at once so the result is delivered.
        setResult(RESULT_OK, new Intent().putExtra("XTRAS_NUMBER", number));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        bindControls();
        bindData();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Swaps the adapter's cursor for null before the activity goes; bindData has run in
        // onCreate, so _adapter is set here.
        _adapter.changeCursor(null);
        super.onDestroy();
    }
}
