/*
 * Stores the app's local data in one SQLite database and serves it as an Android ContentProvider
 * over six tables: accounts, contacts, blocked numbers, numbers, events and interviews. The
 * provider methods pick a table by matching the request URI against regular expressions, then pass
 * the call to a single writable database that onCreate opens into static fields. Static nested
 * helper classes build the WHERE clauses, most of them scoped to the account from
 * AllerenApp.getAccount, call the ContentResolver and send change notifications. The toContent and
 * parse methods convert model objects to and from rows, and SQLiteHelper creates the schema and
 * upgrades it step by step to version 17.
 */
package com.alleren.base.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.crittercism.app.Crittercism;
import com.alleren.base.AllerenApp;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.BlockedNumber;
import com.alleren.base.models.server.History;
import com.alleren.base.models.server.Interview;
import com.alleren.base.models.server.PhoneNumber;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Each of query, insert, update and delete chooses its table by testing the whole URI string
 * against the patterns below in a fixed order. A URI that fits none runs no SQL: query then
 * returns null, update and delete return -1, and insert returns the URI with /-1 appended. The
 * helper classes treat a null cursor as empty and a count of -1 as failure, so all of these
 * outcomes reach callers as "nothing found" or false.
 */
public class DataProvider extends ContentProvider {

    /**
     * Table and column names. The same constants build the CREATE and ALTER statements, the
     * projections, the ContentValues keys and the WHERE clauses. Renaming one changes all of those
     * at once, but a database created earlier keeps the old column name unless onUpgrade also
     * changes it.
     */
    public static final String CONTACTS_TABLE = "contacts";
    public static final String CONTACT_ID = "id";
    public static final String CONTACT_NAME = "name";
    public static final String CONTACT_NUMBERS = "numbers";
    public static final String CONTACT_PHOTO = "photo";
    public static final String CONTACT_ACC = "acc";
    public static final String CONTACT_LOCAL_PHOTO = "local_photo";
    public static final String INTERVIEWS_TABLE = "interviews";
    public static final String INTERVIEWS_ID = "id";
    public static final String INTERVIEWS_ACC = "acc";
    public static final String INTERVIEWS_INTERVIEW = "interview";
    public static final String INTERVIEWS_BOOKED = "booked";
    public static final String INTERVIEWS_BOOKED_AT = "booked_at";
    public static final String INTERVIEWS_DESCRIPTION = "description";
    public static final String INTERVIEWS_DETAIL_IMAGE = "detail_image";
    public static final String INTERVIEWS_LIST_IMAGE = "list_image";
    public static final String INTERVIEWS_DURATION = "duration";
    public static final String INTERVIEWS_DATE = "date";
    public static final String INTERVIEWS_PARTNER = "partner";
    public static final String INTERVIEWS_PHOTO_IMAGE = "photo";
    public static final String INTERVIEWS_PRICE = "price";
    public static final String INTERVIEWS_RECORDINGS = "recordings";
    public static final String INTERVIEWS_REFERALS = "referals";
    public static final String INTERVIEWS_IS_WINNER = "is_winner";
    public static final String INTERVIEWS_STATUS = "status";
    public static final String INTERVIEWS_TICKETS = "tickets";
    public static final String INTERVIEWS_TICKETS_AVAILABLE = "tickets_available";
    public static final String INTERVIEWS_TITLE = "title";
    public static final String INTERVIEWS_TWILIO_CALLER_ID = "twilio_caller_id";
    public static final String INTERVIEWS_IS_FUNDRAISER = "is_fundraiser";
    public static final String INTERVIEWS_FUNDRAISER_ALERT = "fundraiser_alert";
    public static final String INTERVIEWS_FUNDRAISER_TOS = "fundraiser_tos";
    public static final String ACCOUNT_TABLE = "accounts";
    public static final String ACCOUNT_ID = "id";
    public static final String ACCOUNT_USERNAME = "username";
    public static final String ACCOUNT_PASSWORD = "password";
    public static final String ACCOUNT_REFERRAL_CODE = "referralCode";
    public static final String ACCOUNT_BALANCE = "balance";
    public static final String ACCOUNT_TIMESTAMP = "timestamp";
    public static final String ACCOUNT_TESTS = "tests";
    public static final String ACCOUNT_SIGNED_IN = "signed_in";
    public static final String EVENT_TABLE = "events";
    public static final String EVENT_ACCOUNT_ID = "accountId";
    public static final String EVENT_ID = "id";
    public static final String EVENT_TYPE = "type";
    public static final String EVENT_DIRECTION = "direction";
    public static final String EVENT_NUMBER = "number";
    public static final String EVENT_OTHER_NUMBER = "otherNumber";
    public static final String EVENT_TEXT = "text";
    public static final String EVENT_LENGTH = "length";
    public static final String EVENT_URL = "url";
    public static final String EVENT_DURATION = "duration";
    public static final String EVENT_COSTS = "costs";
    public static final String EVENT_UNREAD = "unread";
    public static final String EVENT_FORWARDED = "forwarded";
    public static final String EVENT_STATUS = "status";
    public static final String EVENT_TWILIOSTATUS = "twiliostatus";
    public static final String EVENT_TIMESTAMP = "timestamp";
    public static final String BLOCKED_TABLE = "blocked_numbers";
    public static final String BLOCKED_ID = "id";
    public static final String BLOCKED_ACC_ID = "acc_id";
    public static final String BLOCKED_NUMBER = "number";
    public static final String BLOCKED_CREATED_AT = "created_at";
    /**
     * The numbers table stores each phone number as an INTEGER produced by
     * PhoneNumber.encodeNumber. The events table stores its number and otherNumber the same way,
     * so both tables are searched with encoded values.
     */
    public static final String NUMBER_TABLE = "numbers";
    public static final String NUMBER_ACCOUNT_ID = "accountId";
    public static final String NUMBER_ID = "id";
    public static final String NUMBER_STATUS = "status";
    public static final String NUMBER_TYPE = "type";
    public static final String NUMBER_CALLFORWARD = "callforward";
    public static final String NUMBER_NAME = "name";
    public static final String NUMBER_COUNTRY = "country";
    public static final String NUMBER_EXPIRES_AT = "expiresAt";
    public static final String NUMBER_NUMBER = "number";
    public static final String NUMBER_RINGS = "rings";
    public static final String NUMBER_VIBRATES = "vibrates";
    public static final String NUMBER_NOTIFICATIONS = "notifications";
    public static final String NUMBER_IS_SUBSCRIBED = "isSubscribed";
    public static final String NUMBER_ON_DEMAND = "onDemand";
    public static final String NUMBER_BALANCE = "balance";
    public static final String NUMBER_PRICE_VOICE = "priceVoice";
    public static final String NUMBER_PRICE_TEXT = "priceText";
    public static final String NUMBER_TIMESTAMP = "timestamp";
    public static final String NUMBER_VOICEMAIL = "voicemail";
    public static final String NUMBER_SENDTOVOICEMAIL = "sendtovoicemail";
    public static final String TAG = DataProvider.class.getName();
    /**
     * Each projection starts with ROWID aliased as _id, the column name Android's CursorAdapter
     * needs, and then lists every column the matching parse method reads. If a column is dropped
     * from a projection, getColumnIndex returns -1 for it in the parser and the read fails.
     */
    public static final String[] PROJECTION_CONTACTS = new String[]{"ROWID _id", CONTACT_ID,
            CONTACT_ACC, CONTACT_NAME, CONTACT_NUMBERS, CONTACT_PHOTO, CONTACT_LOCAL_PHOTO};
    public static final String[] PROJECTION_INTERVIEW = new String[]{"ROWID _id", INTERVIEWS_ID,
            INTERVIEWS_ACC, INTERVIEWS_INTERVIEW, INTERVIEWS_BOOKED, INTERVIEWS_BOOKED_AT,
            INTERVIEWS_DESCRIPTION, INTERVIEWS_DETAIL_IMAGE, INTERVIEWS_LIST_IMAGE,
            INTERVIEWS_DURATION, INTERVIEWS_DATE, INTERVIEWS_PARTNER, INTERVIEWS_PHOTO_IMAGE,
            INTERVIEWS_PRICE, INTERVIEWS_RECORDINGS, INTERVIEWS_REFERALS, INTERVIEWS_IS_WINNER, INTERVIEWS_STATUS,
            INTERVIEWS_TICKETS, INTERVIEWS_TICKETS_AVAILABLE, INTERVIEWS_TITLE,
            INTERVIEWS_TWILIO_CALLER_ID, INTERVIEWS_IS_FUNDRAISER, INTERVIEWS_FUNDRAISER_ALERT,
            INTERVIEWS_FUNDRAISER_TOS};
    public static final String[] PROJECTION_ACCOUNT = new String[]{"ROWID _id", ACCOUNT_ID,
            ACCOUNT_USERNAME, ACCOUNT_PASSWORD, ACCOUNT_REFERRAL_CODE, ACCOUNT_BALANCE,
            ACCOUNT_TESTS, ACCOUNT_SIGNED_IN, ACCOUNT_TIMESTAMP, };
    public static final String[] PROJECTION_NUMBER = new String[]{"ROWID _id",
            NUMBER_ACCOUNT_ID, NUMBER_ID, NUMBER_STATUS, NUMBER_TYPE,
            NUMBER_CALLFORWARD, NUMBER_NAME, NUMBER_NUMBER, NUMBER_COUNTRY, NUMBER_RINGS,
            NUMBER_VIBRATES, NUMBER_NOTIFICATIONS, NUMBER_ON_DEMAND, NUMBER_IS_SUBSCRIBED,
            NUMBER_EXPIRES_AT, NUMBER_BALANCE, NUMBER_PRICE_VOICE, NUMBER_PRICE_TEXT,
            NUMBER_TIMESTAMP, NUMBER_VOICEMAIL, NUMBER_SENDTOVOICEMAIL};
    public static final String[] PROJECTION_EVENT = new String[]{"ROWID _id",
            EVENT_ACCOUNT_ID, EVENT_ID, EVENT_TYPE, EVENT_DIRECTION, EVENT_NUMBER,
            EVENT_OTHER_NUMBER, EVENT_TEXT, EVENT_LENGTH, EVENT_URL, EVENT_DURATION,
            EVENT_UNREAD, EVENT_FORWARDED, EVENT_STATUS, EVENT_TWILIOSTATUS, EVENT_TIMESTAMP};
    public static final String[] PROJECTION_BLOCKED_NUMBER = new String[]{"ROWID _id",
            BLOCKED_ID, BLOCKED_ACC_ID, BLOCKED_NUMBER, BLOCKED_CREATED_AT,};
    /**
     * The helper and the open database are static, so every provider instance and every helper
     * call share one connection. Each run of onCreate replaces both fields.
     */
    private static SQLiteHelper _sqLiteHelper;
    private static SQLiteDatabase _sqLiteDatabase;
    /**
     * The patterns are tested with matches(), so the entire URI must fit. The dots around alleren
     * are regex wildcards, and the URI must end exactly at the table segment. For example, a URI
     * ending in /blockednumbers fails NUMBERS_PATTERN because the character before "numbers" is d,
     * not a slash. A URI with a row id appended, such as the one insert returns, fits none of the
     * patterns.
     */
    private static Pattern CONTACTS_PATTERN = Pattern.compile("content://com.alleren..*?/contacts");
    private static Pattern ACCOUNTS_PATTERN = Pattern.compile("content://com.alleren..*?/accounts");
    private static Pattern INTERVIEWS_PATTERN = Pattern.compile("content://com.alleren..*?/interviews");
    private static Pattern BLOCKED_PATTERN = Pattern.compile("content://com.alleren..*?/blockednumbers");
    private static Pattern NUMBERS_PATTERN = Pattern.compile("content://com.alleren..*?/numbers");
    private static Pattern EVENTS_PATTERN = Pattern.compile("content://com.alleren..*?/events");
    private static String DATABASE_NAME = "alleren";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file and calls
     * onUpgrade or onDowngrade on a mismatch. A schema change therefore needs a higher number
     * here, a new guarded block in onUpgrade and the same change in onCreate.
     */
    private static int DATABASE_VERSION = 17;

    /**
     * Uses the bare column names as keys and leaves ROWID to SQLite. A null field is stored as SQL
     * NULL.
     */
    public static ContentValues toContent(AddressBookContact contact) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACT_ID, contact.getId());
        contentValues.put(CONTACT_ACC, contact.getAcc());
        contentValues.put(CONTACT_NAME, contact.getName());
        contentValues.put(CONTACT_NUMBERS, contact.getNumbers());
        contentValues.put(CONTACT_PHOTO, contact.getPhoto());
        contentValues.put(CONTACT_LOCAL_PHOTO, contact.getLocalPhoto());

        return contentValues;
    }

    /**
     * Reads the cursor's current row, and moves to the first row only when the cursor has not yet
     * been positioned. A caller stepping through a cursor with moveToNext therefore gets the row
     * it is on. An empty cursor gives null. The cursor must not be null, because this method does
     * not test for it.
     */
    public static AddressBookContact parseContact(Cursor cursor) {
        AddressBookContact contact = null;

        if (cursor.getCount() == 0) {
            return contact;
        } else if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }

        int ID_IDX = cursor.getColumnIndex(CONTACT_ID);
        int ACC_IDX = cursor.getColumnIndex(CONTACT_ACC);
        int NAME_IDX = cursor.getColumnIndex(CONTACT_NAME);
        int NUMBERS_IDX = cursor.getColumnIndex(CONTACT_NUMBERS);
        int PHOTO_IDX = cursor.getColumnIndex(CONTACT_PHOTO);
        int LOCAL_PHOTO_IDX = cursor.getColumnIndex(CONTACT_LOCAL_PHOTO);

        contact = new AddressBookContact();
        contact.setId(cursor.getString(ID_IDX));
        contact.setAcc(cursor.getString(ACC_IDX));
        contact.setName(cursor.getString(NAME_IDX));
        contact.setNumbers(cursor.getString(NUMBERS_IDX));
        contact.setPhoto(cursor.getString(PHOTO_IDX));
        contact.setLocalPhoto(cursor.getString(LOCAL_PHOTO_IDX));

        return contact;
    }

    /**
     * Follows the same positioning rule as parseContact, but also returns null for a null cursor.
     * Integer flag columns become booleans by comparing with 1, so any other stored value, whether
     * 0, 2 or a value SQLite reads as 0, comes back false.
     */
    public static Interview parseInterview(Cursor cursor) {
        Interview interview = null;
        if (cursor == null) {
            return interview;
        } else if (cursor.getCount() == 0) {
            return interview;
        } else if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }

        int ID_IDX = cursor.getColumnIndex(INTERVIEWS_ID);
        int ACC_IDX = cursor.getColumnIndex(INTERVIEWS_ACC);
        int INTERVIEW_IDX = cursor.getColumnIndex(INTERVIEWS_INTERVIEW);
        int BOOKED_IDX = cursor.getColumnIndex(INTERVIEWS_BOOKED);
        int BOOKED_AT_IDX = cursor.getColumnIndex(INTERVIEWS_BOOKED_AT);
        int DESCRIPTION_IDX = cursor.getColumnIndex(INTERVIEWS_DESCRIPTION);
        int DETAIL_IMAGE_IDX = cursor.getColumnIndex(INTERVIEWS_DETAIL_IMAGE);
        int DURATION_IDX = cursor.getColumnIndex(INTERVIEWS_DURATION);
        int DATE_IDX = cursor.getColumnIndex(INTERVIEWS_DATE);
        int PARTNER_IDX = cursor.getColumnIndex(INTERVIEWS_PARTNER);
        int PHOTO_IMAGE_IDX = cursor.getColumnIndex(INTERVIEWS_PHOTO_IMAGE);
        int LIST_IMAGE_IDX = cursor.getColumnIndex(INTERVIEWS_LIST_IMAGE);
        int PRICE_IDX = cursor.getColumnIndex(INTERVIEWS_PRICE);
        int RECORDINGS_IDX = cursor.getColumnIndex(INTERVIEWS_RECORDINGS);
        int REFERALS_IDX = cursor.getColumnIndex(INTERVIEWS_REFERALS);
        int STATUS_IDX = cursor.getColumnIndex(INTERVIEWS_STATUS);
        int IS_WINNER_IDX = cursor.getColumnIndex(INTERVIEWS_IS_WINNER);
        int TICKETS_IDX = cursor.getColumnIndex(INTERVIEWS_TICKETS);
        int TICKETS_AVAILABLE_IDX = cursor.getColumnIndex(INTERVIEWS_TICKETS_AVAILABLE);
        int TITLE_IDX = cursor.getColumnIndex(INTERVIEWS_TITLE);
        int TWILIO_IDX = cursor.getColumnIndex(INTERVIEWS_TWILIO_CALLER_ID);
        int ISFUNDRAISER_IDX = cursor.getColumnIndex(INTERVIEWS_IS_FUNDRAISER);
        int FUNDRAISERALERT_IDX = cursor.getColumnIndex(INTERVIEWS_FUNDRAISER_ALERT);
        int FUNDRAISERTOS_IDX = cursor.getColumnIndex(INTERVIEWS_FUNDRAISER_TOS);

        interview = new Interview();
        interview.setId(cursor.getString(ID_IDX));
        interview.setAcc(cursor.getString(ACC_IDX));
        interview.setInterview(cursor.getString(INTERVIEW_IDX));
        interview.setBooked(cursor.getInt(BOOKED_IDX) == 1);
        interview.setBookedAt(cursor.getLong(BOOKED_AT_IDX));
        interview.setDescription(cursor.getString(DESCRIPTION_IDX));
        interview.setDetailImage(cursor.getString(DETAIL_IMAGE_IDX));
        interview.setDuration(cursor.getFloat(DURATION_IDX));
        interview.setDate(cursor.getLong(DATE_IDX));
        interview.setListImage(cursor.getString(LIST_IMAGE_IDX));
        interview.setPartner(cursor.getString(PARTNER_IDX));
        interview.setPhotoImage(cursor.getString(PHOTO_IMAGE_IDX));
        interview.setPrice(cursor.getFloat(PRICE_IDX));
        // Recordings are stored as JSON array text. The anonymous TypeReference subclass keeps the
        // List<Interview.Recording> element type at runtime, so fastjson builds Recording objects
        // rather than generic maps.
        interview.setRecordings(JSON.parseObject(cursor.getString(RECORDINGS_IDX), new TypeReference<List<Interview.Recording>>() {
        }));
        interview.setReferals(cursor.getInt(REFERALS_IDX));
        interview.setIsWinner(cursor.getInt(IS_WINNER_IDX) == 1);
        interview.setStatus(cursor.getInt(STATUS_IDX) == 1);
        interview.setTickets(cursor.getInt(TICKETS_IDX));
        // The tickets_available column fills the model's slots, matching Interviews.toContent,
        // which writes getSlots into that column.
        interview.setSlots(cursor.getInt(TICKETS_AVAILABLE_IDX));
        interview.setTitle(cursor.getString(TITLE_IDX));
        interview.setTwilioCallerId(cursor.getString(TWILIO_IDX));
        interview.setIsFundraiser(cursor.getInt(ISFUNDRAISER_IDX) == 1);
        interview.setFundraiserAlert(cursor.getString(FUNDRAISERALERT_IDX));
        interview.setFundraiserTOS(cursor.getString(FUNDRAISERTOS_IDX));

        return interview;
    }

    /**
     * The tests field is written as JSON text, which parseAccount parses back. The signed_in flag
     * is what Accounts.find(context) and Accounts.findAll select on, and a true value is stored as
     * 1, which is what those queries bind.
     */
    public static ContentValues toContent(Account account) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACCOUNT_ID, account.getId());
        contentValues.put(ACCOUNT_USERNAME, account.getUsername());
        contentValues.put(ACCOUNT_PASSWORD, account.getPassword());
        contentValues.put(ACCOUNT_REFERRAL_CODE, account.getReferralCode());
        contentValues.put(ACCOUNT_BALANCE, account.getBalance());
        contentValues.put(ACCOUNT_TESTS, JSON.toJSONString(account.getTests()));
        contentValues.put(ACCOUNT_TIMESTAMP, account.getTimestamp());
        contentValues.put(ACCOUNT_SIGNED_IN, account.getSignedIn());
        return contentValues;
    }

    /**
     * Returns null for a null or empty cursor. Otherwise it reads the current row, moving to the
     * first row only if the cursor has not been positioned.
     */
    public static Account parseAccount(Cursor cursor) {
        Account account = null;
        if (cursor == null || cursor.getCount() == 0) {
            return account;
        } else if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }
        int ID_IDX = cursor.getColumnIndex(ACCOUNT_ID);
        int USERNAME_IDX = cursor.getColumnIndex(ACCOUNT_USERNAME);
        int PASSWORD_IDX = cursor.getColumnIndex(ACCOUNT_PASSWORD);
        int REFERRAL_CODE_IDX = cursor.getColumnIndex(ACCOUNT_REFERRAL_CODE);
        int BALANCE_IDX = cursor.getColumnIndex(ACCOUNT_BALANCE);
        int TIMESTAMP_IDX = cursor.getColumnIndex(ACCOUNT_TIMESTAMP);
        int SIGNED_IN_IDX = cursor.getColumnIndex(ACCOUNT_SIGNED_IN);
        int TESTS_IDX = cursor.getColumnIndex(ACCOUNT_TESTS);

        account = new Account();
        account.setId(cursor.getString(ID_IDX));
        account.setUsername(cursor.getString(USERNAME_IDX));
        account.setPassword(cursor.getString(PASSWORD_IDX));
        account.setReferralCode(cursor.getString(REFERRAL_CODE_IDX));
        account.setBalance(cursor.getDouble(BALANCE_IDX));
        account.setTimestamp(cursor.getLong(TIMESTAMP_IDX));
        account.setSignedIn(cursor.getInt(SIGNED_IN_IDX) == 1 ? true : false);
        // fastjson turns the tests column back into a JSON object, the form that
        // toContent(Account) serialized.
        account.setTests(JSON.parseObject(cursor.getString(TESTS_IDX)));

        return account;
    }

    /**
     * Stores the type as its enum ordinal and the number through PhoneNumber.encodeNumber.
     * parseNumber reverses both steps, so reordering PhoneNumber.Type constants or changing the
     * encoding changes how rows already on disk read back.
     */
    public static ContentValues toContent(PhoneNumber phoneNumber) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(NUMBER_ACCOUNT_ID, phoneNumber.getAcc());
        contentValues.put(NUMBER_ID, phoneNumber.getId());
        contentValues.put(NUMBER_TYPE, phoneNumber.getType().ordinal());
        contentValues.put(NUMBER_CALLFORWARD, phoneNumber.getForwardTo());
        contentValues.put(NUMBER_NAME, phoneNumber.getName());
        contentValues.put(NUMBER_COUNTRY, phoneNumber.getCountry());
        // Every lookup by number, in Numbers and in Events, runs its argument through the same
        // encodeNumber, so the searched value and the stored value agree.
        contentValues.put(NUMBER_NUMBER, PhoneNumber.encodeNumber(phoneNumber.getNumber()));
        contentValues.put(NUMBER_RINGS, phoneNumber.isRings());
        contentValues.put(NUMBER_VIBRATES, phoneNumber.isVibrates());
        contentValues.put(NUMBER_NOTIFICATIONS, phoneNumber.isNotifications());
        contentValues.put(NUMBER_ON_DEMAND, phoneNumber.isOnDemand());
        contentValues.put(NUMBER_EXPIRES_AT, phoneNumber.getExpiresAt());
        contentValues.put(NUMBER_BALANCE, phoneNumber.getBalance());
        contentValues.put(NUMBER_PRICE_VOICE, phoneNumber.getPriceVoice());
        contentValues.put(NUMBER_PRICE_TEXT, phoneNumber.getPriceText());
        contentValues.put(NUMBER_TIMESTAMP, phoneNumber.getTimestamp());
        contentValues.put(NUMBER_VOICEMAIL, phoneNumber.getVoicemail());
        contentValues.put(NUMBER_SENDTOVOICEMAIL, phoneNumber.isSendToVoicemail());
        contentValues.put(NUMBER_STATUS, phoneNumber.getStatus());
        contentValues.put(NUMBER_IS_SUBSCRIBED, phoneNumber.isSubscription());
        return contentValues;
    }

    /**
     * Uses the same positioning rule as the other parsers: null for an empty cursor, otherwise the
     * current row or the first row. The cursor must not be null.
     */
    public static PhoneNumber parseNumber(Cursor cursor) {
        PhoneNumber phoneNumber = null;

        if (cursor.getCount() == 0) {
            return phoneNumber;
        } else if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }

        int ACCID_IDX = cursor.getColumnIndex(NUMBER_ACCOUNT_ID);
        int ID_IDX = cursor.getColumnIndex(NUMBER_ID);
        int STATUS_IDX = cursor.getColumnIndex(NUMBER_STATUS);
        int TYPE_IDX = cursor.getColumnIndex(NUMBER_TYPE);
        int NAME_IDX = cursor.getColumnIndex(NUMBER_NAME);
        int COUNTRY_IDX = cursor.getColumnIndex(NUMBER_COUNTRY);
        int NUMBER_IDX = cursor.getColumnIndex(NUMBER_NUMBER);
        int RINGS_IDX = cursor.getColumnIndex(NUMBER_RINGS);
        int VIBRATE_IDX = cursor.getColumnIndex(NUMBER_VIBRATES);
        int NOTIFICATIONS_IDX = cursor.getColumnIndex(NUMBER_NOTIFICATIONS);
        int EXPIRY_IDX = cursor.getColumnIndex(NUMBER_EXPIRES_AT);
        int ON_DEMAND_IDX = cursor.getColumnIndex(NUMBER_ON_DEMAND);
        int BALANCE_IDX = cursor.getColumnIndex(NUMBER_BALANCE);
        int PRICE_VOICE_IDX = cursor.getColumnIndex(NUMBER_PRICE_VOICE);
        int PRICE_TEXT_IDX = cursor.getColumnIndex(NUMBER_PRICE_TEXT);
        int TIMESTAMP_IDX = cursor.getColumnIndex(NUMBER_TIMESTAMP);
        int VOICEMAIL_IDX = cursor.getColumnIndex(NUMBER_VOICEMAIL);
        int SENDTOVOICEMAIL_IDX = cursor.getColumnIndex(NUMBER_SENDTOVOICEMAIL);
        int CALLFORWARD_IDX = cursor.getColumnIndex(NUMBER_CALLFORWARD);
        int SUBSCRIBED_IDX = cursor.getColumnIndex(NUMBER_IS_SUBSCRIBED);

        phoneNumber = new PhoneNumber();
        phoneNumber.setId(cursor.getString(ID_IDX));
        phoneNumber.setAcc(cursor.getString(ACCID_IDX));
        phoneNumber.setStatus(cursor.getInt(STATUS_IDX) == 1);
        // values()[n] throws ArrayIndexOutOfBoundsException if the stored ordinal is past the last
        // constant. For example, 3 fails when Type has three constants.
        phoneNumber.setType(PhoneNumber.Type.values()[cursor.getInt(TYPE_IDX)]);
        phoneNumber.setForwardTo(cursor.getString(CALLFORWARD_IDX));
        phoneNumber.setName(cursor.getString(NAME_IDX));
        phoneNumber.setCountry(cursor.getString(COUNTRY_IDX));
        phoneNumber.setNumber(PhoneNumber.reverseNumber(cursor.getLong(NUMBER_IDX)));
        // ContentValues stores booleans as 1 or 0, so comparing the short with 1 gives back the
        // flag that toContent(PhoneNumber) wrote.
        phoneNumber.setRings(cursor.getShort(RINGS_IDX) == 1);
        phoneNumber.setVibrates(cursor.getShort(VIBRATE_IDX) == 1);
        phoneNumber.setNotifications(cursor.getShort(NOTIFICATIONS_IDX) == 1);
        phoneNumber.setOnDemand(cursor.getShort(ON_DEMAND_IDX) == 1);
        phoneNumber.setExpiresAt(cursor.getLong(EXPIRY_IDX));
        phoneNumber.setBalance(cursor.getDouble(BALANCE_IDX));
        phoneNumber.setPriceVoice(cursor.getDouble(PRICE_VOICE_IDX));
        phoneNumber.setPriceText(cursor.getDouble(PRICE_TEXT_IDX));
        phoneNumber.setTimestamp(cursor.getLong(TIMESTAMP_IDX));
        phoneNumber.setVoicemail(cursor.getString(VOICEMAIL_IDX));
        phoneNumber.setSendToVoicemail(cursor.getShort(SENDTOVOICEMAIL_IDX) == 1);
        phoneNumber.setIsSubscription(cursor.getShort(SUBSCRIBED_IDX) == 1);
        return phoneNumber;
    }

    /**
     * Stores type and direction as ordinals and both numbers through encodeNumber. Status is
     * written as given; the Events queries treat 1 as visible and 0 as soft-deleted.
     */
    public static ContentValues toContent(History history) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(EVENT_ACCOUNT_ID, history.getAccId());
        contentValues.put(EVENT_ID, history.getId());
        contentValues.put(EVENT_TYPE, history.getType().ordinal());
        contentValues.put(EVENT_DIRECTION, history.getDirection().ordinal());
        contentValues.put(EVENT_NUMBER, PhoneNumber.encodeNumber(history.getNumber()));
        contentValues.put(EVENT_OTHER_NUMBER, PhoneNumber.encodeNumber(history.getOtherNumber()));
        contentValues.put(EVENT_TEXT, history.getText());
        contentValues.put(EVENT_LENGTH, history.getLength());
        contentValues.put(EVENT_URL, history.getUrl());
        contentValues.put(EVENT_DURATION, history.getDuration());
        contentValues.put(EVENT_UNREAD, history.isUnread());
        contentValues.put(EVENT_FORWARDED, history.isForwarded());
        contentValues.put(EVENT_STATUS, history.getStatus());
        contentValues.put(EVENT_TWILIOSTATUS, history.getTwilioStatus());
        contentValues.put(EVENT_TIMESTAMP, history.getTimestamp());
        return contentValues;
    }

    /**
     * Returns null for an empty cursor, and otherwise reads the current row, or the first row when
     * the cursor is unpositioned. The cursor must not be null.
     */
    public static History parseEvent(Cursor cursor) {
        History history = null;
        if (cursor.getCount() == 0)
            return history;
        else if (cursor.isBeforeFirst())
            cursor.moveToFirst();

        int ACCID_IDX = cursor.getColumnIndex(EVENT_ACCOUNT_ID);
        int ID_IDX = cursor.getColumnIndex(EVENT_ID);
        int TYPE_IDX = cursor.getColumnIndex(EVENT_TYPE);
        int DIRECTION_IDX = cursor.getColumnIndex(EVENT_DIRECTION);
        int NUMBER_IDX = cursor.getColumnIndex(EVENT_NUMBER);
        int OTHER_NUMBER_IDX = cursor.getColumnIndex(EVENT_OTHER_NUMBER);
        int TEXT_IDX = cursor.getColumnIndex(EVENT_TEXT);
        int LENGTH_IDX = cursor.getColumnIndex(EVENT_LENGTH);
        int URL_IDX = cursor.getColumnIndex(EVENT_URL);
        int DURATION_IDX = cursor.getColumnIndex(EVENT_DURATION);
        int UNREAD_IDX = cursor.getColumnIndex(EVENT_UNREAD);
        int FORWARDED_IDX = cursor.getColumnIndex(EVENT_FORWARDED);
        int STATUS_IDX = cursor.getColumnIndex(EVENT_STATUS);
        int TWILIOSTATUS_IDX = cursor.getColumnIndex(EVENT_TWILIOSTATUS);
        int TIMESTAMP_IDX = cursor.getColumnIndex(EVENT_TIMESTAMP);

        history = new History();
        history.setAcc(cursor.getString(ACCID_IDX));
        history.setId(cursor.getString(ID_IDX));
        // Both enums are restored by ordinal, so the order of History.Type and History.Direction
        // constants must match the order used when the rows were written.
        history.setType(History.Type.values()[cursor.getInt(TYPE_IDX)]);
        history.setDirection(History.Direction.values()[cursor.getInt(DIRECTION_IDX)]);
        history.setNumber(PhoneNumber.reverseNumber(cursor.getLong(NUMBER_IDX)));
        history.setOtherNumber(PhoneNumber.reverseNumber(cursor.getLong(OTHER_NUMBER_IDX)));
        history.setText(cursor.getString(TEXT_IDX));
        history.setLength(cursor.getInt(LENGTH_IDX));
        history.setUrl(cursor.getString(URL_IDX));
        history.setDuration(cursor.getInt(DURATION_IDX));
        history.setUnread(cursor.getInt(UNREAD_IDX) == 1 ? true : false);
        history.setForwarded(cursor.getInt(FORWARDED_IDX) == 1 ? true : false);
        history.setStatus(cursor.getInt(STATUS_IDX) == 1);
        history.setTwilioStatus(cursor.getString(TWILIOSTATUS_IDX));
        history.setTimestamp(cursor.getLong(TIMESTAMP_IDX));
        return history;
    }

    /**
     * The number is stored as the given text, not encoded. BlockedNumbers lookups, updates and
     * deletes therefore compare the raw string.
     */
    public static ContentValues toContent(BlockedNumber blockedNumber) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(BLOCKED_ID, blockedNumber.getId());
        contentValues.put(BLOCKED_ACC_ID, blockedNumber.getAcc());
        contentValues.put(BLOCKED_NUMBER, blockedNumber.getNumber());
        contentValues.put(BLOCKED_CREATED_AT, blockedNumber.getCreatedAt());
        return contentValues;
    }

    /**
     * Returns null for a null or empty cursor. Otherwise it reads the current row, or the first
     * row when the cursor has not been positioned.
     */
    public static BlockedNumber parseBlockedNumber(Cursor cursor) {
        BlockedNumber blockedNumber = null;
        if (cursor == null || cursor.getCount() == 0) {
            return blockedNumber;
        } else if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }

        int ID_IDX = cursor.getColumnIndex(BLOCKED_ID);
        int ACC_ID_IDX = cursor.getColumnIndex(BLOCKED_ACC_ID);
        int NUMBER_IDX = cursor.getColumnIndex(BLOCKED_NUMBER);
        int CREATED_AT_IDX = cursor.getColumnIndex(BLOCKED_CREATED_AT);

        blockedNumber = new BlockedNumber();
        blockedNumber.setId(cursor.getString(ID_IDX));
        blockedNumber.setAcc(cursor.getString(ACC_ID_IDX));
        blockedNumber.setNumber(cursor.getString(NUMBER_IDX));
        blockedNumber.setCreatedAt(cursor.getLong(CREATED_AT_IDX));

        return blockedNumber;
    }

    /**
     * Helpers for the interviews table. Lookups are limited to the account from
     * AllerenApp.getAccount and give null when there is no account. update and delete match on id
     * alone.
     */
    public static class Interviews {
        /**
         * Booleans go in as 1 or 0, and the recordings list goes in as JSON text, which
         * parseInterview reads back with a TypeReference.
         */
        public static ContentValues toContent(Interview interview) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(INTERVIEWS_ID, interview.getId());
            contentValues.put(INTERVIEWS_ACC, interview.getAcc());
            contentValues.put(INTERVIEWS_INTERVIEW, interview.getInterview());
            contentValues.put(INTERVIEWS_BOOKED, interview.isBooked());
            contentValues.put(INTERVIEWS_BOOKED_AT, interview.getBookedAt());
            contentValues.put(INTERVIEWS_DESCRIPTION, interview.getDescription());
            contentValues.put(INTERVIEWS_DETAIL_IMAGE, interview.getDetailImage());
            contentValues.put(INTERVIEWS_LIST_IMAGE, interview.getListImage());
            contentValues.put(INTERVIEWS_DURATION, interview.getDuration());
            contentValues.put(INTERVIEWS_DATE, interview.getDate());
            contentValues.put(INTERVIEWS_PARTNER, interview.getPartner());
            contentValues.put(INTERVIEWS_PHOTO_IMAGE, interview.getPhotoImage());
            contentValues.put(INTERVIEWS_PRICE, interview.getPrice());
            contentValues.put(INTERVIEWS_RECORDINGS, JSON.toJSONString(interview.getRecordings()));
            contentValues.put(INTERVIEWS_REFERALS, interview.getReferals());
            contentValues.put(INTERVIEWS_IS_WINNER, interview.isWinner());
            contentValues.put(INTERVIEWS_STATUS, interview.getStatus());
            contentValues.put(INTERVIEWS_TICKETS, interview.getTickets());
            contentValues.put(INTERVIEWS_TICKETS_AVAILABLE, interview.getSlots());
            contentValues.put(INTERVIEWS_TITLE, interview.getTitle());
            contentValues.put(INTERVIEWS_TWILIO_CALLER_ID, interview.getTwilioCallerId());
            contentValues.put(INTERVIEWS_IS_FUNDRAISER, interview.isFundraiser());
            contentValues.put(INTERVIEWS_FUNDRAISER_ALERT, interview.getFundraiserAlert());
            contentValues.put(INTERVIEWS_FUNDRAISER_TOS, interview.getFundraiserTOS());
            return contentValues;
        }

        /**
         * Counts through findAll, so only status-1 interviews of the current account are counted.
         * Returns 0 when there is no account, when findAll gives null, or when the query throws;
         * the exception is logged to Crittercism, and the cursor is closed in finally in every
         * case.
         */
        public static int count(Context context) {

            int count = 0;
            Cursor cursor = null;
            try {

                cursor = findAll(context);

                if (cursor != null) {
                    count = cursor.getCount();
                }
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return count;
        }

        /**
         * Matches both the interview id and the current account id. Returns null when there is no
         * account, when no row matches, or after a logged exception.
         */
        public static Interview find(Context context, String interviewId) {
            Interview interview = null;
            Cursor cursor = null;
            Account account = AllerenApp.getAccount();
            if (account != null) {
                try {
                    cursor = context.getContentResolver().query(AllerenApp.getInterviewsUrl(), PROJECTION_INTERVIEW, INTERVIEWS_ID + " = ? AND " + INTERVIEWS_ACC + " = ?", new String[]{interviewId, account.getId()}, null);
                    interview = parseInterview(cursor);
                } catch (Exception ex) {
                    Crittercism.logHandledException(ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return interview;
        }

        /**
         * Compares the argument with the interview column rather than the id. Several rows can
         * therefore match, and parseInterview returns the first one the cursor yields.
         */
        public static Interview findSubscription(Context context, String interviewId) {
            Interview interview = null;
            Cursor cursor = null;
            Account account = AllerenApp.getAccount();
            if (account != null) {
                try {
                    cursor = context.getContentResolver().query(AllerenApp.getInterviewsUrl(), PROJECTION_INTERVIEW, INTERVIEWS_INTERVIEW + " = ? AND " + INTERVIEWS_ACC + " = ?", new String[]{interviewId, account.getId()}, null);
                    interview = parseInterview(cursor);
                } catch (Exception ex) {
                    Crittercism.logHandledException(ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return interview;
        }

        /**
         * Returns only status-1 rows of the current account, earliest date first. The bound text
         * "1" equals the stored integer 1 because SQLite applies the column's INTEGER affinity to
         * the argument before comparing. The caller owns the cursor and must close it; it is null
         * when there is no account or the account has no id.
         */
        public static Cursor findAll(Context context) {

            Cursor cursor = null;

            Account account = AllerenApp.getAccount();

            if (account != null) {
                String accountId = account.getId();
                if (accountId != null) {
                    cursor = context.getContentResolver().query(AllerenApp.getInterviewsUrl(), PROJECTION_INTERVIEW, INTERVIEWS_STATUS + " = ? AND " + INTERVIEWS_ACC + " = ?", new String[]{"1", accountId}, INTERVIEWS_DATE + " ASC");
                }
            }

            return cursor;
        }

        /**
         * Chooses insert when find, which also requires the current account, returns null, and
         * chooses update otherwise. update then matches on the id alone.
         */
        public static void save(Context context, Interview interview) {
            if (find(context, interview.getId()) == null) {
                insert(context, interview);
            } else {
                update(context, interview);
            }
        }

        /**
         * Notifies observers of the interviews URI after the insert, so cursors registered on it
         * can requery.
         */
        public static void insert(Context context, Interview interview) {
            context.getContentResolver().insert(AllerenApp.getInterviewsUrl(),
                    toContent(interview));
            context.getContentResolver().notifyChange(AllerenApp.getInterviewsUrl(), null);
        }

        /**
         * Overwrites every column of the row with this id. Returns true only when at least one row
         * changed, so both 0 and the provider's -1 for an unmatched URI give false.
         */
        public static boolean update(Context context, Interview interview) {
            int result = context.getContentResolver().update(AllerenApp.getInterviewsUrl(), toContent(interview), INTERVIEWS_ID + " = ?", new String[]{interview.getId()});
            context.getContentResolver().notifyChange(AllerenApp.getInterviewsUrl(), null);
            return result > 0;
        }

        /**
         * Removes the row outright, and reports whether any row was deleted.
         */
        public static boolean delete(Context context, Interview interview) {
            int result = context.getContentResolver().delete(AllerenApp.getInterviewsUrl(), INTERVIEWS_ID + " = ?", new String[]{interview.getId()});
            context.getContentResolver().notifyChange(AllerenApp.getInterviewsUrl(), null);
            return result > 0;
        }
    }

    /**
     * Helpers for the contacts table. Searches by number or name, and findAll, are limited to the
     * current account; findById, save, update and delete match on the id across all accounts.
     */
    public static class Contacts {
        /**
         * Any exception from the query propagates to the caller, because there is no catch. The
         * cursor is still closed in finally.
         */
        public static int count(Context context) {
            int count = 0;
            Cursor cursor = null;
            try {
                cursor = findAll(context);
                count = cursor == null ? 0 : cursor.getCount();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }

        /**
         * The numbers column is matched with LIKE. With phoneNumber 555, the pattern %555% matches
         * stored text such as +15551234 and any other text containing 555, and % or _ inside the
         * argument also act as wildcards. Only the first row is parsed, and with no sort order,
         * which matching row comes first is not fixed.
         */
        public static AddressBookContact find(Context context, String phoneNumber) {
            AddressBookContact contact = null;

            Cursor cursor = null;
            // When there is no account, the empty string is bound as the account id. Only rows
            // whose acc is exactly empty can then match.
            String accountId = "";
            if (AllerenApp.getAccount() != null)
                accountId = AllerenApp.getAccount().getId();

            try {
                cursor = context.getContentResolver().query(AllerenApp.getContactsUrl(), PROJECTION_CONTACTS, CONTACT_NUMBERS + " LIKE ?" + " AND " + CONTACT_ACC +" = ?", new String[]{"%" + phoneNumber + "%", accountId}, null);
                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();

                }
                contact = parseContact(cursor);
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return contact;
        }


        /**
         * Returns contacts of every account, sorted by name. The caller must close the cursor.
         */
        public static Cursor findAll_old(Context context) {
            Cursor cursor = null;

            cursor = context.getContentResolver().query(AllerenApp.getContactsUrl(), PROJECTION_CONTACTS, null, null, CONTACT_NAME + " ASC");
            return cursor;
        }

        /**
         * Looks up by the id alone, without the account filter, and logs any exception before
         * returning null.
         */
        public static AddressBookContact findById(Context context, String Id) {
            AddressBookContact contact = null;

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(AllerenApp.getContactsUrl(), PROJECTION_CONTACTS, CONTACT_ID + " = ?", new String[]{Id}, null);
                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();

                }
                contact = parseContact(cursor);
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return contact;
        }

        /**
         * Needs an exact name match within the current account. Exceptions are dropped without
         * logging and give null.
         */
        public static AddressBookContact findByName(Context context, String name) {
            AddressBookContact contact = null;
            String accountId = "";
            if (AllerenApp.getAccount() != null)
                accountId = AllerenApp.getAccount().getId();

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(AllerenApp.getContactsUrl(), PROJECTION_CONTACTS, CONTACT_NAME + " = ? AND " + CONTACT_ACC +" = ?", new String[]{name, accountId}, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                }
                contact = parseContact(cursor);
            } catch (Exception ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }


            return contact;
        }

        /**
         * Returns the current account's contacts in name order, the column that c_u_idx indexes.
         * The caller owns the returned cursor.
         */
        public static Cursor findAll(Context context) {
            Cursor cursor = null;
            String accountId = "";
            if (AllerenApp.getAccount() != null)
                accountId = AllerenApp.getAccount().getId();

            cursor = context.getContentResolver().query(AllerenApp.getContactsUrl(), PROJECTION_CONTACTS, CONTACT_ACC +" = ?", new String[]{accountId}, CONTACT_NAME + " ASC");
            return cursor;
        }

        /**
         * Decides between insert and update with findById, which ignores the account. A contact id
         * that exists under another account is therefore updated, not inserted.
         */
        public static void save(Context context, AddressBookContact contact) {
            if (findById(context, contact.getId()) == null) {
                insert(context, contact);
            } else {
                update(context, contact);
            }
        }

        public static void insert(Context context, AddressBookContact addressBookContact) {
            context.getContentResolver().insert(AllerenApp.getContactsUrl(),
                    toContent(addressBookContact));

            context.getContentResolver().notifyChange(AllerenApp.getContactsUrl(), null);
        }

        /**
         * Finds the row by oldId and writes every column from the contact, including its id. This
         * lets a contact's id change in place; when oldId equals the contact's id, it behaves like
         * the two-argument update.
         */
        public static boolean update(Context context, AddressBookContact addressBookContact, String oldId) {

            int result = context.getContentResolver().update(AllerenApp.getContactsUrl(), toContent(addressBookContact), CONTACT_ID + " = ?", new String[]{oldId});
            context.getContentResolver().notifyChange(AllerenApp.getContactsUrl(), null);
            return result > 0;
        }

        public static boolean update(Context context, AddressBookContact addressBookContact) {

            int result = context.getContentResolver().update(AllerenApp.getContactsUrl(), toContent(addressBookContact), CONTACT_ID + " = ?", new String[]{addressBookContact.getId()});
            context.getContentResolver().notifyChange(AllerenApp.getContactsUrl(), null);
            return result > 0;
        }

        /**
         * Removes the row with the contact's id, and reports whether any row was deleted.
         */
        public static boolean delete(Context context, AddressBookContact addressBookContact) {
            int result = context.getContentResolver().delete(AllerenApp.getContactsUrl(), CONTACT_ID + " = ?", new String[]{addressBookContact.getId()});
            context.getContentResolver().notifyChange(AllerenApp.getContactsUrl(), null);
            return result > 0;
        }
    }

    /**
     * Helpers for the accounts table. The signed_in flag decides which rows find(context), findAll
     * and count see.
     */
    public static class Accounts {

        /**
         * Counts only signed-in accounts, because findAll filters on signed_in. Exceptions
         * propagate, and the cursor is closed in finally.
         */
        public static int count(Context context) {
            Cursor cursor = null;
            try {
                cursor = findAll(context);
                return cursor == null ? 0 : cursor.getCount();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Returns the first row with signed_in equal to 1. If several accounts are signed in,
         * which one comes first is not fixed, because no sort order is given.
         */
        public static Account find(Context context) {
            Account account = null;
            Cursor cursor = null;
            try {

                cursor = context.getContentResolver().query(AllerenApp.getAccountsUrl(), PROJECTION_ACCOUNT, ACCOUNT_SIGNED_IN + " = ?", new String[]{"1"}, null);

                account = parseAccount(cursor);
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return account;
        }

        /**
         * Matches the username whether or not the account is signed in. The a_u_idx index covers
         * this column.
         */
        public static Account find(Context context, String username) {
            Account account = null;
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(AllerenApp.getAccountsUrl(), PROJECTION_ACCOUNT, ACCOUNT_USERNAME + " = ?", new String[]{username}, null);
                account = parseAccount(cursor);
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return account;
        }

        /**
         * Despite the name, returns only signed-in accounts, ordered by username. The caller must
         * close the cursor.
         */
        public static Cursor findAll(Context context) {
            Cursor cursor = null;

            cursor = context.getContentResolver().query(AllerenApp.getAccountsUrl(), PROJECTION_ACCOUNT, ACCOUNT_SIGNED_IN + " = ?", new String[]{"1"}, ACCOUNT_USERNAME + " ASC");
            return cursor;
        }

        public static void save(Context context, Account account) {
            // Keyed by the account's id, as update is: another account's row, signed in or not,
            // neither takes the update nor stops the insert.
            if (!update(context, account)) {
                insert(context, account);
            }

        }

        /**
         * Notifies observers of the accounts URI after the insert.
         */
        public static void insert(Context context, Account account) {
            context.getContentResolver().insert(AllerenApp.getAccountsUrl(),
                    toContent(account));
            context.getContentResolver().notifyChange(AllerenApp.getAccountsUrl(), null);
        }

        /**
         * Rewrites every column of the row with this id, signed_in included. Saving an Account
         * whose signed-in flag is false therefore signs it out in the table, and find(context)
         * stops returning it.
         */
        public static boolean update(Context context, Account account) {
            int result = context.getContentResolver().update(AllerenApp.getAccountsUrl(), toContent(account), ACCOUNT_ID + " = ?", new String[]{account.getId()});
            context.getContentResolver().notifyChange(AllerenApp.getAccountsUrl(), null);
            return result > 0;
        }

        /**
         * Deletes by id, and reports whether any row was removed.
         */
        public static boolean delete(Context context, Account account) {

            int result = context.getContentResolver().delete(AllerenApp.getAccountsUrl(), ACCOUNT_ID + " = ?", new String[]{account.getId()});

            context.getContentResolver().notifyChange(AllerenApp.getAccountsUrl(), null);
            return result > 0;
        }

    }

    /**
     * Helpers for the numbers table. Reads are limited to the current account, and delete only
     * sets the status to 0 where reallyDelete removes the row.
     */
    public static class Numbers {

        /**
         * Returns 0 both when the cursor is null and when the query throws, with the exception
         * logged. The cursor is closed in finally on every path.
         */
        public static int count(Context context) {
            Cursor cursor = null;
            try {
                cursor = findAll(context);
                return cursor == null ? 0 : cursor.getCount();
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return 0;
        }

        /**
         * Encodes the number and binds it as text. SQLite applies the number column's INTEGER
         * affinity to that text, turning it back into an integer, so it equals the stored value.
         */
        public static PhoneNumber find(Context context, String number) {
            PhoneNumber phoneNumber = null;

            Cursor cursor = null;

            try {
                String accountId = "";
                if (AllerenApp.getAccount() != null) {
                    accountId = AllerenApp.getAccount().getId();
                }
                cursor = context.getContentResolver().query(AllerenApp.getNumbersUrl(),
                        PROJECTION_NUMBER, NUMBER_NUMBER + " = ? AND " + NUMBER_ACCOUNT_ID
                                + " = ?",
                        new String[]{String.valueOf(PhoneNumber.encodeNumber(number)), accountId},
                        null);
                phoneNumber = parseNumber(cursor);
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return phoneNumber;
        }

        /**
         * Includes soft-deleted numbers and sorts active ones first. For example, rows (status 0,
         * Alpha), (1, Zed) and (1, Beta) come back as Beta, Zed, Alpha. The caller must close the
         * cursor.
         */
        public static Cursor findAll(Context context) {
            Cursor cursor = null;
            String accountId = "";
            if (AllerenApp.getAccount() != null)
                accountId = AllerenApp.getAccount().getId();

            cursor = context.getContentResolver().query(AllerenApp.getNumbersUrl(), PROJECTION_NUMBER, NUMBER_ACCOUNT_ID + " = ?", new String[]{accountId}, NUMBER_STATUS + " DESC ," + NUMBER_NAME + " ASC");
            return cursor;
        }

        // numbers of the account whose expiresAt lies in the future
        public static Cursor findActiveNumbers(Context context) {
            Cursor cursor = null;

            String accountId = "";
            if (AllerenApp.getAccount() != null)
                accountId = AllerenApp.getAccount().getId();

            // The current time in milliseconds since the epoch is written into the SQL as a
            // literal, not bound as an argument. expiresAt must use the same unit for the test to
            // hold: with now at 5000, a row expiring at 5001 is returned and one at 5000 is not.
            long now_date = new Date().getTime();
            cursor = context.getContentResolver().query(AllerenApp.getNumbersUrl(), PROJECTION_NUMBER, NUMBER_ACCOUNT_ID + " = ? AND " + NUMBER_EXPIRES_AT + " > " + now_date, new String[]{accountId}, NUMBER_STATUS + " DESC ," + NUMBER_NAME + " ASC");
            return cursor;
        }

        /**
         * Notifies observers of the numbers URI after the insert.
         */
        public static void insert(Context context, PhoneNumber phoneNumber) {

            context.getContentResolver().insert(AllerenApp.getNumbersUrl(),
                    toContent(phoneNumber));
            context.getContentResolver().notifyChange(AllerenApp.getNumbersUrl(), null);
        }

        /**
         * Rewrites every column of the row with this id, and reports whether any row changed.
         */
        public static boolean update(Context context, PhoneNumber phoneNumber) {
            int result = context.getContentResolver().update(AllerenApp.getNumbersUrl(), toContent(phoneNumber), NUMBER_ID + " = ?", new String[]{phoneNumber.getId()});

            context.getContentResolver().notifyChange(AllerenApp.getNumbersUrl(), null);
            return result > 0;
        }

        /*
        * Removes the number from the database
        *
        * */
        public static boolean reallyDelete(Context context, PhoneNumber phoneNumber) {
            int result = context.getContentResolver().delete(AllerenApp.getNumbersUrl(),
                    NUMBER_ID + " = ?", new String[]{phoneNumber.getId()});

            context.getContentResolver().notifyChange(AllerenApp.getNumbersUrl(), null);
            return result > 0;
        }

        /*
        * Marks as Deleted
        * */
        public static boolean delete(Context context, PhoneNumber phoneNumber) {
            // After this the row reads back with status false and sorts after active numbers in
            // findAll. It stays in the table until reallyDelete removes it.
            phoneNumber.setStatus(0);
            return update(context, phoneNumber);
        }
    }

    /**
     * Helpers for the events table. Visible events have status 1. The deleteAllBy methods set the
     * status to 0, and every filtered findAll, findDistinctByOtherNumber and hasUnread require 1.
     */
    public static class Events {
        /**
         * Counts all of the current account's events, including those with status 0. The sort
         * clause has no effect on the count, and exceptions propagate after the cursor is closed.
         */
        public static int count(Context context) {
            int count = 0;
            Cursor cursor = null;
            try {
                String accountId = "";
                if (AllerenApp.getAccount() != null) {
                    accountId = AllerenApp.getAccount().getId();
                }
                cursor = context.getContentResolver().query(AllerenApp.getEventsUrl(),
                        PROJECTION_EVENT, EVENT_ACCOUNT_ID + " = ?", new String[]{accountId},
                        EVENT_TIMESTAMP + " ASC");
                count = cursor == null ? 0 : cursor.getCount();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }

        /**
         * The account id is bound twice, first into the subquery and then into the outer filter,
         * in that order. If two events share the latest timestamp, both rows come back and
         * parseEvent returns whichever the cursor yields first. No events gives null, and query
         * errors propagate.
         */
        public static History findLatest(Context context) {
            String accountId = "";

            if (AllerenApp.getAccount() != null)
                accountId = AllerenApp.getAccount().getId();
            // the newest of this account's events, not of every account's
            Cursor cursor = context.getContentResolver().query(AllerenApp.getEventsUrl(),
                    PROJECTION_EVENT, EVENT_TIMESTAMP + " =" + " (SELECT MAX(o." + EVENT_TIMESTAMP
                            + ")" + " FROM " + EVENT_TABLE + " AS o WHERE o." + EVENT_ACCOUNT_ID + " = ?) AND "
                            + EVENT_ACCOUNT_ID + " = ?",
                    new String[]{accountId, accountId}, EVENT_TIMESTAMP + " DESC ");
            try {
                return parseEvent(cursor);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Matches the event id across all accounts. Returns null when nothing matches, or after a
         * logged exception.
         */
        public static History find(Context context, String id) {
            History msg_event = null;
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(AllerenApp.getEventsUrl(),
                        PROJECTION_EVENT, EVENT_ID + " = ?", new String[]{id}, null);
                msg_event = parseEvent(cursor);
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return msg_event;
        }

        /**
         * Returns every event of the current account, including soft-deleted ones, oldest first.
         * The caller must close the cursor.
         */
        public static Cursor findAll(Context context) {
            String accountId = "";
            if (AllerenApp.getAccount() != null)
                accountId = AllerenApp.getAccount().getId();
            Cursor cursor = context.getContentResolver().query(AllerenApp.getEventsUrl(), PROJECTION_EVENT,EVENT_ACCOUNT_ID + " = ?", new String[]{accountId}, EVENT_TIMESTAMP + " ASC");
            return cursor;
        }

        /**
         * Returns one row per conversation of the given number: the newest visible event for each
         * otherNumber, newest conversation first. For example, events with otherNumber A at times
         * 10 and 20 and with B at 15 give A@20 and then B@15.
         */
        public static Cursor findDistinctByOtherNumber(Context context, String phoneNumber) {

            String accountId = "";
            if (AllerenApp.getAccount() != null) {
                accountId = AllerenApp.getAccount().getId();
            }
            // The correlated subquery refers to the outer row as e, the alias that query gives the
            // events table. Changing that alias in query breaks this selection.
            String SELECTION = EVENT_ACCOUNT_ID + " = ?" + " AND " + EVENT_NUMBER + " = ?" +
                    " AND " + EVENT_STATUS + " = ?" + " AND " + EVENT_TIMESTAMP + " = (SELECT MAX(s."+
                    EVENT_TIMESTAMP +") FROM "+EVENT_TABLE+ " AS s WHERE s."+EVENT_STATUS+" = ? AND s."
                    +EVENT_NUMBER+" = e."+EVENT_NUMBER + " AND s."+EVENT_OTHER_NUMBER+" = e."+EVENT_OTHER_NUMBER+" )";

            // The arguments are bound in order: account id, encoded number, 1 for the outer status
            // and 1 for the subquery status.
            Cursor cursor = context.getContentResolver().query(AllerenApp.getEventsUrl(),
                    PROJECTION_EVENT, SELECTION,
                    new String[]{accountId, String.valueOf(PhoneNumber.encodeNumber(phoneNumber)), String.valueOf(1), String.valueOf(1)},
                    EVENT_TIMESTAMP + " DESC");
            return cursor;
        }

        /**
         * True when the number has at least one incoming, unread, visible event in the current
         * account. The direction is compared by its ordinal. A null cursor or a logged exception
         * gives false.
         */
        public static boolean hasUnread(Context context, String phoneNumber) {
            Cursor cursor = null;
            try {
                String accoundId = "";
                if (AllerenApp.getAccount() != null)
                    accoundId = AllerenApp.getAccount().getId();

                cursor = context.getContentResolver().query(AllerenApp.getEventsUrl(), PROJECTION_EVENT,EVENT_ACCOUNT_ID + " = ?" + " AND " + EVENT_NUMBER + " = ?" + " AND " + EVENT_UNREAD + " = ?" + " AND " + EVENT_STATUS + " = ?" + " AND " + EVENT_DIRECTION + " = ?", new String[]{accoundId, String.valueOf(PhoneNumber.encodeNumber(phoneNumber)), String.valueOf(1), String.valueOf(1),  String.valueOf(History.Direction.Incoming.ordinal())}, EVENT_TIMESTAMP + " ASC");

                return cursor == null ? false : cursor.getCount() > 0;
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }

        /**
         * Adds an otherNumber condition to the check above. otherNumber is bound exactly as
         * passed, unlike phoneNumber, so it must already be in the encoded form stored in the
         * table to match.
         */
        public static boolean hasUnread(Context context, String phoneNumber, String otherNumber) {
            Cursor cursor = null;
            try {
                String accoundId = "";
                Account account = AllerenApp.getAccount();
                if (account != null)
                    accoundId = account.getId();

                cursor = context.getContentResolver().query(AllerenApp.getEventsUrl(), PROJECTION_EVENT,EVENT_ACCOUNT_ID + " = ?" + " AND " + EVENT_NUMBER + " = ?" + " AND " + EVENT_OTHER_NUMBER + " = ?" + " AND " + EVENT_UNREAD + " = ?" + " AND " + EVENT_STATUS + " = ?"  + " AND " + EVENT_DIRECTION + " = ?", new String[]{accoundId, String.valueOf(PhoneNumber.encodeNumber(phoneNumber)), otherNumber, String.valueOf(1), String.valueOf(1),  String.valueOf(History.Direction.Incoming.ordinal())}, EVENT_TIMESTAMP + " ASC");
                return cursor == null ? false : cursor.getCount() > 0;
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }

        /**
         * Stores unread as 0 on every row with this number and otherNumber pair, in any account.
         * Both values are bound as passed, without encodeNumber. No change notification is sent,
         * so observers learn of the update only on their next query.
         */
        public static void markRead(Context context, String phoneNumber, String otherNumber) {

            ContentValues contentValues = new ContentValues();
            contentValues.put(EVENT_UNREAD, false);
            context.getContentResolver().update(AllerenApp.getEventsUrl(),
                    contentValues,
                    EVENT_NUMBER + " = ?" + " AND " + EVENT_OTHER_NUMBER + " = ?", new
                            String[]{phoneNumber, otherNumber});
        }

        /**
         * Returns the visible events of one number in the current account, oldest first.
         */
        public static Cursor findAll(Context context, String number) {
            String accoundId = "";
            if (AllerenApp.getAccount() != null)
                accoundId = AllerenApp.getAccount().getId();
            Cursor cursor = context.getContentResolver().query(AllerenApp.getEventsUrl(), PROJECTION_EVENT,
                    EVENT_ACCOUNT_ID + " = ?" + " AND " + EVENT_NUMBER + " = ?" + " AND " + EVENT_STATUS + " = ?", new String[]{accoundId, String.valueOf(PhoneNumber.encodeNumber(number)), String.valueOf(1)}, EVENT_TIMESTAMP + " ASC");
            return cursor;
        }

        /**
         * Narrows the query to one conversation by encoding both numbers, and returns its visible
         * events, oldest first.
         */
        public static Cursor findAll(Context context, String phoneNumber, String otherNumber) {

            String accoundId = "";
            if (AllerenApp.getAccount() != null)
                accoundId = AllerenApp.getAccount().getId();
            Cursor cursor = context.getContentResolver().query(AllerenApp.getEventsUrl(), PROJECTION_EVENT,
                    EVENT_ACCOUNT_ID + " = ?" + " AND " + EVENT_NUMBER + " = ?" + " AND " + EVENT_OTHER_NUMBER + " = ?" +
                            " AND " + EVENT_STATUS + " = ?", new String[]{accoundId, String.valueOf(PhoneNumber.encodeNumber(phoneNumber)), String.valueOf(PhoneNumber.encodeNumber(otherNumber)), String.valueOf(1)}, EVENT_TIMESTAMP + " ASC");
            return cursor;
        }

        /**
         * Adds a filter on the event type, compared by its ordinal.
         */
        public static Cursor findAll(Context context, String phoneNumber, String otherNumber, History.Type type) {
            String accoundId = "";
            if (AllerenApp.getAccount() != null)
                accoundId = AllerenApp.getAccount().getId();
            Cursor cursor = context.getContentResolver().query(AllerenApp.getEventsUrl(), PROJECTION_EVENT,
                    EVENT_ACCOUNT_ID + " = ?" + " AND " + EVENT_NUMBER + " = ?" + " AND " + EVENT_OTHER_NUMBER + " = ?" + " AND " + EVENT_TYPE + " = ?" + " AND " + EVENT_STATUS + " = ?", new String[]{accoundId, String.valueOf(PhoneNumber.encodeNumber(phoneNumber)), String.valueOf(PhoneNumber.encodeNumber(otherNumber)), String.valueOf(type.ordinal()), String.valueOf(1)}, EVENT_TIMESTAMP + " ASC");

            return cursor;
        }

        /**
         * The notify flag lets callers that insert many events send one notification at the end
         * instead of one per row.
         */
        public static void insert(Context context, History msg_event, boolean notify) {
            context.getContentResolver().insert(AllerenApp.getEventsUrl(),
                    toContent(msg_event));
            if (notify)
            context.getContentResolver().notifyChange(AllerenApp.getEventsUrl(), null);
        }

        /**
         * Builds one insert operation per History and submits them in a single batch. An empty
         * list gives an empty batch, and the notification is still sent when notify is true.
         */
        public static void bulkInsert(Context context, List<History> msgEventList, boolean notify) {
            ArrayList<ContentProviderOperation> operationArrayList =
                    new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < msgEventList.size(); i++) {
                operationArrayList.add(ContentProviderOperation.newInsert(AllerenApp.getEventsUrl())
                        .withValues(toContent(msgEventList.get(i))).build());
            }

            try {
                // AllerenApp.getAuthority must name this provider for the batch to run inside the
                // one transaction that applyBatch below opens. A failure is logged and not
                // rethrown.
                context.getContentResolver().applyBatch(AllerenApp.getAuthority(), operationArrayList);
            } catch (Exception ex) {
                Log.e(TAG, "Fail to apply batch events.", ex);
                Crittercism.logHandledException(ex);
            }
            // The notification is sent even when the batch failed and was rolled back.
            if (notify) {
                context.getContentResolver().notifyChange(AllerenApp.getEventsUrl(), null);
            }

        }

        /**
         * Replaces the row stored under oldId with msg_event's values, its new id included. If no
         * row changes, or the update throws, the oldId row is deleted instead. For example,
         * updating tmp1 to server id abc, when abc was already saved, breaks the id primary key,
         * so tmp1 is removed and abc stays.
         */
        public static void updateTempEvent(Context context, History msg_event, String oldId, boolean notify) {
            try {
                int result = context.getContentResolver().update(AllerenApp.getEventsUrl(),
                        toContent(msg_event), EVENT_ID + " = ?", new String[]{oldId});
                if (result <= 0)
                    throw new Exception("Update Event Failed");
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
                Log.e(TAG, "UpdateTempEvent failed, was already inserted. Deleting temp event");
                context.getContentResolver().delete(AllerenApp.getEventsUrl(), EVENT_ID + " = ?",
                        new String[]{oldId});
            }
            if (notify)
                context.getContentResolver().notifyChange(AllerenApp.getEventsUrl(), null);
        }

        /**
         * Overwrites every column of the row with this id. The result count is not checked.
         */
        public static void update(Context context, History history, boolean notify) {
            context.getContentResolver().update(AllerenApp.getEventsUrl(), toContent(history),
                    EVENT_ID + " = ?",
                    new String[]{history.getId()});
            if (notify)
            context.getContentResolver().notifyChange(AllerenApp.getEventsUrl(), null);
        }

        /**
         * Removes the row itself, unlike the deleteAllBy methods, which only hide rows.
         */
        public static void delete(Context context, History history, boolean notify) {
            context.getContentResolver().delete(AllerenApp.getEventsUrl(), EVENT_ID + " = ?",
                    new String[]{history.getId()});
            if (notify)
            context.getContentResolver().notifyChange(AllerenApp.getEventsUrl(), null);
        }

        /**
         * Soft-deletes the number's events in every conversation by setting their status to 0. The
         * filtered queries above then skip them, but the rows stay in the table.
         */
        public static void deleteAllByNumber(Context context, String number) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(EVENT_STATUS, 0);
            context.getContentResolver().update(AllerenApp.getEventsUrl(), contentValues,
                    EVENT_NUMBER + " = ?",
                    new String[]{String.valueOf(PhoneNumber.encodeNumber(number))});
            context.getContentResolver().notifyChange(AllerenApp.getEventsUrl(), null);
        }

        /**
         * Hides every event whose otherNumber matches the history's, encoded the same way as on
         * insert.
         */
        public static void deleteAllByOtherNumber(Context context, History history) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(EVENT_STATUS, 0);
            context.getContentResolver().update(AllerenApp.getEventsUrl(), contentValues,
                    EVENT_OTHER_NUMBER + " = ?",
                    new String[]{String.valueOf(PhoneNumber.encodeNumber(history.getOtherNumber()))});

            context.getContentResolver().notifyChange(AllerenApp.getEventsUrl(), null);
        }
    }

    /**
     * Helpers for the blocked_numbers table. Lookups are scoped to the current account, while
     * update and delete match on the number text alone.
     */
    public static class BlockedNumbers {

        /**
         * Counts the current account's blocked numbers. Exceptions propagate, and the cursor is
         * closed in finally.
         */
        public static int count(Context context) {
            Cursor cursor = null;
            try {
                cursor = findAll(context);
                return cursor == null ? 0 : cursor.getCount();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Compares the raw number text with the stored text, without encodeNumber, within the
         * current account. Exceptions are dropped without logging and give null.
         */
        public static BlockedNumber find(Context context, String number) {
            BlockedNumber blockedNumber = null;
            Cursor cursor = null;
            String accoundId = "";
            if (AllerenApp.getAccount() != null)
                accoundId = AllerenApp.getAccount().getId();
            try {
                cursor = context.getContentResolver().query(AllerenApp.getBlockedNumbersUrl(),
                        PROJECTION_BLOCKED_NUMBER,
                        BLOCKED_NUMBER + " = ? AND " + BLOCKED_ACC_ID + " = ?",
                        new String[]{number, accoundId}, null);
                blockedNumber = parseBlockedNumber(cursor);
            } catch (Exception ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return blockedNumber;
        }

        /**
         * Returns the first blocked number of the current account, in no fixed order, or null when
         * there is none.
         */
        public static BlockedNumber find(Context context) {
            BlockedNumber blockedNumber = null;
            Cursor cursor = null;
            String accoundId = "";
            if (AllerenApp.getAccount() != null)
                accoundId = AllerenApp.getAccount().getId();
            try {
                cursor = context.getContentResolver().query(AllerenApp.getBlockedNumbersUrl(),
                        PROJECTION_BLOCKED_NUMBER, BLOCKED_ACC_ID + " = ?",
                        new String[]{accoundId}, null);
                blockedNumber = parseBlockedNumber(cursor);
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return blockedNumber;
        }

        /**
         * Returns the current account's blocked numbers unsorted. The caller must close the
         * cursor.
         */
        public static Cursor findAll(Context context) {
            String accoundId = "";
            if (AllerenApp.getAccount() != null)
                accoundId = AllerenApp.getAccount().getId();
            Cursor cursor = context.getContentResolver().query(AllerenApp.getBlockedNumbersUrl(),
                    PROJECTION_BLOCKED_NUMBER, BLOCKED_ACC_ID + " = ?",
                    new String[]{accoundId}, null);
            return cursor;
        }

        /**
         * Notifies observers of the blocked numbers URI after the insert.
         */
        public static void insert(Context context, BlockedNumber blockedNumber) {
            context.getContentResolver().insert(AllerenApp.getBlockedNumbersUrl(),
                    toContent(blockedNumber));
            context.getContentResolver().notifyChange(AllerenApp.getBlockedNumbersUrl(), null);
        }

        /**
         * Finds the row by its number text rather than its id, and rewrites every column from the
         * object.
         */
        public static boolean update(Context context, BlockedNumber blockedNumber) {
            int result = context.getContentResolver().update(AllerenApp.getBlockedNumbersUrl(),
                    toContent(blockedNumber), BLOCKED_NUMBER + " = ?",
                    new String[]{blockedNumber.getNumber()});
            context.getContentResolver().notifyChange(AllerenApp.getBlockedNumbersUrl(), null);
            return result > 0;
        }

        /**
         * Deletes every row with this number text in any account, and reports whether any row was
         * removed.
         */
        public static boolean delete(Context context, BlockedNumber blockedNumber) {
            int result = context.getContentResolver().delete(AllerenApp.getBlockedNumbersUrl(),
                    BLOCKED_NUMBER + " = ?", new String[]{blockedNumber.getNumber()});
            context.getContentResolver().notifyChange(AllerenApp.getBlockedNumbersUrl(), null);
            return result > 0;
        }

    }

    /**
     * getWritableDatabase runs SQLiteHelper's onCreate, onUpgrade or onDowngrade, as the stored
     * version requires, before it returns. The schema is therefore current before any query
     * reaches this provider.
     */
    @Override
    public boolean onCreate() {
        _sqLiteHelper = new SQLiteHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        _sqLiteDatabase = _sqLiteHelper.getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Runs the query on the matched table under an alias, so callers may refer to that alias in
     * their selection. Returns null when no pattern matches.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArguments, String sort) {
        Cursor cr = null;
        if (ACCOUNTS_PATTERN.matcher(uri.toString()).matches()) {
            // accounts, blocked numbers and contacts use alias a, numbers uses n, and events and
            // interviews use e. Events.findDistinctByOtherNumber relies on e.
            cr = _sqLiteDatabase.query(ACCOUNT_TABLE + " AS a", projection, selection, selectionArguments, null, null, sort);
        } else if (BLOCKED_PATTERN.matcher(uri.toString()).matches()) {
            cr = _sqLiteDatabase.query(BLOCKED_TABLE + " AS a", projection, selection, selectionArguments, null, null, sort);
        } else if (CONTACTS_PATTERN.matcher(uri.toString()).matches()) {
            cr = _sqLiteDatabase.query(CONTACTS_TABLE + " AS a", projection, selection, selectionArguments, null, null, sort);
        } else if (NUMBERS_PATTERN.matcher(uri.toString()).matches()) {
            cr = _sqLiteDatabase.query(NUMBER_TABLE + " AS n", projection, selection, selectionArguments, null, null, sort);
        } else if (EVENTS_PATTERN.matcher(uri.toString()).matches()) {
            cr = _sqLiteDatabase.query(EVENT_TABLE + " AS e", projection, selection, selectionArguments, null, null, sort);
        } else if (INTERVIEWS_PATTERN.matcher(uri.toString()).matches()) {
            cr = _sqLiteDatabase.query(INTERVIEWS_TABLE + " AS e", projection, selection, selectionArguments, null, null, sort);
        }
        return cr;
    }

    /**
     * Runs every operation inside one SQLite transaction. If any operation throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back all of them. Inserts do
     * not throw on a SQL failure, however: a duplicate id gives a result URI ending in /-1, and
     * the batch goes on.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        _sqLiteDatabase.beginTransaction();
        try {
            int operationSize = operations.size();
            ContentProviderResult[] contentProviderResults = new ContentProviderResult[operationSize];
            for (int i = 0; i < operationSize; i++) {
                // ContentProviderOperation.apply calls this provider's insert, update or delete.
                // It receives the results so far and the current index, so a later operation can
                // refer back to an earlier result.
                contentProviderResults[i] = operations.get(i).apply(this, contentProviderResults, i);
            }
            _sqLiteDatabase.setTransactionSuccessful();
            return contentProviderResults;
        } finally {
            _sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Writes are synchronized on the provider instance, so insert, update and delete on one
     * instance never overlap, while query runs outside that lock.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues contentValues) {
        long rowId = -1;
        // An unmounted external storage state is only reported to Crittercism; the write continues
        // either way.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Crittercism.logHandledException(new Exception("Media is not mounted"));
        }
        if (ACCOUNTS_PATTERN.matcher(uri.toString()).matches()) {
            rowId = _sqLiteDatabase.insert(ACCOUNT_TABLE, null, contentValues);
        } else if (BLOCKED_PATTERN.matcher(uri.toString()).matches()) {
            rowId = _sqLiteDatabase.insert(BLOCKED_TABLE, null, contentValues);
        } else if (INTERVIEWS_PATTERN.matcher(uri.toString()).matches()) {
            rowId = _sqLiteDatabase.insert(INTERVIEWS_TABLE, null, contentValues);
        } else if (CONTACTS_PATTERN.matcher(uri.toString()).matches()) {
            rowId = _sqLiteDatabase.insert(CONTACTS_TABLE, null, contentValues);
        } else if (NUMBERS_PATTERN.matcher(uri.toString()).matches()) {
            rowId = _sqLiteDatabase.insert(NUMBER_TABLE, null, contentValues);
        } else if (EVENTS_PATTERN.matcher(uri.toString()).matches()) {
            rowId = _sqLiteDatabase.insert(EVENT_TABLE, null, contentValues);
        }
        // SQLiteDatabase.insert returns -1 on failure, for example a duplicate primary key, and
        // rowId stays -1 when no pattern matched. The returned URI then ends in /-1 rather than
        // being null.
        return Uri.parse(uri.toString() + "/" + rowId);
    }

    /**
     * A null selection deletes every row of the matched table. Returns -1 when no pattern matched.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArguments) {
        int deleteCount = -1;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Crittercism.logHandledException(new Exception("Media is not mounted"));
        }
        if (ACCOUNTS_PATTERN.matcher(uri.toString()).matches()) {
            deleteCount = _sqLiteDatabase.delete(ACCOUNT_TABLE, selection, selectionArguments);
        } else if (INTERVIEWS_PATTERN.matcher(uri.toString()).matches()) {
            deleteCount = _sqLiteDatabase.delete(INTERVIEWS_TABLE, selection, selectionArguments);
        } else if (BLOCKED_PATTERN.matcher(uri.toString()).matches()) {
            deleteCount = _sqLiteDatabase.delete(BLOCKED_TABLE, selection, selectionArguments);
        } else if (CONTACTS_PATTERN.matcher(uri.toString()).matches()) {
            deleteCount = _sqLiteDatabase.delete(CONTACTS_TABLE, selection, selectionArguments);
        } else if (NUMBERS_PATTERN.matcher(uri.toString()).matches()) {
            deleteCount = _sqLiteDatabase.delete(NUMBER_TABLE, selection, selectionArguments);
        } else if (EVENTS_PATTERN.matcher(uri.toString()).matches()) {
            deleteCount = _sqLiteDatabase.delete(EVENT_TABLE, selection, selectionArguments);
        }
        return deleteCount;
    }

    /**
     * Returns the number of changed rows, or -1 when no pattern matched. A null selection updates
     * every row of the table.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgument) {
        int updateCount = -1;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Crittercism.logHandledException(new Exception("Media is not mounted"));
        }
        if (ACCOUNTS_PATTERN.matcher(uri.toString()).matches()) {
            updateCount = _sqLiteDatabase.update(ACCOUNT_TABLE, contentValues, selection, selectionArgument);
        } else if (INTERVIEWS_PATTERN.matcher(uri.toString()).matches()) {
            updateCount = _sqLiteDatabase.update(INTERVIEWS_TABLE, contentValues, selection, selectionArgument);
        } else if (BLOCKED_PATTERN.matcher(uri.toString()).matches()) {
            updateCount = _sqLiteDatabase.update(BLOCKED_TABLE, contentValues, selection, selectionArgument);
        } else if (CONTACTS_PATTERN.matcher(uri.toString()).matches()) {
            updateCount = _sqLiteDatabase.update(CONTACTS_TABLE, contentValues, selection, selectionArgument);
        } else if (NUMBERS_PATTERN.matcher(uri.toString()).matches()) {
            updateCount = _sqLiteDatabase.update(NUMBER_TABLE, contentValues, selection, selectionArgument);
        } else if (EVENTS_PATTERN.matcher(uri.toString()).matches()) {
            updateCount = _sqLiteDatabase.update(EVENT_TABLE, contentValues, selection, selectionArgument);
        }
        return updateCount;
    }

    /**
     * Creates the schema for a new database and moves an existing one forward or back through the
     * version checks below.
     */
    public static class SQLiteHelper extends SQLiteOpenHelper {

        /**
         * Stops onCreate from running its CREATE statements twice on the same helper object. Each
         * new helper, as DataProvider.onCreate builds, starts false.
         */
        private boolean created = false;

        public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            if (!created) {
                created = true;

                // Column types BOOLEAN and DECIMAL get NUMERIC affinity in SQLite, so flags stored
                // as 1 or 0 compare equal to the text "1" or "0" bound by the helper queries.
                sqLiteDatabase.execSQL("CREATE TABLE " + ACCOUNT_TABLE + " ("
                        + "'" + ACCOUNT_ID + "' TEXT PRIMARY KEY,"
                        + "'" + ACCOUNT_USERNAME + "' TEXT,"
                        + "'" + ACCOUNT_PASSWORD + "' TEXT,"
                        + "'" + ACCOUNT_REFERRAL_CODE + "' TEXT,"
                        + "'" + ACCOUNT_TESTS + "' TEXT,"
                        + "'" + ACCOUNT_BALANCE + "' DECIMAL,"
                        + "'" + ACCOUNT_TIMESTAMP + "' INTEGER,"
                        + "'" + ACCOUNT_SIGNED_IN + "' BOOLEAN"
                        + ");");

                // Indexes username, the column Accounts.find(context, username) filters on and
                // Accounts.findAll sorts by.
                sqLiteDatabase.execSQL("CREATE INDEX a_u_idx ON " + ACCOUNT_TABLE + " ("
                        + ACCOUNT_USERNAME + " ASC);");

                //Contacts
                sqLiteDatabase.execSQL("CREATE TABLE " + CONTACTS_TABLE + " (" +
                        "'" + CONTACT_ID + "' TEXT PRIMARY KEY," +
                        "'" + CONTACT_ACC + "' TEXT," +
                        "'" + CONTACT_NAME + "' TEXT," +
                        "'" + CONTACT_NUMBERS + "' TEXT," +
                        "'" + CONTACT_PHOTO + "' TEXT," +
                        "'" + CONTACT_LOCAL_PHOTO + "' TEXT" +
                        ");");

                // Indexes name, the column the contact lists sort by and findByName compares.
                sqLiteDatabase.execSQL("CREATE INDEX c_u_idx ON " + CONTACTS_TABLE + " ("
                        + CONTACT_NAME + " ASC);");

                //Blocked Numbers
                sqLiteDatabase.execSQL("CREATE TABLE " + BLOCKED_TABLE + " ("
                        + "'" + BLOCKED_ID + "' TEXT PRIMARY KEY,"
                        + "'" + BLOCKED_ACC_ID + "' TEXT,"
                        + "'" + BLOCKED_NUMBER + "' TEXT,"
                        + "'" + BLOCKED_CREATED_AT + "' INTEGER"
                        + ");");

                //Numbers
                sqLiteDatabase.execSQL("CREATE TABLE " + NUMBER_TABLE + " ("
                        + "'" + NUMBER_ID + "' TEXT PRIMARY KEY,"
                        + "'" + NUMBER_ACCOUNT_ID + "' TEXT,"
                        + "'" + NUMBER_STATUS + "' INTEGER,"
                        + "'" + NUMBER_TYPE + "' INTEGER,"
                        + "'" + NUMBER_CALLFORWARD + "' TEXT,"
                        + "'" + NUMBER_NAME + "' TEXT,"
                        + "'" + NUMBER_COUNTRY + "' TEXT,"
                        + "'" + NUMBER_EXPIRES_AT + "' INTEGER,"
                        + "'" + NUMBER_NUMBER + "' INTEGER,"
                        + "'" + NUMBER_RINGS + "' BOOLEAN,"
                        + "'" + NUMBER_VIBRATES + "' BOOLEAN,"
                        + "'" + NUMBER_NOTIFICATIONS + "' BOOLEAN,"
                        + "'" + NUMBER_ON_DEMAND + "' BOOLEAN,"
                        + "'" + NUMBER_BALANCE + "' DECIMAL,"
                        + "'" + NUMBER_PRICE_VOICE + "' DECIMAL,"
                        + "'" + NUMBER_PRICE_TEXT + "' DECIMAL,"
                        + "'" + NUMBER_TIMESTAMP + "' INTEGER,"
                        + "'" + NUMBER_VOICEMAIL + "' TEXT,"
                        + "'" + NUMBER_SENDTOVOICEMAIL + "' BOOLEAN,"
                        + "'" + NUMBER_IS_SUBSCRIBED + "' BOOLEAN"
                        + ");");

                // Indexes the encoded number, the column Numbers.find filters on.
                sqLiteDatabase.execSQL("CREATE INDEX n_n_idx ON " + NUMBER_TABLE + " ("
                        + NUMBER_NUMBER + " ASC);");

                //Events
                sqLiteDatabase.execSQL("CREATE TABLE " + EVENT_TABLE + " ("
                        + "'" + EVENT_ID + "' TEXT PRIMARY KEY,"
                        + "'" + EVENT_ACCOUNT_ID + "' TEXT,"
                        + "'" + EVENT_TYPE + "' INTEGER,"
                        + "'" + EVENT_DIRECTION + "' INTEGER,"
                        + "'" + EVENT_NUMBER + "' INTEGER,"
                        + "'" + EVENT_OTHER_NUMBER + "' INTEGER,"
                        + "'" + EVENT_LENGTH + "' INTEGER,"
                        + "'" + EVENT_DURATION + "' INTEGER,"
                        + "'" + EVENT_URL + "' TEXT,"
                        + "'" + EVENT_TEXT + "' TEXT,"
                        + "'" + EVENT_COSTS + "' DECIMAL,"
                        + "'" + EVENT_UNREAD + "' BOOLEAN,"
                        + "'" + EVENT_FORWARDED + "' BOOLEAN,"
                        + "'" + EVENT_STATUS + "' BOOLEAN,"
                        + "'" + EVENT_TWILIOSTATUS + "' TEXT,"
                        + "'" + EVENT_TIMESTAMP + "' INTEGER"
                        + ");");

                // This column set must stay equal to what onUpgrade builds in steps, because
                // parseInterview reads every column in PROJECTION_INTERVIEW.
                sqLiteDatabase.execSQL("CREATE TABLE " + INTERVIEWS_TABLE + " ("
                        + "'" + INTERVIEWS_ID + "' TEXT PRIMARY KEY,"
                        + "'" + INTERVIEWS_ACC + "' TEXT,"
                        + "'" + INTERVIEWS_INTERVIEW + "' TEXT,"
                        + "'" + INTERVIEWS_BOOKED + "' INTEGER,"
                        + "'" + INTERVIEWS_BOOKED_AT + "' LONG,"
                        + "'" + INTERVIEWS_DESCRIPTION + "' TEXT,"
                        + "'" + INTERVIEWS_DETAIL_IMAGE + "' TEXT,"
                        + "'" + INTERVIEWS_LIST_IMAGE + "' TEXT,"
                        + "'" + INTERVIEWS_DURATION + "' DECIMAL,"
                        + "'" + INTERVIEWS_DATE + "' INTEGER,"
                        + "'" + INTERVIEWS_PARTNER + "' TEXT,"
                        + "'" + INTERVIEWS_PHOTO_IMAGE + "' TEXT,"
                        + "'" + INTERVIEWS_PRICE + "' DECIMAL,"
                        + "'" + INTERVIEWS_RECORDINGS + "' TEXT,"
                        + "'" + INTERVIEWS_REFERALS + "' TEXT,"
                        + "'" + INTERVIEWS_IS_WINNER + "' INTEGER,"
                        + "'" + INTERVIEWS_STATUS + "' INTEGER,"
                        + "'" + INTERVIEWS_TICKETS + "' INTEGER,"
                        + "'" + INTERVIEWS_TICKETS_AVAILABLE + "' INTEGER,"
                        + "'" + INTERVIEWS_TITLE + "' TEXT,"
                        + "'" + INTERVIEWS_TWILIO_CALLER_ID + "' TEXT,"
                        + "'" + INTERVIEWS_IS_FUNDRAISER + "' INTEGER,"
                        + "'" + INTERVIEWS_FUNDRAISER_ALERT + "' TEXT,"
                        + "'" + INTERVIEWS_FUNDRAISER_TOS + "' TEXT"
                        + ");");
                // These indexes cover the number and otherNumber filters used by the Events
                // helpers, and the newest-timestamp lookup per conversation in
                // findDistinctByOtherNumber.
                sqLiteDatabase.execSQL("CREATE INDEX h_n_on_idx ON " + EVENT_TABLE + " ("
                        + EVENT_NUMBER + " ASC, " + EVENT_OTHER_NUMBER + " ASC);");

                sqLiteDatabase.execSQL("CREATE INDEX h_n_u_idx ON " + EVENT_TABLE + " ("
                        + EVENT_NUMBER + " ASC, " + EVENT_UNREAD + " ASC);");

                sqLiteDatabase.execSQL("CREATE INDEX h_n_on_ts_idx ON " + EVENT_TABLE + " ("
                        + EVENT_NUMBER + " ASC, " + EVENT_OTHER_NUMBER + " ASC, " +
                        EVENT_TIMESTAMP + " DESC);");

            }
        }

        /**
         * Each block runs when the stored version is at or below its number, so an old database
         * passes through every later block in order.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases older than version 8 lose their account, contact, number and event data:
            // those tables are dropped and onCreate builds the full current schema.
            if (oldVersion < 8) {
                db.execSQL("DROP TABLE " + ACCOUNT_TABLE);
                db.execSQL("DROP TABLE " + CONTACTS_TABLE);
                db.execSQL("DROP TABLE " + NUMBER_TABLE);
                db.execSQL("DROP TABLE " + EVENT_TABLE);
                onCreate(db);
            } else {
                // Version 8 adds the contacts table without acc and local_photo, which the
                // version-11 step adds, and adds four columns to numbers.
                if (oldVersion <= 8) {
                    db.execSQL("CREATE TABLE " + CONTACTS_TABLE + " (" +
                            "'" + CONTACT_ID + "' TEXT PRIMARY KEY," +
                            "'" + CONTACT_NAME + "' TEXT," +
                            "'" + CONTACT_NUMBERS + "' TEXT," +
                            "'" + CONTACT_PHOTO + "' TEXT" +
                            ");");

                    db.execSQL("CREATE INDEX c_u_idx ON " + CONTACTS_TABLE + " ("
                            + CONTACT_NAME + " ASC);");

                    db.execSQL("ALTER TABLE " + NUMBER_TABLE + " ADD COLUMN " + NUMBER_CALLFORWARD
                            + " TEXT;");
                    db.execSQL("ALTER TABLE " + NUMBER_TABLE + " ADD COLUMN " + NUMBER_VIBRATES
                            + " BOOLEAN;");
                    db.execSQL("ALTER TABLE " + NUMBER_TABLE + " ADD COLUMN " + NUMBER_VOICEMAIL
                            + " TEXT;");
                    db.execSQL("ALTER TABLE " + NUMBER_TABLE + " ADD COLUMN "
                            + NUMBER_SENDTOVOICEMAIL + " BOOLEAN;");
                }
                // Adds the forwarded flag that toContent(History) writes and parseEvent reads.
                if (oldVersion <= 9) {
                    db.execSQL("ALTER TABLE " + EVENT_TABLE + " ADD COLUMN " + EVENT_FORWARDED + " BOOLEAN;");
                }
                // Adds the referral code column to accounts.
                if (oldVersion <= 10) {
                    db.execSQL("ALTER TABLE " + ACCOUNT_TABLE + " ADD COLUMN " + ACCOUNT_REFERRAL_CODE + " TEXT;");
                }
                // Adds the tests column, the blocked numbers table and the two contact columns
                // that version 8 left out.
                if (oldVersion <= 11) {
                    db.execSQL("ALTER TABLE " + ACCOUNT_TABLE + " ADD COLUMN " + ACCOUNT_TESTS + " TEXT;");
                    db.execSQL("CREATE TABLE " + BLOCKED_TABLE + " ("
                            + "'" + BLOCKED_ID + "' TEXT PRIMARY KEY,"
                            + "'" + BLOCKED_ACC_ID + "' TEXT,"
                            + "'" + BLOCKED_NUMBER + "' TEXT,"
                            + "'" + BLOCKED_CREATED_AT + "' INTEGER"
                            + ");");
                    db.execSQL("ALTER TABLE " + CONTACTS_TABLE + " ADD COLUMN " + CONTACT_LOCAL_PHOTO + " TEXT;");
                    db.execSQL("ALTER TABLE " + CONTACTS_TABLE + " ADD COLUMN " + CONTACT_ACC + " TEXT;");
                }
                // Creates interviews without the winner and fundraiser columns. For a database at
                // version 12, this block and then the blocks for 14 and 16 add those columns,
                // ending with the same columns as onCreate.
                if (oldVersion <= 12) {
                    db.execSQL("CREATE TABLE " + INTERVIEWS_TABLE + " ("
                            + "'" + INTERVIEWS_ID + "' TEXT PRIMARY KEY,"
                            + "'" + INTERVIEWS_ACC + "' TEXT,"
                            + "'" + INTERVIEWS_INTERVIEW + "' TEXT,"
                            + "'" + INTERVIEWS_BOOKED + "' INTEGER,"
                            + "'" + INTERVIEWS_BOOKED_AT + "' LONG,"
                            + "'" + INTERVIEWS_DESCRIPTION + "' TEXT,"
                            + "'" + INTERVIEWS_DETAIL_IMAGE + "' TEXT,"
                            + "'" + INTERVIEWS_LIST_IMAGE + "' TEXT,"
                            + "'" + INTERVIEWS_DURATION + "' DECIMAL,"
                            + "'" + INTERVIEWS_DATE + "' INTEGER,"
                            + "'" + INTERVIEWS_PARTNER + "' TEXT,"
                            + "'" + INTERVIEWS_PHOTO_IMAGE + "' TEXT,"
                            + "'" + INTERVIEWS_PRICE + "' DECIMAL,"
                            + "'" + INTERVIEWS_RECORDINGS + "' TEXT,"
                            + "'" + INTERVIEWS_REFERALS + "' TEXT,"
                            + "'" + INTERVIEWS_STATUS + "' INTEGER,"
                            + "'" + INTERVIEWS_TICKETS + "' INTEGER,"
                            + "'" + INTERVIEWS_TICKETS_AVAILABLE + "' INTEGER,"
                            + "'" + INTERVIEWS_TITLE + "' TEXT,"
                            + "'" + INTERVIEWS_TWILIO_CALLER_ID + "' TEXT"
                            + ");");
                }
                // Adds the twiliostatus column read by parseEvent.
                if (oldVersion <= 13) {
                    db.execSQL("ALTER TABLE " + EVENT_TABLE + " ADD COLUMN " + EVENT_TWILIOSTATUS
                            + " TEXT;");
                }
                // Adds the three fundraiser columns to interviews.
                if (oldVersion <= 14) {
                    db.execSQL("ALTER TABLE " + INTERVIEWS_TABLE + " ADD COLUMN " +
                            INTERVIEWS_IS_FUNDRAISER + " INTEGER;");
                    db.execSQL("ALTER TABLE " + INTERVIEWS_TABLE + " ADD COLUMN " +
                            INTERVIEWS_FUNDRAISER_ALERT + " TEXT;");
                    db.execSQL("ALTER TABLE " + INTERVIEWS_TABLE + " ADD COLUMN " +
                            INTERVIEWS_FUNDRAISER_TOS + " TEXT;");
                }
                // Adds the subscription flag read by parseNumber.
                if (oldVersion <= 15) {
                    db.execSQL("ALTER TABLE " + NUMBER_TABLE + " ADD COLUMN " +
                            NUMBER_IS_SUBSCRIBED + " BOOLEAN;");
                }
                // Adds the winner flag. After this block an upgraded interviews table has every
                // column in PROJECTION_INTERVIEW.
                if (oldVersion <= 16) {
                    db.execSQL("ALTER TABLE " + INTERVIEWS_TABLE + " ADD COLUMN " +
                            INTERVIEWS_IS_WINNER + " BOOLEAN;");

                }
            }
        }

        /**
         * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade.
         * Instead, all six tables are dropped and recreated empty, so every local row is lost.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE " + ACCOUNT_TABLE);
            db.execSQL("DROP TABLE " + CONTACTS_TABLE);
            db.execSQL("DROP TABLE " + NUMBER_TABLE);
            db.execSQL("DROP TABLE " + EVENT_TABLE);
            db.execSQL("DROP TABLE " + BLOCKED_TABLE);
            db.execSQL("DROP TABLE " + INTERVIEWS_TABLE);
            onCreate(db);
        }
    }
}
