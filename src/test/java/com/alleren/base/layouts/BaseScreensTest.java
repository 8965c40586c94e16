/*
 * Robolectric tests that sign in against the test server's seeded data, store its phone numbers,
 * then open real screens and drive them by list clicks, button clicks and dialog buttons. Each
 * test calls signInWithNumbers first, because it fills DataProvider and marks GoTo unlocked before
 * any screen starts. Results are read through inherited helpers: started intents via nextStarted,
 * the last toast, the app's shared preferences and the server's account and purchase data. Work
 * posted by the screens is pushed through with idle() or polled with waitFor, so the checks do not
 * run early.
 */
package com.alleren.base.layouts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alleren.base.AllerenApp;
import com.alleren.base.AppTestBase;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.activities.Home;
import com.alleren.base.activities.Support;
import com.alleren.base.activities.numbers.ConversationsOverview;
import com.alleren.base.activities.numbers.OfferDescription;
import com.alleren.base.activities.numbers.Settings.Settings;
import com.alleren.base.activities.packages.credits.BuyCredits;
import com.alleren.base.activities.security.Lockscreen;
import com.alleren.base.adapters.SideMenuAdapter;
import com.alleren.base.models.server.CreditPackage;
import com.alleren.base.models.server.Offer;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu, redeem code, app lock and credit purchase, through the base screens. */
public class BaseScreensTest extends AppTestBase {

    /**
     * Signs in, turns each "phones" entry of the server data into a PhoneNumber, stores it and
     * returns the list in server order. Marking GoTo unlocked lets screens start directly instead
     * of through the lock check shown in the PIN test.
     */
    private List<PhoneNumber> signInWithNumbers() {
        signIn();
        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        for (Object o : server.data().getJSONArray("phones")) {
            PhoneNumber n = ((JSONObject) o).toJavaObject(PhoneNumber.class);
            DataProvider.Numbers.insert(app, n);
            numbers.add(n);
        }
        GoTo.setUnlocked(true);
        return numbers;
    }

    /**
     * Builds and sets up BuyCredits, then blocks until its package list holds two entries. Callers
     * therefore get a loaded screen, and the seeded server data must offer exactly two credit
     * packages.
     */
    private BuyCredits openBuyCredits() throws Exception {
        final BuyCredits screen = Robolectric.buildActivity(BuyCredits.class).setup().get();
        final ListView packages = (ListView) screen.findViewById(R.id.buyCredits_lvChoices);
        waitFor(() -> packages.getAdapter().getCount() == 2);
        return screen;
    }

    /**
     * Number rows carry a PhoneNumber rather than a String, so this returns null for them and
     * rowOf can compare labels without a failed cast.
     */
    private static String label(SideMenuAdapter.SideMenuItem row) {
        return row.item instanceof String ? (String) row.item : null;
    }

    /**
     * Returns the first row of the given type whose label equals text, or of that type at all when
     * text is null. The AssertionError names the type and text that matched nothing.
     */
    private int rowOf(ListAdapter menu, SideMenuAdapter.TYPES type, String text) {
        for (int i = 0; i < menu.getCount(); i++) {
            SideMenuAdapter.SideMenuItem row = (SideMenuAdapter.SideMenuItem) menu.getItem(i);
            if (row.type == type && (text == null || text.equals(label(row)))) return i;
        }
        throw new AssertionError("no row " + type + " " + text);
    }

    @Test
    public void sideMenuListsTheAccountAndRoutesEachKindOfRow() throws Exception {
        List<PhoneNumber> numbers = signInWithNumbers();
        BuyCredits screen = openBuyCredits();
        ListView menu = (ListView) screen.findViewById(R.id.lvNavigation);
        ListAdapter rows = menu.getAdapter();

        // a header, then one row per stored number, then the account with its balance
        assertEquals(SideMenuAdapter.TYPES.HEADER, ((SideMenuAdapter.SideMenuItem) rows.getItem(0)).type);
        // The menu rows 1..n and the stored numbers are compared as sets, so the check holds
        // whatever order the menu sorts the numbers in.
        Set<String> shown = new HashSet<String>(), stored = new HashSet<String>();
        for (int i = 1; i <= numbers.size(); i++) {
            shown.add(((PhoneNumber) ((SideMenuAdapter.SideMenuItem) rows.getItem(i)).item).getNumber());
            stored.add(numbers.get(i - 1).getNumber());
        }
        assertEquals(stored, shown);
        String balance = null;
        // Each row is inflated, and only the one whose left label reads My Account has its right
        // label read. The seeded balance of 10 is expected to show as $10.00.
        for (int i = 0; i < rows.getCount(); i++) {
            View header = rows.getView(i, null, menu);
            TextView left = (TextView) header.findViewById(R.id.drawerheader_tvLeft);
            if (left != null && "My Account".contentEquals(left.getText())) {
                balance = ((TextView) header.findViewById(R.id.drawerheader_tvRight)).getText().toString();
            }
        }
        assertEquals("$10.00", balance);

        // a number row opens that number's conversations
        int numberRow = 1;
        // Row 1 is the first number after the header at row 0. A null view still reaches the
        // list's item click listener.
        menu.performItemClick(null, numberRow, 0);
        Intent next = nextStarted();
        assertEquals(ConversationsOverview.class.getName(), next.getComponent().getClassName());
        assertEquals(((PhoneNumber) ((SideMenuAdapter.SideMenuItem) rows.getItem(numberRow)).item).getNumber(),
                ((PhoneNumber) next.getSerializableExtra("XTRAS_NUMBER")).getNumber());

        // an account row and an other row open their screens; a header does nothing
        menu.performItemClick(null, rowOf(rows, SideMenuAdapter.TYPES.ACCOUNT, app.getString(R.string.drawer_credits)), 0);
        assertEquals(BuyCredits.class.getName(), nextStarted().getComponent().getClassName());
        // The support label has the version name formatted into it as " (vX)", so the text is
        // built the same way for the match to succeed.
        menu.performItemClick(null, rowOf(rows, SideMenuAdapter.TYPES.OTHERS,
                app.getString(R.string.drawer_support, String.format(" (v%s)", AllerenApp.getVersionName()))), 0);
        assertEquals(Support.class.getName(), nextStarted().getComponent().getClassName());
        // Row 0 is the header, and a null next intent shows that the click started nothing.
        menu.performItemClick(null, 0, 0);
        assertNull(nextStarted());

        // The settings button sits outside the menu list, so it is clicked directly.
        screen.findViewById(R.id.slide_navigation_btnSettings).performClick();
        assertEquals(Settings.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Opens the redeem dialog on any BaseActivity, types the code into the dialog's EditText and
     * presses the positive button. It then drains the main looper so that posted work has run
     * before the caller checks anything.
     */
    private void redeem(BaseActivity screen, String code) {
        screen.redeemCode();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Runs every task now queued on the main looper. Without this, handler work posted by a click
     * would still be pending when the assertions run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void redeemCodeAddsCreditsOpensANumberOfferAndRefusesAnEmptyCode() throws Exception {
        signInWithNumbers();
        BuyCredits screen = openBuyCredits();

        redeem(screen, "FREE5");
        // The seeded balance of 10 plus the code's 5 gives 15. The test waits for the server first
        // and then for the app's cached account, which updates later.
        waitFor(() -> server.data().getJSONArray("accounts").getJSONObject(0).getDoubleValue("balance") == 15.0);
        waitFor(() -> AllerenApp.getAccount().getBalance() == 15.0);
        // a credit code pays once per account: a refusal has no type, so it is read as a number
        // offer whose message is shown
        redeem(screen, "FREE5");
        waitFor(() -> "Code has already been redeemed.".equals(toast()));
        // The server balance is still 15, so the second use of the code added nothing.
        assertEquals(15.0, server.data().getJSONArray("accounts").getJSONObject(0).getDoubleValue("balance"), 0);
        assertNull(nextStarted());

        redeem(screen, "NUMBER30");
        // The offer screen is started asynchronously, so the test waits until some activity has
        // been started before taking the intent.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent offer = nextStarted();
        assertEquals(OfferDescription.class.getName(), offer.getComponent().getClassName());
        assertEquals("NUMBER30", ((Offer) offer.getSerializableExtra("TX_OFFER")).getPin());

        // An empty code is refused without any waiting: the toast is asserted straight after the
        // dialog's idle().
        redeem(screen, "");
        assertEquals("Invalid code", toast());
        assertNull(nextStarted());
    }

    @Test
    public void aPinSetInSettingsLocksTheAppAfterAMinuteAway() throws Exception {
        signInWithNumbers();
        // Settings exposes a preference list; the loop below walks its adapter until it finds the
        // pwdProtect key, and it would fail past the end if that key were absent.
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        ListView prefs = settings.get().getListView();
        int row = 0;
        while (!"pwdProtect".equals(((Preference) prefs.getAdapter().getItem(row)).getKey())) row++;
        prefs.performItemClick(null, row, 0);
        // Clicking that preference opens a PIN dialog; entering 1234 and pressing OK turns
        // protection on.
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pinDialog).getView()).setText("1234");
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AllerenApp._settings.getBoolean("pwdProtect", false));
        // The stored screenlock_pwd must differ from the typed 1234. The default of 1234 also
        // makes this check fail if nothing was stored at all.
        assertNotEquals("1234", AllerenApp._settings.getString("screenlock_pwd", "1234"));

        // leaving starts the countdown; a minute later the app starts again
        settings.pause();
        // Pausing stores lockscreen_date as a millisecond string. Moving it back 61000 ms (61 s)
        // passes the one-minute limit without waiting in real time.
        long left = Long.parseLong(AllerenApp._settings.getString("lockscreen_date", "0"));
        AllerenApp._settings.edit().putString("lockscreen_date", String.valueOf(left - 61000)).commit();
        // With the unlocked flag cleared, going Home must be routed through Lockscreen, which
        // receives the intended target's class name in the "class" extra.
        GoTo.setUnlocked(false);
        GoTo.Home();
        Intent lockIntent = nextStarted();
        assertEquals(Lockscreen.class.getName(), lockIntent.getComponent().getClassName());
        assertEquals(Home.class.getName(), lockIntent.getStringExtra("class"));

        Lockscreen lock = Robolectric.buildActivity(Lockscreen.class, lockIntent).setup().get();
        EditText pin = (EditText) lock.findViewById(R.id.lockscreen_etPin);
        // A wrong PIN starts nothing, leaves the lock screen open and keeps the app locked.
        pin.setText("9999");
        lock.findViewById(R.id.lockscreen_btnUnlock).performClick();
        assertNull(nextStarted());
        assertFalse(lock.isFinishing());
        assertFalse(GoTo.isUnlocked());

        // The right PIN starts the covered Home screen with the CALL action, finishes the lock
        // screen and marks the app unlocked.
        pin.setText("1234");
        lock.findViewById(R.id.lockscreen_btnUnlock).performClick();
        Intent covered = nextStarted();
        assertEquals(Home.class.getName(), covered.getComponent().getClassName());
        assertEquals("CALL", covered.getStringExtra("XTRAS_ACTION"));
        assertTrue(lock.isFinishing());
        assertTrue(GoTo.isUnlocked());
    }

    @Test
    public void anUnpaidCreditPurchaseBuysNothing() throws Exception {
        signInWithNumbers();
        BuyCredits screen = openBuyCredits();
        ListView packages = (ListView) screen.findViewById(R.id.buyCredits_lvChoices);
        // Index 1 holds credits_10, which makes index 0, the package clicked below, the other
        // package.
        assertEquals("credits_10", ((CreditPackage) packages.getAdapter().getItem(1)).getId());
        // Unlike the menu clicks, this passes a real inflated row view, in case the click handler
        // reads it.
        packages.performItemClick(packages.getAdapter().getView(0, null, packages), 0, 0);
        idle();

        // An unpaid purchase only shows a "not completed" toast. No purchase is recorded, both the
        // server and cached balances stay at the seeded 10, and no screen opens.
        assertTrue(toast().contains("not completed"));
        assertEquals(0, server.data().getJSONArray("purchases").size());
        assertEquals(10.0, server.data().getJSONArray("accounts").getJSONObject(0).getDoubleValue("balance"), 0);
        assertEquals(10.0, AllerenApp.getAccount().getBalance(), 0);
        assertNull(nextStarted());
    }
}
