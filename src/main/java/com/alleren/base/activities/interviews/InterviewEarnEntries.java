/*
 * Lets the user invite friends to an interview by sharing one prepared message that holds the
 * interview title, the app name and the account's referral code. A single ListView switches
 * between two adapters: first the share methods, then, after SMS or Email is picked, the phone's
 * contacts. A non-null _contactsAdapter is what marks the contact list as showing, and item taps,
 * the send button and back all branch on it. Sending builds an SMS or mail intent for the selected
 * contacts and then returns to the method list, which also drops the contact cursor.
 */
package com.alleren.base.activities.interviews;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.alleren.base.R;
import com.alleren.base.adapters.EarnEntriesSelectMethodAdapter;
import com.alleren.base.adapters.PhoneContactsAdapter;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.Interview;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Toast;

/**
 * Earning entries for the interview in XTRAS_OBJECT by inviting friends: the three share methods
 * of EarnEntriesSelectMethodAdapter (0 SMS, 1 Email, 2 Social Media), then, for SMS and Email,
 * the phone's contacts in A-Z sections, several of which can be selected and invited at once.
 */
public class InterviewEarnEntries extends BaseActivity {

    private static final String TAG = InterviewEarnEntries.class.getName();

    /**
     * Chooses which contacts table is queried and which intent sendInvitations builds; it is also
     * handed to PhoneContactsAdapter.
     */
    public enum Modes {
        SMS,
        EMAIL
    }

    // Phone.NUMBER and Email.DATA are the same data column, so one projection serves both modes
    private static final String[] PROJECTION = new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER,
            Phone.PHOTO_THUMBNAIL_URI};

    private Interview _interview;
    /**
     * Built once in bindData and reused by every share path.
     */
    private String _message;
    /**
     * Set only after a contact query succeeds, so it matches the list on screen when send is
     * tapped.
     */
    private Modes _mode;

    private ListView _lvList;
    private Button _btnSend;
    private EarnEntriesSelectMethodAdapter _methodsAdapter;
    private PhoneContactsAdapter _contactsAdapter;

    private void bindControls() {
        _lvList = (ListView) findViewById(R.id.interviewEarnEntries_lvList);
        _btnSend = (Button) findViewById(R.id.interviewEarnEntries_btnSend);
    }

    private void bindData() {
        _interview = (Interview) getIntent().getSerializableExtra("XTRAS_OBJECT");
        // A missing referral code becomes "", so the formatted message never shows the word null.
        String code = getAccount().getReferralCode();
        _message = getString(R.string.interviewEarnEntries_message, _interview.getTitle(),
                getString(R.string.app_name), code == null ? "" : code);

        _methodsAdapter = new EarnEntriesSelectMethodAdapter(this, getString(R.string.interviewEarnEntries_sms),
                getString(R.string.interviewEarnEntries_email), getString(R.string.interviewEarnEntries_social));
        // Starts on the method list; _contactsAdapter is still null here, so there is no cursor to
        // release.
        showMethods();
    }

    private void bindListeners() {
        _lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While contacts are shown, a tap toggles that row's selection instead of picking
                // a method. Position 0 is SMS and position 1 is Email; any other position (2,
                // Social Media) opens a system chooser for plain-text sharing.
                if (_contactsAdapter != null) {
                    _contactsAdapter.didSelectIndex(position);
                } else if (position == 0) {
                    showContacts(Modes.SMS);
                } else if (position == 1) {
                    showContacts(Modes.EMAIL);
                } else {
                    share(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, _message), getString(R.string.interviewEarnEntries_social)));
                }
            }
        });

        _btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvitations();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interview_earn_entries);
        bindControls();
        bindData();
        bindListeners();
    }

    private void showMethods() {
        if (_contactsAdapter != null) {
            // The contact adapter holds the query cursor, so it is swapped for null first. Nulling
            // the field then puts taps and back into method mode.
            _contactsAdapter.changeCursor(null);
            _contactsAdapter = null;
        }
        _lvList.setAdapter(_methodsAdapter);
        _btnSend.setVisibility(View.GONE);
    }

    private void showContacts(Modes mode) {
        // SMS mode reads phone rows and Email mode reads email rows, both sorted by display name
        // ascending for the A-Z sections. A null cursor leaves the method list and _mode
        // unchanged.
        Cursor cursor = getContentResolver().query(mode == Modes.SMS ? Phone.CONTENT_URI : Email.CONTENT_URI,
                PROJECTION, null, null, Phone.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            Log.e(TAG, "Could not read the phone's contacts.");
            return;
        }
        _mode = mode;
        _contactsAdapter = new PhoneContactsAdapter(this, cursor, 0, mode);
        _lvList.setAdapter(_contactsAdapter);
        _lvList.setFastScrollEnabled(true);
        _btnSend.setVisibility(View.VISIBLE);
    }

    private void sendInvitations() {
        List<String> recipients = new ArrayList<String>();
        // Takes the first entry of each selected contact's info as the address. For example, two
        // selected SMS contacts give "smsto:111;222", joined with semicolons.
        for (Integer position : _contactsAdapter.getSelectedIndices()) {
            recipients.add(_contactsAdapter.getContactInfo(position)[0]);
        }
        // With nothing selected, a toast is shown and the contact list stays so the user can
        // choose.
        if (recipients.isEmpty()) {
            Toast.makeText(this, R.string.interviewEarnEntries_noneSelected, Toast.LENGTH_LONG).show();
            return;
        }

        if (_mode == Modes.SMS) {
            share(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", recipients)))
                    .putExtra("sms_body", _message));
        } else {
            // A mailto: URI with no address limits the choice to mail apps. The recipients go in
            // EXTRA_EMAIL and the interview title becomes the subject.
            share(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    .putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[recipients.size()]))
                    .putExtra(Intent.EXTRA_SUBJECT, _interview.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, _message));
        }
        // Returns to the method list after the hand-off, whether or not an app was found, because
        // share catches ActivityNotFoundException.
        showMethods();
    }

    private void share(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, this is only logged; the user is shown nothing.
            Log.e(TAG, "No app to share with.", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the contact list returns to the methods instead of leaving the screen.
        if (_contactsAdapter != null) {
            showMethods();
        } else {
            super.onBackPressed();
        }
    }
}
