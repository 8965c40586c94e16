/*
 * Walks the purchase flows screen by screen against the stub server. They cover choosing a
 * country, area code, number and package up to the summary, extending an owned number, redeeming a
 * number code, claiming a free number, and the free-credit methods. Each step is triggered by GoTo
 * or a tap. open() then builds whichever activity was queued last, and list() waits until that
 * screen's adapter holds the expected number of rows loaded from the server. Intent extras are
 * asserted to show which choices travel forward, and completed purchases are checked on both the
 * server data and DataProvider.
 */
package com.alleren.base.activities.packages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alleren.base.AppTestBase;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.activities.accounts.freeCredits.ReferFriend;
import com.alleren.base.activities.numbers.ActivatePin;
import com.alleren.base.activities.numbers.ConversationsOverview;
import com.alleren.base.activities.numbers.NoNumber;
import com.alleren.base.activities.packages.numbers.ChooseAreaCode;
import com.alleren.base.activities.packages.numbers.ChooseNumber;
import com.alleren.base.activities.packages.numbers.ChoosePackage;
import com.alleren.base.activities.packages.numbers.NumberSummary;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.AreaCode;
import com.alleren.base.models.server.AvailableNumber;
import com.alleren.base.adapters.SideMenuAdapter;
import com.alleren.base.models.server.CountryCode;
import com.alleren.base.models.server.FreeNumber;
import com.alleren.base.models.server.NumberPackage;
import com.alleren.base.models.server.Offer;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;
import com.android.vending.billing.PlayStoreBilling;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying a number, extending one, buying credits and earning free credits, against the stub server. */
public class BuyingTest extends AppTestBase {

    /** Opens the screen GoTo last started, as the system would. */
    private Activity open() {
        // Takes the last intent queued on the application; if nothing was started, next is null
        // and the call below throws a NullPointerException.
        Intent next = nextStarted();
        try {
            // The class is loaded by name from the intent, so any screen can be built without
            // naming its type here.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            // A screen class that cannot be loaded fails the test as an assertion error instead of
            // a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Waits for the list to hold n rows from the server. */
    private ListView list(Activity a, int id, final int n) throws Exception {
        final ListView lv = (ListView) a.findViewById(id);
        // Rows arrive from an asynchronous server request, so both the adapter and its exact count
        // are polled; a list that settles at another count never satisfies the condition.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n);
        return lv;
    }

    private static void tap(ListView lv, int pos) {
        // Builds the row view through the adapter and clicks it, passing the position as both
        // position and id, as the screens' item listeners receive them.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    /**
     * Screens are compared by component class name, since the intents are read from the queue
     * rather than built here.
     */
    private static String screen(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void countriesFromServerGoToAreaCodesOrNumbers() throws Exception {
        signIn();
        GoTo.gotoBuyNumberPackageStart();
        Activity countries = open();
        // Canada has no numbers, so the server leaves it out.
        ListView lv = list(countries, R.id.chooseCountryCode_lvCountries, 2);
        assertEquals("United States", ((CountryCode) lv.getAdapter().getItem(0)).getName());

        // The first country, the United States, goes on to area codes; the second, GB, skips
        // straight to numbers.
        tap(lv, 0);
        Intent next = nextStarted();
        assertEquals(ChooseAreaCode.class.getName(), screen(next));
        // The chosen country travels as a CountryCode object under "TX_COUNTRY_CODE".
        assertEquals("US", ((CountryCode) next.getSerializableExtra("TX_COUNTRY_CODE")).getCode());

        tap(lv, 1);
        next = nextStarted();
        assertEquals(ChooseNumber.class.getName(), screen(next));
        assertEquals("GB", ((CountryCode) next.getSerializableExtra("TX_COUNTRY_CODE")).getCode());
        // The full country list, here two entries, is carried forward under "countries".
        assertEquals(2, ((List<?>) next.getSerializableExtra("countries")).size());
        // Without an area code, every number of the country is offered.
        list(Robolectric.buildActivity(ChooseNumber.class, next).setup().get(), R.id.chooseNumber_lvNumbers, 2);
    }

    /** The geocoder answers that the device is in Britain. */
    @Implements(Geocoder.class)
    public static class BritishGeocoder {
        /**
         * Replaces Geocoder.getFromLocation for the test configured with this shadow: any
         * coordinates resolve to one UK address with country code GB.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setCountryCode("GB");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = BritishGeocoder.class)
    public void gpsListsNumbersNearbyAndAnOfferHidesIt() throws Exception {
        signIn();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE));
        // The GPS provider is enabled and given London's coordinates (51.5, -0.12) as its last
        // known fix, so the GPS button has a location to look up.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location london = new Location(LocationManager.GPS_PROVIDER);
        london.setLatitude(51.5);
        london.setLongitude(-0.12);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, london);
        GoTo.gotoBuyNumberPackageStart();
        Activity countries = open();
        list(countries, R.id.chooseCountryCode_lvCountries, 2);
        countries.findViewById(R.id.choose_btnGps).performClick();
        // The lookup runs on the main looper. After 500 ms the same list shows one nearby number
        // instead of two countries, and the latest dialog is no longer showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView near = list(countries, R.id.chooseCountryCode_lvCountries, 1);
        assertEquals("London", ((AvailableNumber) near.getAdapter().getItem(0)).getLocation());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A nearby number skips area code and number choice, going straight to ChoosePackage with
        // the number and country GB.
        tap(near, 0);
        Intent next = nextStarted();
        assertEquals(ChoosePackage.class.getName(), screen(next));
        assertEquals("GB", ((CountryCode) next.getSerializableExtra("TX_COUNTRY_CODE")).getCode());
        assertEquals("+447700900150", next.getStringExtra("TX_NUMBER"));

        // A redeemed number code shows its offer, then country choice with it, and no GPS.
        Offer offer = new Offer();
        offer.setPin("NUMBER30");
        offer.setName("Free US number");
        GoTo.gotoOfferDescription(offer);
        Activity description = open();
        assertEquals("Free US number", ((TextView) description.findViewById(R.id.offerDescription_tvName)).getText().toString());
        description.findViewById(R.id.offerDescription_btnContinue).performClick();
        Activity a = open();
        // The offer is passed on to the country screen under "TX_OFFER".
        assertEquals("NUMBER30", ((Offer) a.getIntent().getSerializableExtra("TX_OFFER")).getPin());
        // With an offer, the GPS button is invisible and the server lists only the United States.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.choose_btnGps).getVisibility());
        ListView lv = list(a, R.id.chooseCountryCode_lvCountries, 1);
        assertEquals("US", ((CountryCode) lv.getAdapter().getItem(0)).getCode());
    }

    @Test
    public void noNumberLeadsToBuyingOrPinAndBack() throws Exception {
        signIn();
        GoTo.NoNumber();
        Activity none = open();
        // The buy button opens country choice tagged "NoNumber"; pressing back there reopens
        // NoNumber tagged "Add".
        none.findViewById(R.id.noNumber_btnBuy).performClick();
        Activity countries = open();
        assertEquals("NoNumber", countries.getIntent().getStringExtra("XTRAS_ACTION"));
        countries.onBackPressed();
        Activity add = open();
        assertEquals("Add", add.getIntent().getStringExtra("XTRAS_ACTION"));
        add.findViewById(R.id.noNumber_btnPin).performClick();
        Activity pin = open();
        assertEquals(ActivatePin.class, pin.getClass());
        // Back from ActivatePin queues NoNumber again.
        pin.onBackPressed();
        assertEquals(NoNumber.class.getName(), screen(nextStarted()));
    }

    @Test
    public void choicesCarriedForwardToSummary() throws Exception {
        signIn();
        GoTo.gotoBuyNumberPackageStart();
        tap(list(open(), R.id.chooseCountryCode_lvCountries, 2), 0);
        tap(list(open(), R.id.chooseAreaCode_lvAreaCodes, 2), 0);
        Activity numbers = open();
        // Tapping the first area code passes 415 to the number screen.
        assertEquals("415", ((AreaCode) numbers.getIntent().getSerializableExtra("TX_AREA_CODE")).getCode());
        tap(list(numbers, R.id.chooseNumber_lvNumbers, 2), 0);
        Intent toPackage = nextStarted();
        assertEquals(ChoosePackage.class.getName(), screen(toPackage));
        // The chosen number and its location name travel to ChoosePackage as "TX_NUMBER" and
        // "TX_NAME".
        assertEquals("+14155550150", toPackage.getStringExtra("TX_NUMBER"));
        assertEquals("San Francisco, CA", toPackage.getStringExtra("TX_NAME"));

        Activity packages = Robolectric.buildActivity(ChoosePackage.class, toPackage).setup().get();
        // The subscription package is paired with its package, not listed.
        tap(list(packages, R.id.choosePackage_lvPackages, 2), 0);
        Intent toSummary = nextStarted();
        assertEquals(NumberSummary.class.getName(), screen(toSummary));
        // The first row's package goes forward together with its paired subscription package;
        // country, area code, number, name and country list are all still carried.
        assertEquals("us_30days", ((NumberPackage) toSummary.getSerializableExtra("TX_PACKAGE")).getId());
        assertEquals("us_sub_30days", ((NumberPackage) toSummary.getSerializableExtra("TX_SUB_PACKAGE")).getId());
        assertEquals("US", ((CountryCode) toSummary.getSerializableExtra("TX_COUNTRY_CODE")).getCode());
        assertEquals("415", ((AreaCode) toSummary.getSerializableExtra("TX_AREA_CODE")).getCode());
        assertEquals("+14155550150", toSummary.getStringExtra("TX_NUMBER"));
        assertEquals("San Francisco, CA", toSummary.getStringExtra("TX_NAME"));
        assertEquals(2, ((List<?>) toSummary.getSerializableExtra("countries")).size());

        Activity summary = Robolectric.buildActivity(NumberSummary.class, toSummary).setup().get();
        String shown = ((TextView) summary.findViewById(R.id.numberSummary_tvDetails)).getText().toString();
        // The summary text must contain both the number and the package description; on failure,
        // the message shows the whole text.
        assertTrue(shown, shown.contains("+14155550150") && shown.contains("US number, monthly subscription"));
    }

    @Test
    public void extendUkNumberAsksForGbAndPairsSubscription() throws Exception {
        signIn();
        PhoneNumber uk = new PhoneNumber();
        uk.setId("5f1a00000000000000000103");
        uk.setNumber("+447700900123");
        // The number's country is stored as "UK", yet the package list and summary are expected to
        // use the code "GB".
        uk.setCountry("UK");
        GoTo.gotoBuyNumberExtensionPackageStart(uk);
        ListView lv = list(open(), R.id.chooseExtendPackage_lvPackages, 2);

        tap(lv, 0);
        Intent next = nextStarted();
        assertEquals(NumberSummary.class.getName(), screen(next));
        // Extension summaries are marked with the action "extend".
        assertEquals("extend", next.getStringExtra("XTRAS_ACTION"));
        assertEquals("gb_30days", ((NumberPackage) next.getSerializableExtra("TX_PACKAGE")).getId());
        assertEquals("gb_sub_30days", ((NumberPackage) next.getSerializableExtra("TX_SUB_PACKAGE")).getId());
        assertEquals("GB", ((CountryCode) next.getSerializableExtra("TX_COUNTRY_CODE")).getCode());
        Activity summary = Robolectric.buildActivity(NumberSummary.class, next).setup().get();
        assertTrue(((TextView) summary.findViewById(R.id.numberSummary_tvDetails)).getText().toString().contains("+447700900123"));

        // A package without a subscription goes on with none.
        tap(lv, 1);
        // The second row has no subscription, so none is passed on.
        assertNull(nextStarted().getSerializableExtra("TX_SUB_PACKAGE"));
    }

    /** Confirms the summary and waits for the screen it goes on to. */
    private Intent confirmed(Activity summary) throws Exception {
        // The purchase runs asynchronously. The application's queue is peeked, not consumed, until
        // a screen appears, and nextStarted then takes it.
        summary.findViewById(R.id.numberSummary_btnConfirm).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /**
     * Matches by number because the ids of bought numbers come from the server; returns null when
     * the number is absent.
     */
    private JSONObject serverPhone(String number) {
        for (Object o : server.data().getJSONArray("phones")) {
            if (number.equals(((JSONObject) o).getString("number"))) return (JSONObject) o;
        }
        return null;
    }

    @Test
    public void aRedeemedNumberCodeEndsOnTheNewNumberOnce() throws Exception {
        signIn();
        // the offer as redeemCode reads it from GET /coupons/NUMBER30
        Offer offer = server.data().getJSONArray("coupons").getJSONObject(1).getJSONObject("data").toJavaObject(Offer.class);
        offer.setPin("NUMBER30");
        GoTo.gotoOfferDescription(offer);
        open().findViewById(R.id.offerDescription_btnContinue).performClick();
        // With this offer, one country and later one package are listed.
        tap(list(open(), R.id.chooseCountryCode_lvCountries, 1), 0);
        tap(list(open(), R.id.chooseAreaCode_lvAreaCodes, 2), 0);
        tap(list(open(), R.id.chooseNumber_lvNumbers, 2), 0);
        tap(list(open(), R.id.choosePackage_lvPackages, 1), 0);
        Activity summary = open();

        Intent done = confirmed(summary);
        assertEquals(ConversationsOverview.class.getName(), screen(done));
        PhoneNumber bought = (PhoneNumber) done.getSerializableExtra("XTRAS_NUMBER");
        assertEquals("+14155550150", bought.getNumber());
        assertEquals(bought.getId(), DataProvider.Numbers.find(app, "+14155550150").getId());
        // expiresAt minus now, divided by 86400000 ms per day and rounded, so anything from 29.5
        // to 30.49 days counts as 30.
        assertEquals(30, Math.round((bought.getExpiresAt() - System.currentTimeMillis()) / 86400000.0));
        // A code purchase is recorded with the transaction id "REFERRAL;" followed by the code.
        assertEquals("REFERRAL;NUMBER30", server.data().getJSONArray("purchases").getJSONObject(0).getString("transactionId"));

        // the code is spent: the server's refusal is shown and the summary stays
        summary.findViewById(R.id.numberSummary_btnConfirm).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Code is invalid.", toast());
        assertNull(nextStarted());
    }

    @Test
    public void refusedTermsOrAnUnpaidPurchaseBuyNothing() throws Exception {
        signIn();
        // Entry 1 of the country codes is GB; package entries 3 and 4 are passed as the package
        // and its subscription.
        CountryCode gb = server.data().getJSONArray("countryCodes").getJSONObject(1).toJavaObject(CountryCode.class);
        JSONArray packages = server.data().getJSONArray("numberPackages");
        GoTo.gotoBuyNumberPackageSummary(packages.getJSONObject(3).toJavaObject(NumberPackage.class),
                packages.getJSONObject(4).toJavaObject(NumberPackage.class), gb, null, "+447700900150", "London", null, null);
        View confirm = open().findViewById(R.id.numberSummary_btnConfirm);

        confirm.performClick();
        // Declining the terms dialog buys nothing and shows no toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        confirm.performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the terms reaches the billing step, which reports the purchase as not
        // completed while the paid flag is off. No purchase, phone or next screen results.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toast().contains("not completed"));
        assertEquals(0, server.data().getJSONArray("purchases").size());
        assertNull(serverPhone("+447700900150"));
        assertNull(nextStarted());

        // accepted terms are kept: the next confirm goes straight to the store
        confirm.performClick();
        // The latest dialog is still the one from the second click, so this click created no new
        // terms dialog.
        assertEquals(terms, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPaidExtensionAddsThePackagesDays() throws Exception {
        signIn();
        PhoneNumber uk = server.data().getJSONArray("phones").getJSONObject(2).toJavaObject(PhoneNumber.class);
        DataProvider.Numbers.insert(app, uk);
        // The static paid flag makes the billing step succeed. It is reset in finally, so later
        // tests in the same process see the unpaid default that
        // refusedTermsOrAnUnpaidPurchaseBuyNothing relies on.
        ReflectionHelpers.setStaticField(PlayStoreBilling.class, "paid", true);
        try {
            GoTo.gotoBuyNumberExtensionPackageStart(uk);
            // Row 1 is the seven-day package.
            tap(list(open(), R.id.chooseExtendPackage_lvPackages, 2), 1);
            assertNotNull(confirmed(open()));
        } finally {
            ReflectionHelpers.setStaticField(PlayStoreBilling.class, "paid", false);
        }
        // 7 × 86400000 ms is one week, 604800000 ms, added to the number's previous expiry on the
        // server and locally.
        long week = 7 * 86400000L;
        assertEquals(uk.getExpiresAt() + week, serverPhone("+447700900123").getLongValue("expiresAt"));
        assertEquals(uk.getExpiresAt() + week, DataProvider.Numbers.find(app, "+447700900123").getExpiresAt());
        // A store purchase is recorded under an order id beginning "GPA.", unlike the REFERRAL
        // form used for codes.
        assertTrue(server.data().getJSONArray("purchases").getJSONObject(0).getString("transactionId").startsWith("GPA."));
    }

    @Test
    public void anAccountWithoutNumbersGetsTheFreeNumberRowAndClaimsIt() throws Exception {
        // The second account has no numbers; it is saved as signed in directly instead of through
        // signIn.
        Account fresh = server.data().getJSONArray("accounts").getJSONObject(1).toJavaObject(Account.class);
        fresh.setSignedIn(true);
        DataProvider.Accounts.save(app, fresh);
        GoTo.NoNumber();
        Activity none = open();
        // NoNumber fills its static _freeNumber asynchronously; only then does the side menu hold
        // a FreeNumber row at position 1.
        waitFor(() -> NoNumber._freeNumber != null);
        ListView menu = (ListView) none.findViewById(R.id.lvNavigation);
        assertTrue(((SideMenuAdapter.SideMenuItem) menu.getAdapter().getItem(1)).item instanceof FreeNumber);

        // The row is clicked with no view and id 0; the menu's listener goes by position.
        menu.performItemClick(null, 1, 0);
        Activity summary = open();
        assertEquals("free", summary.getIntent().getStringExtra("XTRAS_ACTION"));
        Intent done = confirmed(summary);
        assertEquals(ConversationsOverview.class.getName(), screen(done));
        assertEquals("+14155550150", ((PhoneNumber) done.getSerializableExtra("XTRAS_NUMBER")).getNumber());
        assertNotNull(DataProvider.Numbers.find(app, "+14155550150"));
        // Claiming the number clears the static _freeNumber, so a later NoNumber screen loads it
        // again.
        assertNull(NoNumber._freeNumber);
    }

    @Test
    public void freeCreditsRowsWithTapjoy() throws Exception {
        signIn(); // its tests hold "2.1": 3, the Tapjoy wall
        GoTo.FreeCreditsSelect(false);
        Activity a = open();
        // The three rows are refer-a-friend, the offers wall and videos, in that order.
        ListView lv = list(a, R.id.freeCredits_lvMethods, 3);

        tap(lv, 0);
        // ReferFriend is started from the activity itself, so it is read from the activity's
        // shadow, and it is marked modal.
        Intent refer = shadowOf(a).getNextStartedActivity();
        assertEquals(ReferFriend.class.getName(), screen(refer));
        assertTrue(refer.getBooleanExtra("XTRAS_MODAL", false));
        Activity referFriend = Robolectric.buildActivity(ReferFriend.class, refer).setup().get();
        assertEquals("DEMO42", ((TextView) referFriend.findViewById(R.id.referFriend_tvCode)).getText().toString());

        int shown = TapjoyConnect.getTapjoyConnectInstance().getOffersShownCount();
        tap(lv, 1);
        // Opening the offers wall increments Tapjoy's shown count by exactly one.
        assertEquals(shown + 1, TapjoyConnect.getTapjoyConnectInstance().getOffersShownCount());

        // The Tapjoy stand-in has no video to show: the user is told.
        tap(lv, 2);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast's text is read from its view here rather than through the toast() helper.
        assertEquals("No videos available. Try the sponsors offers!",
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void sponsorWallWithSponsorPay() throws Exception {
        Account account = signIn();
        // Setting test "2.1" to 2 makes the offers row open SponsorPay, started for result with
        // request code 5689, instead of the Tapjoy wall.
        account.getTests().put("2.1", 2);
        DataProvider.Accounts.save(app, account);
        GoTo.FreeCreditsSelect(false);
        Activity a = open();
        tap(list(a, R.id.freeCredits_lvMethods, 3), 1);
        assertEquals(5689, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }
}
