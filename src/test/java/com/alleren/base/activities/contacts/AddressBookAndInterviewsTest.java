/*
 * Robolectric tests for blocked numbers, the app's own address book, the contact editor, and the
 * interview screens with their earn-entries sharing. Each test signs in, then stores contacts,
 * blocked numbers or an interview directly through DataProvider instead of syncing, except where
 * the contact editor's save starts an address-book sync. Tests build screens from the intents the
 * previous step started, and tap list rows with views built fresh from the list's adapter.
 * PhoneContacts is a fake contacts provider, registered under ContactsContract.AUTHORITY by the
 * tests that need the phone's contacts.
 */
package com.alleren.base.activities.contacts;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.alleren.base.AppTestBase;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.activities.accounts.BlockedNumbers;
import com.alleren.base.activities.interviews.InterviewEarnEntries;
import com.alleren.base.activities.numbers.Settings.Settings;
import com.alleren.base.activities.interviews.InterviewsOverview;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.BlockedNumber;
import com.alleren.base.models.server.Interview;
import com.alleren.base.providers.DataProvider;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Blocked numbers, the app's address book, interviews and earning entries. */
public class AddressBookAndInterviewsTest extends AppTestBase {

    /** The phone's contacts: two people, each with a number and an email, sorted by name. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each row holds id, display name, phone number and email. Adam has id 2 and Zoe id 1, so
         * the order by name differs from the order by id.
         */
        static final String[][] PEOPLE = {{"2", "Adam Ant", "+14155550187", "adam@example.com"},
                {"1", "Zoe Zed", "+14155550188", "zoe@example.com"}};

        /**
         * Ignores selection, arguments and sort order, and always returns both people. Each column
         * is filled by name: _id or contact_id gets the id, display_name the name, and data1 the
         * email on a URI whose path contains "emails" and the phone number otherwise. Any other
         * column is null. For example, projection {"display_name","data1"} on a phone URI gives
         * the rows ("Adam Ant","+14155550187") and ("Zoe Zed","+14155550188").
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] p : PEOPLE) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    row[i] = col.equals("_id") || col.equals("contact_id") ? p[0] : col.equals("display_name") ? p[1]
                            : col.equals("data1") ? (uri.getPath().contains("emails") ? p[3] : p[2]) : null;
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * Returning true marks the provider as loaded; the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Stores the contact under the account right away and returns it.
     */
    private AddressBookContact contact(Account account, String id, String name, String numbers) {
        AddressBookContact c = new AddressBookContact();
        c.setId(id);
        c.setAcc(account.getId());
        c.setName(name);
        c.setNumbers(numbers);
        DataProvider.Contacts.insert(app, c);
        return c;
    }

    /**
     * Asks the adapter for a new view with no view to reuse, so no layout pass is needed; the view
     * is not the child actually on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, int position) {
        // The item id comes from the adapter, as a real click would pass it.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    private void block(Account account, String number) {
        BlockedNumber blocked = new BlockedNumber();
        // The id is made from the number, so each blocked number gets its own id; createdAt is
        // fixed.
        blocked.setId("b" + number);
        blocked.setAcc(account.getId());
        blocked.setNumber(number);
        blocked.setCreatedAt(1764000000000L);
        DataProvider.BlockedNumbers.insert(app, blocked);
    }

    @Test
    public void blockedNumbersListedWithContactNames() {
        Account account = signIn();
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        contact(account, "c1", "Carol Example", "[\"+14155550199\"]");
        // an app contact, a phone contact and a number no one has
        block(account, "+14155550199");
        block(account, "+14155550187");
        block(account, "+14155550166");

        // Settings leads to the list
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The preference's click listener is called directly instead of clicking a preference
        // view.
        Preference open = settings.findPreference("blockedNumbers");
        open.getOnPreferenceClickListener().onPreferenceClick(open);
        Intent next = nextStarted();
        assertEquals(BlockedNumbers.class.getName(), next.getComponent().getClassName());

        BlockedNumbers screen = Robolectric.buildActivity(BlockedNumbers.class, next).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.blockedNumbers_lvNumbers);
        // The rows are checked in this order: a name from the app's address book, a name from the
        // phone's contacts, and the bare number when no contact has it.
        String[] names = {"Carol Example", "Adam Ant", "+14155550166"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(list, i).findViewById(R.id.blocked_tvName)).getText().toString());
        }
        // The first row also shows the blocked number below the name.
        assertEquals("+14155550199", ((TextView) row(list, 0).findViewById(R.id.blocked_tvNumber)).getText().toString());
    }

    @Test
    public void addressBookListedOpenedAndPicked() {
        Account account = signIn();
        // Bob is stored before Alice, yet Alice is listed first, so the list is sorted by name.
        contact(account, "c1", "Bob Example", "[\"+14155550122\",\"+14155550123\"]");
        contact(account, "c2", "Alice Example", "[\"+14155550111\"]");

        ContactList list = Robolectric.buildActivity(ContactList.class).setup().get();
        ListView contacts = (ListView) list.findViewById(R.id.contactList_lvContacts);
        assertEquals(2, contacts.getAdapter().getCount());
        assertEquals("Alice Example", ((TextView) row(contacts, 0).findViewById(R.id.lvContactList_tvName)).getText().toString());
        tap(contacts, 0);
        Intent details = nextStarted();
        assertEquals(ContactDetails.class.getName(), details.getComponent().getClassName());
        // The tapped contact travels to ContactDetails as a serializable extra.
        assertEquals("Alice Example", ((AddressBookContact) details.getSerializableExtra("XTRAS_CONTACT")).getName());
        ContactDetails shown = Robolectric.buildActivity(ContactDetails.class, details).setup().get();
        assertEquals("Alice Example", ((TextView) shown.findViewById(R.id.contactDetails_tvName)).getText().toString());

        // picker mode, as ConversationsContact opens it: Bob has two numbers, the second is chosen
        ContactList picker = Robolectric.buildActivity(ContactList.class,
                new Intent(app, ContactList.class).putExtra("XTRAS_ACTION", "picker").putExtra("XTRAS_MODAL", true)).setup().get();
        // In the name-sorted list, position 1 is Bob, whose two numbers bring up a choice dialog.
        tap((ListView) picker.findViewById(R.id.contactList_lvContacts), 1);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(choose.getListView(), 1);
        // Choosing a number returns it as the result with RESULT_OK and finishes the picker.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("+14155550123", shadowOf(picker).getResultIntent().getStringExtra("XTRAS_NUMBER"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void contactEditorSavesANewContact() throws Exception {
        Account account = signIn();
        ContactEditor editor = Robolectric.buildActivity(ContactEditor.class, new Intent(app, ContactEditor.class)
                .putExtra("XTRAS_OTHER_NUMBER", "+14155550177").putExtra("XTRAS_MODAL", true)).setup().get();
        // Saving with an empty name stores nothing.
        Button save = (Button) editor.findViewById(R.id.contactEditor_btnSave);
        save.performClick();
        assertEquals(0, DataProvider.Contacts.count(app));
        contact(account, "local-eve", "Eve Example", "[\"+14155550178\"]"); // new too, with other numbers

        ((EditText) editor.findViewById(R.id.contactEditor_etName)).setText("Dave Example");
        // With a name entered, the save stores the contact with the number passed in, returns
        // RESULT_OK and finishes the modal editor.
        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        assertEquals("[\"+14155550177\"]", DataProvider.Contacts.findByName(app, "Dave Example").getNumbers());
        // the address-book sync pushes both to the server
        waitFor(() -> server.data().getJSONArray("contacts").size() == 4);
        assertTrue(server.data().getJSONArray("contacts").toJSONString().contains("\"Dave Example\""));

        // a contact the server holds is edited there too, then shown
        AddressBookContact alice = DataProvider.Contacts.findById(app, "5f1a00000000000000000301");
        ContactEditor edit = Robolectric.buildActivity(ContactEditor.class, new Intent(app, ContactEditor.class)
                .putExtra("XTRAS_CONTACT", alice)).setup().get();
        ((EditText) edit.findViewById(R.id.contactEditor_etName)).setText("Alice Renamed");
        edit.findViewById(R.id.contactEditor_btnSave).performClick();
        // Saving a contact that already exists opens its details rather than returning a result.
        assertEquals(ContactDetails.class.getName(), nextStarted().getComponent().getClassName());
        // Alice is the first entry in the server's contacts, so the rename is awaited there.
        waitFor(() -> "Alice Renamed".equals(server.data().getJSONArray("contacts").getJSONObject(0).getString("name")));
        assertEquals("Alice Renamed", DataProvider.Contacts.findById(app, alice.getId()).getName());
    }

    @Test
    public void interviewsListedInUserSubscribedModeAndEntriesEarned() throws Exception {
        Account account = signIn();
        // The interview is copied from the server fixture with fastjson, then given an id, the
        // account and status true, and stored locally so no sync is needed.
        Interview interview = server.data().getJSONArray("interviews").getJSONObject(0).toJavaObject(Interview.class);
        interview.setId("5f1a00000000000000000401");
        interview.setAcc(account.getId());
        interview.setStatus(true);
        DataProvider.Interviews.insert(app, interview);

        GoTo.interviewsMyEvents();
        Intent overview = nextStarted();
        assertEquals(InterviewsOverview.class.getName(), overview.getComponent().getClassName());
        // The overview mode is passed as the enum's ordinal in the XTRAS_ACTION extra.
        assertEquals(InterviewsOverview.InterviewModes.USERSUBSCRIBED.ordinal(), overview.getIntExtra("XTRAS_ACTION", -1));
        InterviewsOverview screen = Robolectric.buildActivity(InterviewsOverview.class, overview).setup().get();
        assertEquals(screen.getString(R.string.interviewsOverview_userSubscribed),
                ((TextView) screen.findViewById(R.id.interviewsOverview_tvMode)).getText().toString());
        ListView interviews = (ListView) screen.findViewById(R.id.interviewsOverview_lvInterviews);
        assertEquals("Ask the chef", ((TextView) row(interviews, 0).findViewById(android.R.id.text1)).getText().toString());
        tap(interviews, 0);
        Intent earn = nextStarted();
        assertEquals(InterviewEarnEntries.class.getName(), earn.getComponent().getClassName());

        // the three share methods, then the phone's contacts in SMS mode, A-Z, one of them invited
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        InterviewEarnEntries entries = Robolectric.buildActivity(InterviewEarnEntries.class, earn).setup().get();
        ListView list = (ListView) entries.findViewById(R.id.interviewEarnEntries_lvList);
        // Before anything is chosen, the list holds the three share methods.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("SMS", ((TextView) row(list, 0).findViewById(R.id.tvTitle)).getText().toString());
        // Tapping SMS swaps the list's adapter for the phone's contacts.
        tap(list, 0);
        ListAdapter people = list.getAdapter();
        assertEquals(2, people.getCount());
        // The contacts are sorted A-Z, so Adam's number comes first.
        assertEquals("+14155550187", ((TextView) row(list, 0).findViewById(R.id.listview_phonecontacts_tvNumber)).getText().toString());
        // The list's adapter wraps the contacts adapter, which does the section indexing.
        assertEquals(1, ((SectionIndexer) ((WrapperListAdapter) people).getWrappedAdapter()).getSectionForPosition(0)); // "A", after " "
        // Tapping a contact marks it as invited, which shows the checkmark on its row.
        tap(list, 0);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.listview_phonecontacts_ivCheckmark).getVisibility());
        entries.findViewById(R.id.interviewEarnEntries_btnSend).performClick();
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent addresses the invited contact through an smsto URI.
        assertEquals("smsto:+14155550187", sms.getData().toString());
        // The body carries the interview's name and the code from the fixture.
        assertTrue(sms.getStringExtra("sms_body").contains("Ask the chef") && sms.getStringExtra("sms_body").contains("DEMO42"));
        // After sending, the list goes back to the three share methods.
        assertEquals(3, list.getAdapter().getCount());
    }
}
