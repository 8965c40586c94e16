/*
 * Checks where the app goes at start and which old stored data it converts then. Each test begins
 * from the reset state and stub server that AppTestBase sets up, and signs in when it needs an
 * account. It then seeds data in one of two ways: it inserts numbers and interviews into the local
 * DataProvider, or it empties the server's seed lists. Next it builds Splash or Home and reads the
 * intent that activity started. Expected targets are sign-in, NoNumber, the subscribed interviews,
 * a number's conversations, or the lockscreen.
 */
package com.alleren.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alleren.base.activities.Home;
import com.alleren.base.activities.Splash;
import com.alleren.base.activities.accounts.AuthorizeLogin;
import com.alleren.base.activities.interviews.InterviewsOverview;
import com.alleren.base.activities.numbers.ConversationsOverview;
import com.alleren.base.activities.numbers.NoNumber;
import com.alleren.base.activities.security.Lockscreen;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.Interview;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and route, and the old-version fixes at start. */
public class StartRouteTest extends AppTestBase {


    @Test
    public void freshInstallWritesSettingsAndSplashLeadsToSignIn() throws Exception {
        assertEquals("com.alleren.debug", AllerenApp.getNamespace());
        assertEquals("http://127.0.0.1:8089/api", AllerenApp.getApi());
        assertEquals("http://127.0.0.1:8089/iv", AllerenApp.getIvApi());
        assertEquals("http://127.0.0.1:8089/ptel", AllerenApp.getpTel());
        assertEquals("http://127.0.0.1:8089/s3", AllerenApp.getS3Endpoint());
        assertEquals("com.alleren.debug.DataProvider", AllerenApp.getAuthority());
        // A fresh install writes these three settings as true.
        assertTrue(AllerenApp._settings.getBoolean("contactSync", false));
        assertTrue(AllerenApp._settings.getBoolean("notification", false));
        assertTrue(AllerenApp._settings.getBoolean("interviews", false));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();

        // 500 ms before the splash delay nothing has started yet. The next 600 ms runs 100 ms past
        // the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AllerenApp.SPLASH_DELAY - 500));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = nextStarted();
        assertEquals(AuthorizeLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Building the started activity shows the intent really can start AuthorizeLogin.
        Robolectric.buildActivity(AuthorizeLogin.class, next).setup();
    }

    @Test
    public void noNumbersAndNoInterviewsRouteToNoNumber() throws Exception {
        signIn();
        // With both server lists empty and nothing inserted locally, Home has neither a number nor
        // an interview to route to.
        server.data().getJSONArray("phones").clear();
        server.data().getJSONArray("interviews").clear();

        Intent next = routeFromHome();
        assertEquals(NoNumber.class.getName(), next.getComponent().getClassName());
        // Here XTRAS_ACTION is the string "None", while the interview route below passes an int
        // ordinal under the same key.
        assertEquals("None", next.getStringExtra("XTRAS_ACTION"));
    }

    @Test
    public void interviewsWithoutActiveNumberRouteToSubscribedInterviews() throws Exception {
        Account acc = signIn();
        PhoneNumber expired = seedNumber(0);
        // Expired one second ago, so this number does not count as active, and the subscribed
        // interview decides the route.
        expired.setExpiresAt(System.currentTimeMillis() - 1000);
        DataProvider.Numbers.insert(app, expired);
        Interview interview = new Interview();
        interview.setId("5f1a00000000000000000401");
        interview.setAcc(acc.getId());
        interview.setStatus(true);
        DataProvider.Interviews.insert(app, interview);

        Intent next = routeFromHome();
        assertEquals(InterviewsOverview.class.getName(), next.getComponent().getClassName());
        // A default of -1 makes the assertion fail if the extra is missing, since no ordinal is
        // -1.
        assertEquals(InterviewsOverview.InterviewModes.USERSUBSCRIBED.ordinal(), next.getIntExtra("XTRAS_ACTION", -1));
    }

    @Test
    public void activeNumbersRouteToLastUsedOrFirstActiveNumber() throws Exception {
        signIn();
        // Seed entry 1 is inserted unchanged, and the second half of this test expects it to count
        // as expired.
        PhoneNumber work = seedNumber(0), expired = seedNumber(1), london = seedNumber(2);
        DataProvider.Numbers.insert(app, work);
        DataProvider.Numbers.insert(app, expired);
        DataProvider.Numbers.insert(app, london);

        // The last used number is read from screen_last_number.
        AllerenApp._settings.edit().putString("screen_last_number", work.getNumber()).commit();
        Intent next = routeFromHome();
        assertEquals(ConversationsOverview.class.getName(), next.getComponent().getClassName());
        assertEquals(work.getNumber(), ((PhoneNumber) next.getSerializableExtra("XTRAS_NUMBER")).getNumber());

        // a last used number that has expired is passed over for the first number (by name)
        AllerenApp._settings.edit().putString("screen_last_number", expired.getNumber()).commit();
        next = routeFromHome();
        assertEquals(ConversationsOverview.class.getName(), next.getComponent().getClassName());
        assertEquals(london.getNumber(), ((PhoneNumber) next.getSerializableExtra("XTRAS_NUMBER")).getNumber());
        // The fallback number is also written back as the last used number.
        assertEquals(london.getNumber(), AllerenApp._settings.getString("screen_last_number", null));
    }

    /**
     * No signIn here, so no account is stored.
     */
    @Test
    public void aNumberOrAContactWithoutAnAccountGoesToSignInOnly() {
        PhoneNumber work = seedNumber(0);
        GoTo.NumberWithSideMenuShowing(work);
        assertEquals(AuthorizeLogin.class.getName(), nextStarted().getComponent().getClassName());
        GoTo.Contact(work, "+14155550111");
        assertEquals(AuthorizeLogin.class.getName(), nextStarted().getComponent().getClassName());
        // Each call started exactly one activity, and neither one recorded a last used number.
        assertNull(nextStarted());
        assertNull(AllerenApp._settings.getString("screen_last_number", null));
    }

    @Test
    public void startWithLockDueRoutesToLockscreenReturningHome() throws Exception {
        signIn();
        // away for two minutes with the app lock on
        AllerenApp._settings.edit().putBoolean("pwdProtect", true).putString("screenlock_pwd", "x")
                .putString("lockscreen_date", String.valueOf(System.currentTimeMillis() - 120000)).commit();

        Robolectric.buildActivity(Splash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AllerenApp.SPLASH_DELAY + 100));
        Intent next = nextStarted();
        assertEquals(Lockscreen.class.getName(), next.getComponent().getClassName());
        // The "class" extra names Home as the screen Lockscreen returns to.
        assertEquals(Home.class.getName(), next.getStringExtra("class"));
        assertFalse(GoTo.isUnlocked());
    }

    @Test
    public void oldVersionPreferencesAndContactsAreFixedAtStart() throws Exception {
        Account acc = signIn();
        // The old version kept these settings as strings ("no", "Yes") in the preferences file
        // named by getPREFERENCES_ID.
        SharedPreferences old = app.getSharedPreferences(AllerenApp.getPREFERENCES_ID(), 0);
        old.edit().putString("notification", "no").putString("contactSync", "Yes")
                .putString("screen_last_number", "+14155550100").commit();
        AddressBookContact contact = new AddressBookContact();
        contact.setId("5f1a00000000000000000399");
        contact.setName("Old Friend");
        contact.setNumbers("[\"+14155550133\"]");
        contact.setPhoto("/sdcard/Alleren/old-friend.jpg");
        DataProvider.Contacts.insert(app, contact);
        // _settings is emptied so every value asserted below must come from the conversion at
        // start, not from earlier writes.
        AllerenApp._settings.edit().clear().commit();

        // Running onCreate again repeats the start-up conversion, as the first start after an
        // upgrade would.
        app.onCreate(); // the first start after the upgrade

        // "no" becomes false, "Yes" becomes true, the last number is carried over, and interviews
        // falls back to true.
        assertFalse(AllerenApp._settings.getBoolean("notification", true));
        assertTrue(AllerenApp._settings.getBoolean("contactSync", false));
        assertEquals("+14155550100", AllerenApp._settings.getString("screen_last_number", null));
        assertTrue(AllerenApp._settings.getBoolean("interviews", false));
        AddressBookContact fixed = DataProvider.Contacts.findById(app, contact.getId());
        // The contact, inserted without an account, is given the signed-in account's id. Its
        // device path moves from photo to localPhoto and photo is cleared.
        assertEquals(acc.getId(), fixed.getAcc());
        assertEquals("/sdcard/Alleren/old-friend.jpg", fixed.getLocalPhoto());
        assertNull(fixed.getPhoto());
    }

    private PhoneNumber seedNumber(int i) {
        // Seed entries are read from the server's data and bound to PhoneNumber through fastjson.
        JSONObject o = server.data().getJSONArray("phones").getJSONObject(i);
        return o.toJavaObject(PhoneNumber.class);
    }

    private Intent routeFromHome() {
        // Home picks its route during setup, and the intent it started is returned.
        Robolectric.buildActivity(Home.class).setup();
        return nextStarted();
    }
}
