package com.alleren.base;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alleren.base.activities.numbers.NoNumber;
import com.alleren.base.models.server.Account;
import com.alleren.base.providers.DataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the server replacement on this machine, the classes
 * HoloEverywhere's LayoutInflater needs loaded first, the app's static state reset, and a signed-in
 * account from the server's seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static {
        // org.holoeverywhere.LayoutInflater looks up these packages in its static init
        android.support.v4.view.ViewPager.class.getName();
        org.holoeverywhere.widget.TextView.class.getName();
    }

    protected StubServer server;
    protected Application app;
    private final Set<Thread> threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

    @Before
    public void setUpApp() {
        server = StubServer.start(8089);
        server.reset();
        app = RuntimeEnvironment.getApplication();
        GoTo.setCtx(null);
        GoTo.setUnlocked(false);
        GoTo.setSynced(false);
        NoNumber._freeNumber = null;
        AllerenApp.didCheckNotificationEnabled = false;
        AllerenApp.isNotificationEnabled = false;
    }

    /** The app's syncs run on plain threads ("Thread-n"): let those a test started end before the next test. */
    @After
    public void awaitAppThreads() throws Exception {
        waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.isAlive() && t.getName().startsWith("Thread-") && !threadsBefore.contains(t)) return false;
            }
            return true;
        });
    }

    /** Stores the seed's first account as signed in, as AuthorizeLogin does. */
    protected Account signIn() {
        Account account = server.data().getJSONArray("accounts").getJSONObject(0).toJavaObject(Account.class);
        account.setSignedIn(true);
        DataProvider.Accounts.save(app, account);
        return account;
    }

    /**
     * Runs the main looper, its clock going with the time waited, and waits for background work
     * until the condition holds (10 s at most).
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest toast's text (a Holo toast keeps it in its own view), or null when none was shown. */
    protected static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((android.widget.TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
