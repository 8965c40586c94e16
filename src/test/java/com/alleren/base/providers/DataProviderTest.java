/*
 * Robolectric tests of DataProvider's static stores for numbers, events, accounts, contacts,
 * blocked numbers and interviews, each called with the app context. Every test except the upgrade
 * test signs in first, and the stores are filled from the test server's seed data or from
 * hand-built models tied to the signed-in account. The last test builds a version 8 database by
 * hand and opens it through DataProvider.SQLiteHelper, checking that the upgrade produces every
 * current table and column and that a newer-versioned file is reset.
 */
package com.alleren.base.providers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSONObject;
import com.alleren.base.AppTestBase;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.BlockedNumber;
import com.alleren.base.models.server.History;
import com.alleren.base.models.server.Interview;
import com.alleren.base.models.server.PhoneNumber;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The store's rules the app rests on: numbers, events, contacts, blocked numbers, interviews, upgrade. */
public class DataProviderTest extends AppTestBase {

    @Test
    public void numbersAreTheAccountsFoundInAnyFormatAndDeletedTwoWays() {
        signIn();
        PhoneNumber work = server.data().getJSONArray("phones").getJSONObject(0).toJavaObject(PhoneNumber.class);
        DataProvider.Numbers.insert(app, work);
        PhoneNumber other = server.data().getJSONArray("phones").getJSONObject(1).toJavaObject(PhoneNumber.class);
        // The second number is moved to another account. A count of 1 shows that count and find
        // only see numbers of the signed-in account.
        other.setAcc("someone else");
        DataProvider.Numbers.insert(app, other);
        assertEquals(1, DataProvider.Numbers.count(app));
        // find matches a number written with spaces, brackets and a dash against the stored
        // number.
        assertEquals(work.getId(), DataProvider.Numbers.find(app, "+1 (415) 555-0100").getId());

        // delete keeps the row and sets its status to false. Only reallyDelete removes it, after
        // which find returns null.
        DataProvider.Numbers.delete(app, work);
        assertFalse(DataProvider.Numbers.find(app, work.getNumber()).getStatus());
        DataProvider.Numbers.reallyDelete(app, work);
        assertNull(DataProvider.Numbers.find(app, work.getNumber()));
    }

    @Test
    public void eventsLatestUnreadAndMarkRead() {
        signIn();
        for (Object o : server.data().getJSONArray("events")) {
            DataProvider.Events.insert(app, ((JSONObject) o).toJavaObject(History.class), false);
        }
        // All five seeded events are stored.
        assertEquals(5, DataProvider.Events.count(app));
        // every field the screens show comes back as the server sent it
        JSONObject seed = server.data().getJSONArray("events").getJSONObject(3);
        History voicemail = DataProvider.Events.find(app, seed.getString("id"));
        assertEquals(History.Type.VoiceMail, voicemail.getType());
        assertEquals(History.Direction.Incoming, voicemail.getDirection());
        assertEquals(seed.getString("otherNumber"), voicemail.getOtherNumber());
        assertEquals(seed.getString("url"), voicemail.getUrl());
        assertEquals(12, voicemail.getLength());
        assertEquals(seed.getLongValue("timestamp"), voicemail.getTimestamp());
        assertTrue(voicemail.isUnread());
        assertEquals("5f1a00000000000000000205", DataProvider.Events.findLatest(app).getId());
        // With one number, hasUnread checks every conversation of that own number. With a second
        // number, it checks only the conversation with that other party, and the one with
        // +14155550111 has nothing unread.
        assertTrue(DataProvider.Events.hasUnread(app, "+14155550100"));
        assertTrue(DataProvider.Events.hasUnread(app, "+14155550100", "+14155550122"));
        assertFalse(DataProvider.Events.hasUnread(app, "+14155550100", "+14155550111"));

        // Marking this one conversation read clears the number as a whole, so it held that
        // number's only unread events.
        DataProvider.Events.markRead(app, "+14155550100", "+14155550122");
        assertFalse(DataProvider.Events.hasUnread(app, "+14155550100"));

        History text = DataProvider.Events.find(app, "5f1a00000000000000000202");
        text.setText("edited");
        DataProvider.Events.update(app, text, true);
        assertEquals("edited", DataProvider.Events.find(app, text.getId()).getText());
        // This delete removes the row entirely, whereas deleteAllByOtherNumber below leaves rows
        // in place with status false.
        DataProvider.Events.delete(app, text, true);
        assertNull(DataProvider.Events.find(app, text.getId()));

        // a conversation is deleted by its other number, however that is written
        voicemail.setOtherNumber("+1 (415) 555-0122");
        // The other number is rewritten with formatting, yet it still matches the stored
        // conversation.
        DataProvider.Events.deleteAllByOtherNumber(app, voicemail);
        assertFalse(DataProvider.Events.find(app, voicemail.getId()).getStatus());
    }

    @Test
    public void aSignedInAccountIsSavedBesideAnotherStillSignedIn() {
        signIn();
        // A second account from the seed data is saved as signed in while the first is still
        // signed in, and "fresh" then finds it.
        Account fresh = server.data().getJSONArray("accounts").getJSONObject(1).toJavaObject(Account.class);
        fresh.setSignedIn(true);
        DataProvider.Accounts.save(app, fresh);
        assertEquals(fresh.getId(), DataProvider.Accounts.find(app, "fresh").getId());
    }

    @Test
    public void contactsFoundByIdNameAndNumber() {
        Account account = signIn();
        AddressBookContact bob = new AddressBookContact();
        bob.setId("local-bob");
        bob.setAcc(account.getId());
        bob.setName("Bob Example");
        // Numbers are stored as a JSON array string, and find matches a contact by either entry.
        bob.setNumbers("[\"+14155550122\",\"+14155550123\"]");
        DataProvider.Contacts.save(app, bob);
        assertEquals("Bob Example", DataProvider.Contacts.find(app, "+14155550123").getName());
        assertEquals("local-bob", DataProvider.Contacts.findByName(app, "Bob Example").getId());

        // the address-book merge moves a row to the server's id
        bob.setId("5f1a00000000000000000302");
        // update with the old id moves the row to the server's id. A later save with that id
        // changes the same row instead of adding one, so the count stays 1.
        DataProvider.Contacts.update(app, bob, "local-bob");
        assertNull(DataProvider.Contacts.findById(app, "local-bob"));
        bob.setName("Robert Example");
        DataProvider.Contacts.save(app, bob);
        assertEquals("Robert Example", DataProvider.Contacts.findById(app, bob.getId()).getName());
        assertEquals(1, DataProvider.Contacts.count(app));
        DataProvider.Contacts.delete(app, bob);
        assertEquals(0, DataProvider.Contacts.count(app));
    }

    @Test
    public void blockedNumbersFoundUpdatedAndDeleted() {
        Account account = signIn();
        BlockedNumber blocked = new BlockedNumber();
        blocked.setId("b1");
        blocked.setAcc(account.getId());
        blocked.setNumber("+14155550199");
        blocked.setCreatedAt(1L);
        DataProvider.BlockedNumbers.insert(app, blocked);
        blocked.setCreatedAt(2L);
        // update and delete report success as true. The stored createdAt changes from 1 to 2.
        assertTrue(DataProvider.BlockedNumbers.update(app, blocked));
        assertEquals(2L, DataProvider.BlockedNumbers.find(app, "+14155550199").getCreatedAt());
        assertTrue(DataProvider.BlockedNumbers.delete(app, blocked));
        assertEquals(0, DataProvider.BlockedNumbers.count(app));
    }

    @Test
    public void interviewsKeepTheirBookingAndListOnlyActiveOnes() {
        Account account = signIn();
        Interview booked = new Interview();
        booked.setId("i1");
        booked.setAcc(account.getId());
        booked.setInterview("chef");
        booked.setBooked(true);
        booked.setBookedAt(1765000000000L);
        booked.setStatus(true);
        DataProvider.Interviews.save(app, booked);
        Interview ended = new Interview();
        ended.setId("i2");
        ended.setAcc(account.getId());
        ended.setStatus(false);
        DataProvider.Interviews.save(app, ended);

        // Only the interview with status true is counted.
        assertEquals(1, DataProvider.Interviews.count(app));
        // findSubscription finds the booked interview by its interview name, "chef", and its
        // booked flag and bookedAt come back unchanged.
        Interview stored = DataProvider.Interviews.findSubscription(app, "chef");
        assertTrue(stored.isBooked());
        assertEquals(1765000000000L, stored.getBookedAt());
        assertTrue(DataProvider.Interviews.delete(app, stored));
        assertNull(DataProvider.Interviews.find(app, "i1"));
    }

    @Test
    public void upgradeFromVersion8GivesEveryTableItsColumns() {
        // This helper creates only the three tables at their version 8 columns. Its empty
        // onUpgrade is never reached, because the database is new.
        SQLiteOpenHelper v8 = new SQLiteOpenHelper(app, "upgrade", null, 8) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE accounts (id TEXT PRIMARY KEY, username TEXT, password TEXT, balance DECIMAL, timestamp INTEGER, signed_in BOOLEAN)");
                db.execSQL("CREATE TABLE numbers (id TEXT PRIMARY KEY, accountId TEXT, status INTEGER, type INTEGER, name TEXT, country TEXT, "
                        + "expiresAt INTEGER, number INTEGER, rings BOOLEAN, notifications BOOLEAN, onDemand BOOLEAN, balance DECIMAL, "
                        + "priceVoice DECIMAL, priceText DECIMAL, timestamp INTEGER)");
                db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, accountId TEXT, type INTEGER, direction INTEGER, number INTEGER, "
                        + "otherNumber INTEGER, length INTEGER, duration INTEGER, url TEXT, text TEXT, costs DECIMAL, unread BOOLEAN, "
                        + "status BOOLEAN, timestamp INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening writes the file at version 8, and closing both the database and the helper frees
        // it for DataProvider's helper.
        v8.getWritableDatabase().close();
        v8.close();

        // Opening at version 17 upgrades from 8. Each query uses a table's full current projection
        // and would throw on a missing table or column, including the three tables that did not
        // exist at version 8.
        SQLiteDatabase db = new DataProvider.SQLiteHelper(app, "upgrade", null, 17).getWritableDatabase();
        String[][] tables = {{DataProvider.ACCOUNT_TABLE}, {DataProvider.NUMBER_TABLE}, {DataProvider.EVENT_TABLE},
                {DataProvider.CONTACTS_TABLE}, {DataProvider.BLOCKED_TABLE}, {DataProvider.INTERVIEWS_TABLE}};
        String[][] projections = {DataProvider.PROJECTION_ACCOUNT, DataProvider.PROJECTION_NUMBER, DataProvider.PROJECTION_EVENT,
                DataProvider.PROJECTION_CONTACTS, DataProvider.PROJECTION_BLOCKED_NUMBER, DataProvider.PROJECTION_INTERVIEW};
        for (int i = 0; i < tables.length; i++) {
            assertNotNull(db.query(tables[i][0], projections[i], null, null, null, null, null));
        }
        assertEquals(17, db.getVersion());

        // a newer version's database is made anew
        db.setVersion(18);
        db.close();
        db = new DataProvider.SQLiteHelper(app, "upgrade", null, 17).getWritableDatabase();
        assertEquals(17, db.getVersion());
        db.close();
    }
}
