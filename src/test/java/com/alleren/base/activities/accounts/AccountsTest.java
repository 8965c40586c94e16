/*
 * Robolectric tests that drive account flows end to end against the fake server that AppTestBase
 * exposes as server.data(), a JSON model the tests both read and change. Most tests first sign in
 * through signIn() or the login screen, then act through activities, the DataService or static
 * AllerenApp calls. Each test then waits until the local DataProvider tables or the server's JSON
 * reach the expected state. waitForStarted pulls started activity intents off the queue to find
 * the screen a flow moved to. The referrer test needs no account and checks only the static fields
 * of the tracking receivers.
 */
package com.alleren.base.activities.accounts;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alleren.base.AllerenApp;
import com.alleren.base.AppTestBase;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.activities.Splash;
import com.alleren.base.activities.contacts.ContactList;
import com.alleren.base.activities.numbers.NoNumber;
import com.alleren.base.adapters.SideMenuAdapter;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.Interview;
import com.alleren.base.providers.DataProvider;
import com.alleren.base.services.DataService;
import com.apsalar.sdk.ApsalarReceiver;
import com.appsflyer.MultipleInstallBroadcastReceiver;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, sync, sign out, a 401, push registration and messages, the install referrer. */
public class AccountsTest extends AppTestBase {

    /**
     * Polls through waitFor and drains every queued started intent on each pass, keeping the last
     * one whose component class is the given screen. Non-matching intents are used up and lost,
     * and implicit intents with a null component are skipped.
     */
    private Intent waitForStarted(Class<? extends Activity> screen) throws Exception {
        // A one-element array lets the lambda store the result, because it can only capture
        // effectively final locals.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = nextStarted()) != null) {
                // The loop runs until the queue is empty, so a later start of the same screen
                // overwrites an earlier match.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void signInFromTheStartRefusesEmptyAndWrongCredentials() throws Exception {
        Robolectric.buildActivity(Splash.class).setup();
        // Idling the main looper 100 ms past SPLASH_DELAY lets the splash screen's delayed
        // redirect to the login screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AllerenApp.SPLASH_DELAY + 100));
        Intent next = waitForStarted(AuthorizeLogin.class);
        AuthorizeLogin login = Robolectric.buildActivity(AuthorizeLogin.class, next).setup().get();
        EditText user = (EditText) login.findViewById(R.id.authorizeLogin_etUsername);
        EditText password = (EditText) login.findViewById(R.id.authorizeLogin_etPassword);
        Button signIn = (Button) login.findViewById(R.id.authorizeLogin_btnSignIn);

        // Only the user name is filled, so the empty-field check answers at once; the toast is
        // asserted without waitFor.
        user.setText("demo");
        signIn.performClick();
        assertEquals(login.getString(R.string.authorizeLogin_empty), toast());

        // A wrong password needs the server's reply, which arrives asynchronously, so the toast is
        // awaited.
        password.setText("wrong");
        signIn.performClick();
        waitFor(() -> login.getString(R.string.authorizeLogin_wrong).equals(toast()));
        // A refused sign-in leaves the app unauthorized and stores no account record under the
        // user name.
        assertFalse(AllerenApp.isAuthorized());
        assertNull(DataProvider.Accounts.find(app, "demo"));

        password.setText("demo1234");
        signIn.performClick();
        // no numbers are stored yet, so Home routes to NoNumber and starts the first sync
        waitForStarted(NoNumber.class);
        // The account id comes from the server's fixture, and the password typed on the screen is
        // kept in the account.
        Account account = AllerenApp.getAccount();
        assertEquals("5f1a00000000000000000001", account.getId());
        assertEquals("demo1234", account.getPassword());
        // the push is registered for the account and checked with a ping
        assertEquals(GCMRegistrar.getRegistrationId(app), AllerenApp._settings.getString("GCM_Token", null));
        waitFor(() -> server.data().getJSONArray("notificationPings").size() == 1);
        // the chain ends with the interview subscriptions
        waitFor(() -> DataProvider.Numbers.count(app) == 3 && DataProvider.Interviews.count(app) == 1);
    }

    /**
     * Writes a 4x4 opaque green PNG to the given file and returns that same File; the quality
     * argument has no effect on PNG.
     */
    private static File png(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00ff00);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Builds an AddressBookContact without storing it; numbers is a JSON array string such as
     * "[\"+14155550111\"]", and localPhoto may be null.
     */
    private static AddressBookContact contact(String id, String acc, String name, String numbers, String localPhoto) {
        AddressBookContact c = new AddressBookContact();
        c.setId(id);
        c.setAcc(acc);
        c.setName(name);
        c.setNumbers(numbers);
        c.setLocalPhoto(localPhoto);
        return c;
    }

    @Test
    public void syncFillsEveryTableThenFetchesOnlyNewerEvents() throws Exception {
        Account account = signIn();
        // the address book: Alice is held locally under an old id with a photo of her own; Carol
        // is new here; the server's Bob has a photo stored on S3
        File photo = png(new File(app.getFilesDir(), "alice.png"));
        DataProvider.Contacts.insert(app, contact("old-alice", account.getId(), "Alice Example", "[\"+14155550111\"]", photo.getPath()));
        DataProvider.Contacts.insert(app, contact("local-carol", account.getId(), "Carol New", "[\"+14155550199\"]", null));
        // Bob's photo is held only in memory; its bytes go into the fake S3 store as Base64 under
        // the key the contact's URL points to.
        ByteArrayOutputStream bob = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bob);
        server.data().getJSONObject("s3").put("photos/bob.png", new JSONObject().fluentPut("contentType", "image/png")
                .fluentPut("acl", "public-read").fluentPut("bytes", Base64.getEncoder().encodeToString(bob.toByteArray())));
        server.data().getJSONArray("contacts").getJSONObject(1).put("photo", AllerenApp.getS3Endpoint() + "/photos/bob.png");

        // Going Home with no numbers stored starts the first sync chain, as the first test shows.
        GoTo.Home();
        // Three conditions are awaited together: the interviews that end the chain, Bob's photo
        // downloaded to a local file, and Alice's photo uploaded to a URL.
        waitFor(() -> DataProvider.Interviews.count(app) == 1
                && DataProvider.Contacts.findById(app, "5f1a00000000000000000302").getLocalPhoto() != null
                && DataProvider.Contacts.findById(app, "5f1a00000000000000000301").getPhoto() != null);

        assertEquals(3, DataProvider.Numbers.count(app));
        assertEquals(5, DataProvider.Events.count(app));
        assertEquals(1, DataProvider.BlockedNumbers.count(app));
        // The one blocked number is the same number that was given to the local contact Carol.
        assertEquals("+14155550199", DataProvider.BlockedNumbers.find(app).getNumber());
        // Alice merged by name: the server's id, her local photo kept, uploaded and sent to the server
        AddressBookContact alice = DataProvider.Contacts.findById(app, "5f1a00000000000000000301");
        assertEquals(photo.getPath(), alice.getLocalPhoto());
        assertTrue(alice.getPhoto().startsWith(AllerenApp.getS3Endpoint()));
        assertEquals(alice.getPhoto(), server.data().getJSONArray("contacts").getJSONObject(0).getString("photo"));
        // Carol pushed to the server
        assertEquals("Carol New", server.data().getJSONArray("contacts").getJSONObject(2).getString("name"));
        // Bob's photo was downloaded from the fake S3 store and written to a local file that now
        // exists.
        assertTrue(new File(DataProvider.Contacts.findById(app, "5f1a00000000000000000302").getLocalPhoto()).exists());
        Interview interview = DataProvider.Interviews.find(app, "5f1a00000000000000000401");
        assertTrue(interview.isBooked());
        // The ringtone download finishes asynchronously, so the test waits until the file reaches
        // its full length.
        waitFor(() -> new File(interview.getRingtonePath()).length() == 30);

        // a newer event on the server, and an older one changed there: the start command's sync
        // fetches only what is newer than the latest event held
        JSONArray events = server.data().getJSONArray("events");
        // This event is changed only on the server; the assertion on event 201 below shows the
        // change is not fetched.
        events.getJSONObject(0).put("text", "changed on the server");
        // The new event's timestamp is later than every stored one, which is why findLatest
        // returns it afterwards.
        events.add(new JSONObject().fluentPut("id", "5f1a00000000000000000299").fluentPut("acc", account.getId())
                .fluentPut("type", "Sms").fluentPut("direction", "Incoming").fluentPut("number", "+14155550100")
                .fluentPut("otherNumber", "+14155550111").fluentPut("text", "Newer").fluentPut("unread", true)
                .fluentPut("status", true).fluentPut("timestamp", 1765300000000L));
        // The service is built but not created, and onStartCommand is called directly with flags 0
        // and start id 1.
        DataService service = Robolectric.buildService(DataService.class).get();
        service.onStartCommand(new Intent(app, DataService.class)
                .putExtra(DataService.COMMAND, DataService.COMMAND_SYNCHRONIZE_EVENTS), 0, 1);
        // The count goes from 5 to 6: only the newer event is added.
        waitFor(() -> DataProvider.Events.count(app) == 6);
        assertEquals("Newer", DataProvider.Events.findLatest(app).getText());
        assertEquals("Hi, are we still on for lunch?", DataProvider.Events.find(app, "5f1a00000000000000000201").getText());
    }

    @Test
    public void signOutFromTheSideMenu() throws Exception {
        signIn();
        // Registering stores the push token in the settings, and it is read before sign-out so it
        // can be compared with what the server receives.
        AllerenApp.registerNotificationService();
        String token = AllerenApp._settings.getString("GCM_Token", null);
        ContactList screen = Robolectric.buildActivity(ContactList.class).setup().get();
        ListView menu = (ListView) screen.findViewById(R.id.lvNavigation);
        String signOut = screen.getString(R.string.drawer_signout);
        // The sign-out row is found by its label rather than a fixed position; row stays -1 if no
        // item matches.
        int row = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (signOut.equals(((SideMenuAdapter.SideMenuItem) menu.getAdapter().getItem(i)).item)) row = i;
        }
        menu.performItemClick(null, row, row);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((org.holoeverywhere.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForStarted(AuthorizeLogin.class);
        assertFalse(AllerenApp.isAuthorized());
        // The account record is kept after sign-out, with its signed-in flag cleared.
        assertFalse(DataProvider.Accounts.find(app, "demo").getSignedIn());
        // The server records the ended session with the push token that was registered before
        // sign-out.
        assertEquals(token, server.data().getJSONArray("endedSessions").getJSONObject(0).getString("token"));
    }

    @Test
    public void signOutWithoutAnActivity() throws Exception {
        signIn();
        // Both sign-out paths take only a Context and still bring up the login screen, so neither
        // needs a running activity.
        AllerenApp.signoutUnauthorized(app);
        waitForStarted(AuthorizeLogin.class);
        assertFalse(AllerenApp.isAuthorized());
        // The first sign-out cleared the session, so the test signs in again before trying the
        // second path.
        signIn();
        AllerenApp.signout(app);
        waitForStarted(AuthorizeLogin.class);
        assertFalse(DataProvider.Accounts.find(app, "demo").getSignedIn());
    }

    @Test
    public void unauthorizedReplySignsOut() throws Exception {
        signIn();
        // Changing the password on the server makes the next request with the stored credentials
        // fail with the 401 that the class comment names.
        server.data().getJSONArray("accounts").getJSONObject(0).put("password", "changed");
        ContactList screen = Robolectric.buildActivity(ContactList.class).setup().get();
        // The numbers sync runs on its own thread here, with the activity as its context.
        new DataService.SynchronizeNumbersThread(screen).start();
        waitForStarted(AuthorizeLogin.class);
        assertFalse(AllerenApp.isAuthorized());
        // The refused sync stores no numbers.
        assertEquals(0, DataProvider.Numbers.count(app));
    }

    @Test
    public void pushMessagesAreHandled() throws Exception {
        signIn();
        // the push the ping asks for marks notifications enabled
        GCMBaseIntentService.deliver(app, new Bundle());
        assertTrue(AllerenApp.isNotificationEnabled);

        // a text for a number: the events sync is started and its text shown
        Bundle text = new Bundle();
        text.putString("number", "+14155550100");
        text.putString("otherNumber", "+14155550111");
        text.putString("text", "Hello there");
        GCMBaseIntentService.deliver(app, text);
        // A text push starts the DataService with the events-sync command.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DataService.COMMAND_SYNCHRONIZE_EVENTS, started.getIntExtra(DataService.COMMAND, -1));
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // "android.text" is the key Android uses for a notification's text extra, so the first
        // posted notification shows the pushed text.
        assertEquals("Hello there", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void referrerBroadcastReachesEveryTracker() {
        // The broadcast is limited to the app's own package, and idling the main looper delivers
        // it to every registered receiver.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=test"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=test", CampaignTrackingReceiver.lastReferrer);
        assertEquals("utm_source=test", InstallReferrerReceiver.lastReferrer);
        assertEquals("utm_source=test", MultipleInstallBroadcastReceiver.lastReferrer);
        assertEquals("utm_source=test", ApsalarReceiver.lastReferrer);
    }
}
