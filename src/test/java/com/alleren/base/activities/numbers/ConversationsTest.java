/*
 * Robolectric tests for the conversations of one phone number: the overview of its conversations
 * and the screen for one other number. syncWork signs in and runs the numbers and events syncs on
 * the test thread, so the tables are filled before a screen is built. lastEvent reads the newest
 * stored event of a conversation, and row lays out a ListView to get its real child views. Each
 * test resets the SMSQueue singleton first, and the sending tests follow an outgoing text or
 * picture from its temporary placeholder to the server's id or to a failed status.
 */
package com.alleren.base.activities.numbers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alleren.base.AllerenApp;
import com.alleren.base.AppTestBase;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.activities.contacts.ContactEditor;
import com.alleren.base.adapters.ContactsAdapter;
import com.alleren.base.models.server.History;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;
import com.alleren.base.queues.SMSQueue;
import com.alleren.base.services.DataService;

import org.holoeverywhere.widget.Spinner;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversations of a number and the conversation with one contact. */
public class ConversationsTest extends AppTestBase {
    /**
     * The work number the tests act on, and the two contacts that have conversations with it in
     * the fixture.
     */
    private static final String WORK = "+14155550100", ALICE = "+14155550111", BOB = "+14155550122";

    @Before
    public void freshQueue() {
        // The queue keeps the context of its first caller, an earlier test's application.
        ReflectionHelpers.setStaticField(SMSQueue.class, "_instance", null);
        // Clearing the sending flag as well keeps a send left over from an earlier test from
        // blocking this one.
        ReflectionHelpers.setStaticField(SMSQueue.class, "isSending", false);
    }

    /**
     * Calls run() rather than start(), so both syncs finish on this thread, numbers before events,
     * before the work number is looked up.
     */
    private PhoneNumber syncWork() {
        signIn();
        new DataService.SynchronizeNumbersThread(app).run();
        new DataService.SynchronizeEventsThread(app).run();
        return DataProvider.Numbers.find(app, WORK);
    }


    /**
     * GoTo.Contact only starts an intent; the screen is then built from that intent.
     */
    private ConversationsContact open(PhoneNumber number, String other) {
        GoTo.Contact(number, other);
        return Robolectric.buildActivity(ConversationsContact.class, nextStarted()).setup().get();
    }

    /**
     * Returns the last row of the conversation's cursor, which the tests treat as the newest
     * event. The cursor is closed even if parsing throws.
     */
    private History lastEvent(String other) {
        Cursor c = DataProvider.Events.findAll(app, WORK, other);
        try {
            c.moveToLast();
            return DataProvider.parseEvent(c);
        } finally {
            c.close();
        }
    }

    /**
     * Measuring and laying out at 480x1600 makes the ListView create its child views. getChildAt
     * is offset by the first visible position, so a row outside the laid-out area comes back null.
     * Unlike a view built fresh from the adapter, this returns the child the screen really shows.
     */
    private static View row(ListView lv, int position) {
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 1600);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void type(Activity screen, String text) {
        ((TextView) screen.findViewById(R.id.conversationsContact_etMessage)).setText(text);
    }

    @Test
    public void overviewListsLatestEventPerConversationAndOpensIt() throws Exception {
        GoTo.Number(syncWork());
        ConversationsOverview screen = Robolectric.buildActivity(ConversationsOverview.class, nextStarted()).setup().get();
        final ListView lv = (ListView) screen.findViewById(R.id.conversationsOverview_lvConversations);
        // The adapter is set asynchronously, so the test waits for it and for its two
        // conversations.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        View first = row(lv, 0), second = row(lv, 1);
        assertEquals("Call me back when you can.", text(first, R.id.history_tvText));
        // The unread marker shows only on a conversation whose latest event is unread.
        assertEquals(View.VISIBLE, first.findViewById(R.id.history_ivUnread).getVisibility());
        assertEquals("Yes, see you at noon.", text(second, R.id.history_tvText));
        assertEquals(View.GONE, second.findViewById(R.id.history_ivUnread).getVisibility());

        // A text from a new number arrives with the next sync and tops the list.
        JSONObject text = (JSONObject) server.data().getJSONArray("events").getJSONObject(4).clone();
        server.data().getJSONArray("events").add(text.fluentPut("id", "5f1a00000000000000000299")
                .fluentPut("otherNumber", "+14155550133").fluentPut("text", "New here.").fluentPut("timestamp", 1765300000000L));
        new DataService.SynchronizeEventsThread(app).run();
        // The list updates from the stored events after the sync, so the new count is awaited.
        waitFor(() -> lv.getAdapter().getCount() == 3);
        assertEquals("New here.", text(row(lv, 0), R.id.history_tvText));

        // The new conversation tops the list, so Bob's conversation, first before, is now at
        // position 1.
        lv.performItemClick(row(lv, 1), 1, lv.getAdapter().getItemId(1));
        Intent next = nextStarted();
        assertEquals(ConversationsContact.class.getName(), next.getComponent().getClassName());
        assertEquals(BOB, next.getStringExtra("XTRAS_OTHER_NUMBER"));
    }

    @Test
    public void conversationShowsItsHistoryPlaysTheVoicemailAndIsMarkedRead() throws Exception {
        PhoneNumber work = syncWork();
        // Bob's conversation starts with unread events.
        assertTrue(work.hasUpdates(BOB));
        // Every media source reports 12000 ms, which the screen shows as "0:12".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        ActivityController<ConversationsContact> controller = Robolectric.buildActivity(ConversationsContact.class,
                new Intent(app, ConversationsContact.class).putExtra("XTRAS_NUMBER", work).putExtra("XTRAS_OTHER_NUMBER", BOB)).setup();
        final ListView lv = (ListView) controller.get().findViewById(R.id.conversationsContact_lvConversation);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        View call = row(lv, 0), voicemail = row(lv, 1), text = row(lv, 2);
        assertEquals("Incoming call (1:35)", text(call, R.id.conversation_tvText));
        assertEquals("Voicemail (0:12)", text(voicemail, R.id.conversation_tvText));
        assertEquals("Call me back when you can.", text(text, R.id.conversation_tvText));
        // Only voicemail rows get a play button; a call row hides it.
        assertEquals(View.GONE, call.findViewById(R.id.conversation_btnPlay).getVisibility());

        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // The create listener records each MediaPlayer the screen makes, so the test can inspect
        // the one that starts playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        voicemail.findViewById(R.id.conversation_btnPlay).performClick();
        // Idling the main looper lets the asynchronous prepare and start run.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = players.get(0);
        // The player's source is the URL of the fourth event, the voicemail.
        assertEquals(DataSource.toDataSource(server.data().getJSONArray("events").getJSONObject(3).getString("url")),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // Pausing the screen releases the player, which leaves it in the END state.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Opening the conversation marks its events read on the server, which happens
        // asynchronously.
        waitFor(() -> {
            for (Object e : server.data().getJSONArray("events")) {
                if (((JSONObject) e).getBooleanValue("unread")) return false;
            }
            return true;
        });
        assertFalse(work.hasUpdates(BOB));
    }

    @Test
    public void newConversationFindsTheContactFromTheDialpad() throws Exception {
        GoTo.Number(syncWork());
        // The address-book sync fills the contacts that the name search below looks in.
        new DataService.SynchronizeAddressBookThread(app).run();
        ConversationsOverview overview = Robolectric.buildActivity(ConversationsOverview.class, nextStarted()).setup().get();
        overview.findViewById(R.id.conversationsOverview_btnNew).performClick();
        Intent compose = nextStarted();
        assertNull(compose.getStringExtra("XTRAS_OTHER_NUMBER"));
        ConversationsContact screen = Robolectric.buildActivity(ConversationsContact.class, compose).setup().get();
        // with no number yet a text is refused, and can be sent once there is one
        type(screen, "Hi");
        screen.findViewById(R.id.conversationsContact_btnSend).performClick();
        assertEquals("Enter a number to send an SMS to!", toast());
        // The send button stays enabled after the refusal, so the text can be sent once a number
        // is entered.
        assertTrue(screen.findViewById(R.id.conversationsContact_btnSend).isEnabled());

        ((TextView) screen.findViewById(R.id.conversationsContact_etContact)).setText("example");
        Spinner spinner = (Spinner) screen.findViewById(R.id.conversationsContact_sContacts);
        ContactsAdapter contacts = (ContactsAdapter) spinner.getAdapter();
        assertEquals(4, contacts.getCount()); // Alice, Bob's two numbers, and the first one again on top
        assertTrue(contacts.getItem(0).isVirtual());
        int bob = 1;
        while (!BOB.equals(contacts.getItem(bob).getNumber())) bob++;
        // The selection listener is called directly, as picking the item would.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, bob, contacts.getItemId(bob));

        assertEquals(BOB, screen.getOtherNumber());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.conversationsContact_loKnownContact).getVisibility());
        // The name field is looked up from the content root of the screen.
        assertEquals("Bob Example", text(screen.findViewById(android.R.id.content), R.id.conversationsContact_tvName));
    }

    @Test
    public void unknownNumberCanBeAddedToTheAddressBook() throws Exception {
        // This number belongs to no stored contact, so the screen offers to add it.
        ConversationsContact screen = open(syncWork(), "+14155550188");
        View add = screen.findViewById(R.id.conversationsContact_btnAddUnknown);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the app's address book
        // The editor is started for a result and receives the unknown number to fill in.
        Intent editor = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ContactEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals("+14155550188", editor.getStringExtra("XTRAS_OTHER_NUMBER"));
    }

    @Test
    public void textToAKnownNumberGetsTheServersIdAndStatus() throws Exception {
        ConversationsContact screen = open(syncWork(), ALICE);
        // beyond Latin-1: an em dash and an emoji
        type(screen, "Ok \u2014 parking at Lot C, caf\u00e9 side \uD83D\uDE97");
        screen.findViewById(R.id.conversationsContact_btnSend).performClick();

        // Right after the click, a placeholder event is stored with the client_sending status.
        assertEquals("client_sending", lastEvent(ALICE).getTwilioStatus());
        // The placeholder's TMPSMS_ id is replaced by the server's id once the server accepts the
        // text.
        waitFor(() -> !lastEvent(ALICE).getId().startsWith("TMPSMS_"));
        History sent = lastEvent(ALICE);
        // The newest entry in the server's events is the text just sent.
        JSONObject onServer = (JSONObject) server.data().getJSONArray("events").get(server.data().getJSONArray("events").size() - 1);
        assertEquals(onServer.getString("id"), sent.getId());
        assertEquals("Ok \u2014 parking at Lot C, caf\u00e9 side \uD83D\uDE97", onServer.getString("text"));
        assertEquals(ALICE, onServer.getString("otherNumber"));
        // The stored event takes the status the server returned.
        assertEquals("queued", sent.getTwilioStatus());
    }

    @Test
    public void textTheServerRefusesEndsFailed() throws Exception {
        ConversationsContact screen = open(syncWork(), ALICE);
        // With no phones on the server, the server refuses the send.
        server.data().getJSONArray("phones").clear();
        type(screen, "Anyone there?");
        screen.findViewById(R.id.conversationsContact_btnSend).performClick();

        waitFor(() -> "client_failed".equals(lastEvent(ALICE).getTwilioStatus()));
        assertEquals("Anyone there?", lastEvent(ALICE).getText());
        // A refused text keeps its placeholder id and its text, with the client_failed status.
        assertTrue(lastEvent(ALICE).getId().startsWith("TMPSMS_"));
        final ListView lv = (ListView) screen.findViewById(R.id.conversationsContact_lvConversation);
        // The failed text is the third row, and its status line reports the failure.
        waitFor(() -> lv.getAdapter().getCount() == 3
                && "Not sent. Sending failed.".equals(text(row(lv, 2), R.id.conversation_tvStatus)));
    }

    /** A picture taken from the gallery, then "Lunch!" sent with it. */
    private void sendPicture(ConversationsContact screen) throws Exception {
        new File(AllerenApp.getWorkingDirectory()).mkdirs(); // the SD card the app creates it on
        File picture = new File(AllerenApp.getWorkingDirectory(), "lunch.jpg");
        // A 40x30 JPEG is written to the working directory so the gallery result has a real file
        // to attach.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        // Attach opens a choice dialog; the activity it then starts for a result is answered with
        // the picture's file URI and RESULT_OK.
        screen.findViewById(R.id.conversationsContact_btnAttach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Picture Gallery"
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // The attachment area appears once a picture is attached.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.conversationsContact_loAttachment).getVisibility());
        type(screen, "Lunch!");
        screen.findViewById(R.id.conversationsContact_btnSend).performClick();
    }

    @Test
    public void pictureAttachmentIsUploadedAndItsAddressSentWithTheText() throws Exception {
        PhoneNumber work = syncWork();
        ConversationsContact screen = open(work, ALICE);
        sendPicture(screen);

        // The upload key is built from the bucket, the account id, the number's id and the file
        // name.
        final String key = "example-upload-bucket/" + AllerenApp.getAccount().getId() + "/" + work.getId() + "/lunch.jpg";
        waitFor(() -> !lastEvent(ALICE).getId().startsWith("TMPSMS_"));
        JSONObject stored = server.data().getJSONObject("s3").getJSONObject(key);
        assertNotNull(stored);
        assertEquals("public-read", stored.getString("acl"));
        JSONObject onServer = (JSONObject) server.data().getJSONArray("events").get(server.data().getJSONArray("events").size() - 1);
        assertEquals("Lunch!", onServer.getString("text"));
        // The event sent to the server carries the uploaded file's public address, the S3 endpoint
        // followed by the key.
        assertEquals(AllerenApp.getS3Endpoint() + "/" + key, onServer.getString("url"));
        // The stored event takes the same URL once the server accepts it.
        assertEquals(onServer.getString("url"), lastEvent(ALICE).getUrl());
    }

    @Test
    public void pictureWhoseUploadIsRefusedEndsFailed() throws Exception {
        ConversationsContact screen = open(syncWork(), ALICE);
        // With the server's phones cleared, the upload is refused, so the event ends as
        // client_failed and a toast reports it.
        server.data().getJSONArray("phones").clear();
        sendPicture(screen);
        waitFor(() -> "client_failed".equals(lastEvent(ALICE).getTwilioStatus()));
        assertEquals("Could not send SMS.", toast());
    }
}
