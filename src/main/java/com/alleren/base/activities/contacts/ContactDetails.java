/*
 * Shows one address-book contact from the intent extras. bindData fills the name, photo and number
 * list. bindListeners wires a tap on a number to its conversation and the edit button to the
 * editor, both carrying the same contact and number.
 */
package com.alleren.base.activities.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.PhoneNumber;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * One address-book contact (XTRAS_CONTACT): photo, name and numbers. A tapped number opens the
 * conversation with it from the number in XTRAS_NUMBER, when there is one.
 */
public class ContactDetails extends BaseActivity {

    private AddressBookContact _contact;
    private PhoneNumber _phoneNumber;
    private List<String> _numbers;

    private ImageView _ivPhoto;
    private TextView _tvName;
    private ListView _lvNumbers;
    private Button _btnEdit;

    private void bindControls() {
        _ivPhoto = (ImageView) findViewById(R.id.contactDetails_ivPhoto);
        _tvName = (TextView) findViewById(R.id.contactDetails_tvName);
        _lvNumbers = (ListView) findViewById(R.id.contactDetails_lvNumbers);
        _btnEdit = (Button) findViewById(R.id.contactDetails_btnEdit);
    }

    private void bindData() {
        // XTRAS_CONTACT must be present: the next lines read it without a null check.
        _contact = (AddressBookContact) getIntent().getSerializableExtra("XTRAS_CONTACT");
        // May be absent; then number taps do nothing, and the editor and the list are given null.
        _phoneNumber = (PhoneNumber) getIntent().getSerializableExtra("XTRAS_NUMBER");
        _tvName.setText(_contact.getName());
        // Only the local photo is shown; without one the layout's own image stays.
        if (_contact.getLocalPhoto() != null) {
            ImageLoader.getInstance().displayImage("file:///" + _contact.getLocalPhoto(), _ivPhoto);
        }
        // Numbers are kept as a JSON array string; when there are none the list is empty.
        _numbers = _contact.getNumbers() == null ? new ArrayList<String>() : JSON.parseArray(_contact.getNumbers(), String.class);
        // List positions equal indices into _numbers, which the tap handler relies on.
        _lvNumbers.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, _numbers));
    }

    private void bindListeners() {
        _lvNumbers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (_phoneNumber != null) {
                    GoTo.Contact(_phoneNumber, _numbers.get(position));
                }
            }
        });
        _btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoTo.AddressBookContactEditor(_contact, _phoneNumber);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        bindControls();
        bindData();
        bindListeners();
    }

    @Override
    public void onBackPressed() {
        // Back opens the address-book list for the same number rather than the previous screen.
        GoTo.AddressBookContactList(_phoneNumber);
    }
}
