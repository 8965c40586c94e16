/*
 * Drives voice calls end to end through AllerenPhone and the Twilio client classes under
 * Robolectric. Before each test the process-wide phone and SDK flags are reset, the user signs in,
 * and numbers are synchronized. Every MediaPlayer created is also recorded so the ringer can be
 * inspected. incoming() produces a call by logging in, waiting for the Device to listen and
 * handing it call parameters, which starts CallIncoming. Tests then click buttons, send keys and
 * advance the main looper to check connection states, timeouts and which screen follows.
 */
package com.alleren.base.activities.numbers.calls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alleren.base.AllerenApp;
import com.alleren.base.AllerenPhone;
import com.alleren.base.AppTestBase;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.activities.numbers.ConversationsContact;
import com.alleren.base.activities.numbers.calls.interviews.CallInterviewIncoming;
import com.alleren.base.models.server.Interview;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;
import com.alleren.base.services.DataService;
import com.twilio.client.Connection;
import com.twilio.client.Device;
import com.twilio.client.Twilio;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Base64;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls through AllerenPhone and the Twilio stand-in. */
public class CallsTest extends AppTestBase {
    /**
     * WORK is a number the signed-in account holds after the sync; ALICE is the other party. Both
     * are used as call parameters and inside the caller ids of incoming calls.
     */
    private static final String WORK = "+14155550100", ALICE = "+14155550111";


    @Before
    public void freshPhone() {
        // The phone and the SDK are process-wide; an earlier test's application left them behind.
        Twilio.shutdown();
        // Clearing _phone keeps AllerenPhone.getInstance() from returning an instance tied to an
        // earlier test's application. The two flags are reset alongside it so they match the SDK
        // that was just shut down.
        ReflectionHelpers.setStaticField(AllerenPhone.class, "_phone", null);
        ReflectionHelpers.setStaticField(AllerenPhone.class, "twilioSdkInited", false);
        ReflectionHelpers.setStaticField(AllerenPhone.class, "twilioSdkInitInProgress", false);
        signIn();
        // run() is called on this thread, not started, so the local numbers, including WORK, exist
        // before any test looks them up.
        new DataService.SynchronizeNumbersThread(app).run();
        // Every ring tone plays for a second on this player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players are appended in creation order, so ringer() returns the most recent one. JUnit
        // builds a new test instance per test, so the list starts empty each time.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /**
     * Valid only after a ring has created a player; on an empty list get(-1) throws.
     */
    private MediaPlayer ringer() {
        return players.get(players.size() - 1);
    }


    /** The phone logs in as at start; then a call comes in from the network to its device: the screen's intent. */
    private Intent incoming(String from) throws Exception {
        // Login creates the Device asynchronously, so both its existence and its listening state
        // are polled before the call is delivered.
        AllerenPhone.getInstance().login();
        waitFor(() -> Device.latest() != null && Device.latest().isListening());
        Map<String, String> params = new HashMap<String, String>();
        params.put("From", from);
        // "From" is the caller id the incoming screens read; tests pass either a number string or
        // a "client:" name.
        Device.latest().receiveIncoming(params);
        // Receiving the call starts CallIncoming on the application, where nextStarted finds it.
        Intent incoming = nextStarted();
        assertEquals(CallIncoming.class.getName(), incoming.getComponent().getClassName());
        return incoming;
    }

    private CallIncoming ring(String from) throws Exception {
        return Robolectric.buildActivity(CallIncoming.class, incoming(from)).setup().get();
    }

    /**
     * Depth-first search for the first Button whose text equals label. It returns null when none
     * matches, so a missing key fails with a NullPointerException at the click.
     */
    private static Button digit(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = digit(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void outgoingCallGetsATokenConnectsAndHangsUp() throws Exception {
        GoTo.Contact(DataProvider.Numbers.find(app, WORK), ALICE);
        ConversationsContact contact = Robolectric.buildActivity(ConversationsContact.class, nextStarted()).setup().get();
        contact.findViewById(R.id.conversationsContact_btnCall).performClick();

        final AllerenPhone phone = AllerenPhone.getInstance();
        waitFor(phone::isConnected);
        // Exactly one capability token has been requested from the server for this first outgoing
        // call.
        assertEquals(1, server.data().getJSONArray("capabilityTokens").size());
        Connection call = Device.latest().getLastConnection();
        // The connection parameters carry the caller's own number as "number" and the callee as
        // "otherNumber".
        assertEquals(WORK, call.getParameters().get("number"));
        assertEquals(ALICE, call.getParameters().get("otherNumber"));

        // The contact screen starts CallOnCall for a result, so the intent comes from that
        // activity's shadow, not the application's queue.
        Intent onCall = shadowOf(contact).getNextStartedActivityForResult().intent;
        CallOnCall screen = Robolectric.buildActivity(CallOnCall.class, onCall).setup().get();
        screen.findViewById(R.id.callOnCall_btnSpeaker).performClick();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        digit(screen.findViewById(R.id.callOnCall_loDialpad), "5").performClick();
        // Clicking the dialpad's "5" button sends that digit on the live connection.
        assertEquals("5", call.getSentDigits());

        // once the token allows incoming calls only, another call fails and leaves this one up
        String claims = "{\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + ",\"scope\":\"scope:client:incoming?clientName=demo\"}";
        Device.latest().updateCapabilityToken("e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".x");
        contact.findViewById(R.id.conversationsContact_btnCall).performClick();
        assertEquals(Connection.State.CONNECTED, call.getState());
        assertEquals(call, Device.latest().getLastConnection());

        screen.findViewById(R.id.callOnCall_btnHangup).performClick();
        // Hangup completes asynchronously, so the phone is polled until it drops the connection
        // before state is checked.
        waitFor(() -> !phone.hasConnection());
        assertEquals(Connection.State.DISCONNECTED, call.getState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomingCallIsAcceptedAndAnotherRejected() throws Exception {
        // The caller id joins WORK, a fixed digit string and ALICE. The on-call screen is then
        // checked to receive ALICE as the other number.
        CallIncoming first = ring(WORK + "00110101100" + ALICE);
        Connection call = Device.latest().getLastConnection();
        first.findViewById(R.id.callIncoming_btnAccept).performClick();
        Intent onCall = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(CallOnCall.class.getName(), onCall.getComponent().getClassName());
        assertEquals(ALICE, onCall.getStringExtra("XTRAS_OTHER_NUMBER"));
        CallOnCall screen = Robolectric.buildActivity(CallOnCall.class, onCall).setup().get();
        final AllerenPhone phone = AllerenPhone.getInstance();
        waitFor(phone::isConnected);

        call.disconnect(); // the caller hangs up
        waitFor(screen::isFinishing);
        // When the remote side disconnects, the on-call screen finishes on its own with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        CallIncoming second = ring(WORK + "00110101100" + ALICE);
        Connection other = Device.latest().getLastConnection();
        second.findViewById(R.id.callIncoming_btnReject).performClick();
        // Rejection completes asynchronously; afterwards the pending connection is disconnected,
        // the screen is finishing, and no connection remains.
        waitFor(() -> !phone.hasPendingConnection());
        assertEquals(Connection.State.DISCONNECTED, other.getState());
        assertTrue(second.isFinishing());
        assertFalse(phone.hasConnection());
    }

    @Test
    public void aCallerWhoHangsUpBeforeAnAnswerLeavesTheNextCallRinging() throws Exception {
        CallIncoming first = ring(WORK + "00110101100" + ALICE);
        Device.latest().getLastConnection().disconnect();
        waitFor(first::isFinishing);
        // Ten seconds pass after the first ring before the second call arrives. Adding the 25
        // seconds below makes 35 seconds since the first ring, past a 30-second timeout, yet only
        // 25 since the second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ring(WORK + "00110101100" + ALICE).onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null); // silenced, still ringing
        Connection next = Device.latest().getLastConnection();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // The second call is still pending, so the first call's timer did not reject it after its
        // caller hung up.
        assertEquals(Connection.State.PENDING, next.getState());
    }

    @Test
    public void aCallSentToVoicemailWhileLockedNeitherRingsNorLocks() throws Exception {
        PhoneNumber work = DataProvider.Numbers.find(app, WORK);
        work.setSendToVoicemail(true);
        DataProvider.Numbers.update(app, work);
        // The lock timestamp is 120000 ms, two minutes, in the past, with password protection on
        // and a password set.
        AllerenApp._settings.edit().putBoolean("pwdProtect", true).putString("screenlock_pwd", "x")
                .putString("lockscreen_date", String.valueOf(System.currentTimeMillis() - 120000)).commit();
        // Only create() runs; the screen must finish during it because the number sends calls to
        // voicemail.
        CallIncoming screen = Robolectric.buildActivity(CallIncoming.class, incoming(WORK + "00110101100" + ALICE)).create().get();
        assertTrue(screen.isFinishing());
        // No player was created and no further screen, such as a lock screen, was started.
        assertTrue(players.isEmpty());
        assertNull(nextStarted());
    }

    @Test
    public void volumeKeySilencesTheRingerAndAnUnansweredCallIsRejectedAfter30Seconds() throws Exception {
        CallIncoming incoming = ring(WORK + "00110101100" + ALICE);
        Connection call = Device.latest().getLastConnection();
        MediaPlayer ringer = ringer();
        assertTrue(ringer.isPlaying());

        // The key handler returns true, consuming the key; it releases the ringer (state END) but
        // leaves the call pending.
        assertTrue(incoming.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringer).getState());
        assertEquals(Connection.State.PENDING, call.getState());

        // 29 seconds of looper time leave the call pending and 31 disconnect it, so the
        // unanswered-call timer fires between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(Connection.State.PENDING, call.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Connection.State.DISCONNECTED, call.getState());
        assertTrue(incoming.isFinishing());
    }

    @Test
    public void interviewCallRingsWithTheInterviewsRingtone() throws Exception {
        // The sync also downloads the interview's ringtone; the file is complete once it reaches
        // its 30 bytes.
        new DataService.SynchronizeInterviewsThread(app).run();
        final Interview interview = DataProvider.Interviews.find(app, "5f1a00000000000000000401");
        waitFor(() -> new File(interview.getRingtonePath()).length() == 30); // fetched by the sync
        // reopened after unlock, as the lock screen does: its extras go on to the interview screen
        Intent call = incoming("client:chefinterviews_" + interview.getId()).putExtra("XTRAS_ACTION", "CALL");
        CallIncoming incoming = Robolectric.buildActivity(CallIncoming.class, call).setup().get();
        Intent forward = shadowOf(incoming).getNextStartedActivityForResult().intent;
        assertEquals(CallInterviewIncoming.class.getName(), forward.getComponent().getClassName());
        assertEquals("CALL", forward.getStringExtra("XTRAS_ACTION"));

        CallInterviewIncoming screen = Robolectric.buildActivity(CallInterviewIncoming.class, forward).setup().get();
        assertFalse(screen.isFinishing());
        MediaPlayer ringer = ringer();
        // The ringer plays the downloaded interview ringtone rather than a default tone.
        assertEquals(DataSource.toDataSource(interview.getRingtonePath()), shadowOf(ringer).getDataSource());
        assertTrue(ringer.isPlaying());
        // The call stays pending until the interview screen's accept button is clicked, which
        // starts CallOnCall and connects.
        assertTrue(AllerenPhone.getInstance().hasPendingConnection());

        screen.findViewById(R.id.callInterviewIncoming_btnAccept).performClick();
        assertEquals(CallOnCall.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        waitFor(AllerenPhone.getInstance()::isConnected);
    }
}
