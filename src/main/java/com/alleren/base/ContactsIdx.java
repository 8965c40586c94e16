package com.alleren.base;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.client.Contact;
import com.alleren.base.providers.DataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One index of the app's address book and the phone's contacts, one entry per number, app contacts
 * first. A change to either source marks the index stale; the next lookup rebuilds it.
 */
public class ContactsIdx {
    private static final String TAG = ContactsIdx.class.getName();
    private static ContactsIdx _instance;

    private final Context _context;
    private volatile List<Contact> _contacts = new ArrayList<Contact>();
    private volatile boolean _stale = true;

    public static synchronized ContactsIdx getInstance(Context context) {
        // One application per process: the check matters only where several run in turn (tests).
        if (_instance == null || _instance._context != context.getApplicationContext()) {
            _instance = new ContactsIdx(context.getApplicationContext());
        }
        return _instance;
    }

    private ContactsIdx(Context context) {
        _context = context;
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                _stale = true;
            }
        };
        context.getContentResolver().registerContentObserver(AllerenApp.getContactsUrl(), true, observer);
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    public synchronized void indexContacts() {
        _stale = false;
        List<Contact> contacts = new ArrayList<Contact>();
        // App contacts without a photo show the app's icon, named by its resource id.
        String appIcon = "android.resource://" + _context.getPackageName() + "/" + R.drawable.app_contact_icon;

        Cursor cursor = null;
        try {
            cursor = DataProvider.Contacts.findAll(_context);
            while (cursor != null && cursor.moveToNext()) {
                AddressBookContact c = DataProvider.parseContact(cursor);
                String photo = c.getLocalPhoto() != null ? c.getLocalPhoto() : c.getPhoto() != null ? c.getPhoto() : appIcon;
                if (c.getNumbers() == null) continue;
                for (String number : JSON.parseArray(c.getNumbers(), String.class)) {
                    contacts.add(new Contact().setId(c.getId()).setName(c.getName()).setNumber(number).setPhoto(photo));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not index the app's address book", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        cursor = null;
        try {
            cursor = _context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(2) == null) continue;
                contacts.add(new Contact().setId(cursor.getString(0)).setName(cursor.getString(1))
                        .setNumber(cursor.getString(2)).setPhoto(cursor.getString(3)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not index the phone's contacts", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        _contacts = contacts;
        Log.d(TAG, "Indexed " + contacts.size() + " contact numbers");
    }

    private List<Contact> contacts() {
        if (_stale) indexContacts();
        return _contacts;
    }

    /**
     * The first contact whose number matches (the same number, written in any format). With no
     * match, a contact with no id whose name and number are the number itself.
     */
    public Contact findContact(String number) {
        if (number != null) {
            for (Contact c : contacts()) {
                if (PhoneNumberUtils.compare(number, c.getNumber())) return c;
            }
        }
        return new Contact().setName(number).setNumber(number);
    }

    /**
     * Replaces the content of out with the contacts whose name contains the query, ignoring case, or
     * whose number contains the query's digits. An empty query leaves out empty.
     */
    public void findContacts(String query, ArrayList<Contact> out) {
        out.clear();
        if (query == null || query.length() == 0) return;
        String lower = query.toLowerCase(Locale.getDefault());
        String digits = query.replaceAll("[^0-9]", "");
        for (Contact c : contacts()) {
            if ((c.getName() != null && c.getName().toLowerCase(Locale.getDefault()).contains(lower))
                    || (digits.length() > 0 && c.getNumber().replaceAll("[^0-9]", "").contains(digits))) {
                out.add(c);
            }
        }
    }
}
