package com.alleren.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.client.Contact;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.History;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;
import com.alleren.base.providers.SecurityProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.*;

/** Models through the local store and the server replies, the PIN cipher and the contacts index. */
public class ModelsTest extends AppTestBase {

    @Test
    public void historyAndNumberRoundTripThroughDataProvider() {
        Account acc = signIn();
        History h = new History();
        h.setId("e1");
        h.setAcc(acc.getId());
        h.setType(History.Type.VoiceMail);
        h.setDirection(History.Direction.Incoming);
        h.setNumber("+1 (415) 555-0100");
        h.setOtherNumber("+44 7700 900123");
        h.setText("hi");
        h.setLength(12);
        h.setUrl("http://127.0.0.1:8089/api/files/v.mp3");
        h.setDuration(30);
        h.setIsRead(false);
        h.setForwarded(true);
        h.setStatus(true);
        h.setTwilioStatus("completed");
        h.setTimestamp(1765200000000L);
        DataProvider.Events.insert(app, h, true);

        History back = DataProvider.Events.find(app, "e1");
        assertEquals(acc.getId(), back.getAccId());
        assertEquals(History.Type.VoiceMail, back.getType());
        assertEquals(History.Direction.Incoming, back.getDirection());
        assertEquals("+14155550100", back.getNumber());
        assertEquals("+447700900123", back.getOtherNumber());
        assertEquals("hi", back.getText());
        assertEquals(12, back.getLength());
        assertEquals(30, back.getDuration());
        assertEquals(h.getUrl(), back.getUrl());
        assertTrue(back.isUnread() && back.isForwarded() && back.getStatus());
        assertEquals("completed", back.getTwilioStatus());
        assertEquals(1765200000000L, back.getTimestamp());
        assertTrue(DataProvider.Events.hasUnread(app, "+14155550100"));

        PhoneNumber n = new PhoneNumber();
        n.setId("n1");
        n.setAcc(acc.getId());
        n.setNumber("+447700900123");
        n.setName("London");
        n.setCountry("GB");
        n.setStatus(true);
        n.setExpiresAt(1900000000000L);
        n.setBalance(3.5);
        DataProvider.Numbers.insert(app, n);
        PhoneNumber found = DataProvider.Numbers.find(app, "+44 (7700) 900-123");
        assertEquals("n1", found.getId());
        assertEquals("+447700900123", found.getNumber());
        assertEquals("London", found.getName());
        assertTrue(found.isActive());
        assertEquals(3.5, found.getBalance(), 0);
    }

    @Test
    public void singleItemResponseParsesSuccessAndError() {
        SingleItemResponse<Account> ok = JSON.parseObject(
                "{\"success\":true,\"message\":null,\"data\":{\"id\":\"a1\",\"username\":\"u\",\"balance\":2.5}}",
                new TypeReference<SingleItemResponse<Account>>() {});
        assertTrue(ok.isSuccess());
        assertFalse(ok.isError());
        assertEquals("a1", ok.getData().getId());
        assertEquals(2.5, ok.getData().getBalance(), 0);

        SingleItemResponse<History> err = JSON.parseObject("{\"success\":false,\"message\":\"Not enough credits\"}",
                new TypeReference<SingleItemResponse<History>>() {});
        assertTrue(err.isError());
        assertEquals("Not enough credits", err.getMessage());
        assertNull(err.getData());
    }

    @Test
    public void securityProviderIsDeterministicPerPin() throws Exception {
        String stored = SecurityProvider.encrypt("secure", "1234");
        assertEquals(stored, SecurityProvider.encrypt("secure", "1234"));
        assertNotEquals(stored, SecurityProvider.encrypt("secure", "1235"));
        assertFalse(stored.contains("1234"));
    }

    @Test
    public void contactsIdxFindsPhoneAndAppContacts() {
        Account acc = signIn();
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        AddressBookContact ab = new AddressBookContact();
        ab.setId("5f1a00000000000000000399");
        ab.setAcc(acc.getId());
        ab.setName("Dana App");
        ab.setNumbers("[\"+14155550188\"]");
        DataProvider.Contacts.insert(app, ab);

        ContactsIdx idx = ContactsIdx.getInstance(app);
        idx.indexContacts();
        Contact phone = idx.findContact("+14155550177");
        assertEquals("7", phone.getId());
        assertEquals("Carol Phone", phone.getName());
        assertEquals("content://com.android.contacts/contacts/7/photo", phone.getPhoto().toString());

        Contact mine = idx.findContact("+1 415 555 0188");
        assertEquals("Dana App", mine.getName());
        assertTrue(mine.getPhoto().toString().contains(String.valueOf(R.drawable.app_contact_icon)));

        Contact unknown = idx.findContact("+14155550999");
        assertNull(unknown.getId());
        assertEquals("+14155550999", unknown.getName());

        ArrayList<Contact> out = new ArrayList<Contact>();
        idx.findContacts("carol", out);
        assertEquals(1, out.size());
    }

    @Test
    public void addressBookContactSavesToServer() {
        Account acc = signIn();
        AddressBookContact c = new AddressBookContact();
        c.setId("5f1a00000000000000000301");
        c.setAcc(acc.getId());
        c.setName("Alice Renamed");
        c.setNumbers("[\"+14155550111\",\"+14155550112\"]");
        c.saveToServer(app);

        JSONObject stored = (JSONObject) server.data().getJSONArray("contacts").stream()
                .filter(o -> c.getId().equals(((JSONObject) o).getString("id"))).findFirst().get();
        assertEquals("Alice Renamed", stored.getString("name"));
        assertEquals(2, stored.getJSONArray("numbers").size());
    }

    /** The phone's contacts provider, holding one contact with one number. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                row.add(column.equals(Phone.CONTACT_ID) ? "7" : column.equals(Phone.DISPLAY_NAME) ? "Carol Phone"
                        : column.equals(Phone.NUMBER) ? "(415) 555-0177" : "content://com.android.contacts/contacts/7/photo");
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
