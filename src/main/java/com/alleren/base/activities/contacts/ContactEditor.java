/*
 * Edits or creates an address-book contact. bindData fills the fields from the extras, and save
 * reads them back, stores the contact locally and starts its upload. When the editor was opened
 * modally it returns the contact as its result and closes; otherwise it moves on to the contact's
 * details.
 */
package com.alleren.base.activities.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alleren.base.AllerenApp;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;
import com.alleren.base.services.DataService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

/**
 * Edits the address-book contact in XTRAS_CONTACT, or makes a new one (prefilled with
 * XTRAS_OTHER_NUMBER when given). A new contact gets a local id, which is not 24 characters
 * long, so the address-book sync posts it to the server as one the server lacks.
 */
public class ContactEditor extends BaseActivity {

    private AddressBookContact _contact;
    private PhoneNumber _phoneNumber;
    private boolean _isModal;

    private EditText _etName;
    private EditText _etNumbers;
    private Button _btnSave;

    private void bindControls() {
        _etName = (EditText) findViewById(R.id.contactEditor_etName);
        _etNumbers = (EditText) findViewById(R.id.contactEditor_etNumbers);
        _btnSave = (Button) findViewById(R.id.contactEditor_btnSave);
    }

    private void bindData() {
        Intent intent = getIntent();
        _contact = (AddressBookContact) intent.getSerializableExtra("XTRAS_CONTACT");
        _phoneNumber = (PhoneNumber) intent.getSerializableExtra("XTRAS_NUMBER");
        // save reads this to decide whether the screen just closes or opens the details.
        _isModal = intent.getBooleanExtra("XTRAS_MODAL", false);

        if (_contact != null) {
            _etName.setText(_contact.getName());
            if (_contact.getNumbers() != null) {
                StringBuilder text = new StringBuilder();
                for (String n : JSON.parseArray(_contact.getNumbers(), String.class)) {
                    // One number per line; the separator goes only between numbers, so the text
                    // has no trailing newline.
                    text.append(text.length() > 0 ? "\n" : "").append(n);
                }
                _etNumbers.setText(text);
            }
        } else if (intent.getStringExtra("XTRAS_OTHER_NUMBER") != null) {
            _etNumbers.setText(intent.getStringExtra("XTRAS_OTHER_NUMBER"));
        }
    }

    private void bindListeners() {
        _btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.showNavDrawer = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_editor);
        bindControls();
        bindData();
        bindListeners();
    }

    private void save() {
        String name = _etName.getText().toString().trim();
        List<String> numbers = new ArrayList<String>();
        // Newlines, commas and semicolons all separate numbers, and blank pieces are dropped: "a,
        // b\n\nc" gives [a, b, c].
        for (String n : _etNumbers.getText().toString().split("[\\n,;]")) {
            if (n.trim().length() > 0) {
                numbers.add(n.trim());
            }
        }
        // A blank name or no number at all saves nothing.
        if (name.length() == 0 || numbers.isEmpty()) {
            Toast.makeText(this, R.string.contactEditor_empty, Toast.LENGTH_LONG).show();
            return;
        }

        // An existing contact is the intent's object, edited in place, and its id is kept.
        AddressBookContact contact = _contact != null ? _contact : new AddressBookContact();
        // A random UUID string is 36 characters long, so a new contact never matches the
        // 24-character test below.
        if (contact.getId() == null) {
            contact.setId(UUID.randomUUID().toString());
            // Only new contacts are tied to the signed-in account; an edited one keeps its
            // account.
            contact.setAcc(AllerenApp.getAccount().getId());
        }
        contact.setName(name);
        // Stored as a JSON array string, the same form bindData parses.
        contact.setNumbers(JSON.toJSONString(numbers));

        // Saved locally before either upload starts, so the sync finds it.
        DataProvider.Contacts.save(this, contact);
        // saveToServer blocks: a contact the server holds is sent on a thread of its own; a new
        // one is pushed by the address-book sync, which posts the contacts the server lacks.
        final AddressBookContact saved = contact;
        if (contact.getId().length() == 24) {
            new Thread() {
                public void run() {
                    // Uses the application context, as the thread may outlive this screen.
                    saved.saveToServer(getApplicationContext());
                }
            }.start();
        } else {
            new DataService.SynchronizeAddressBookThread(getApplicationContext()).start();
        }

        // Carries the saved contact back to a caller that started this screen for a result.
        setResult(RESULT_OK, new Intent().putExtra("XTRAS_CONTACT", contact));
        if (_isModal) {
            finish();
        } else {
            GoTo.AddressBookContactDetails(contact, _phoneNumber);
        }
    }
}
