/*
 * Turns app actions into screen launches through one shared, static current context. Screens
 * register themselves with setCtx and clear themselves with destroyCtx, and getCtx falls back to
 * the application context when none is registered. Most public methods build an Intent with
 * screen-specific extras and pass it to startActivity. That helper launches the target and then
 * finishes the calling activity, so each navigation replaces the current screen. Home picks the
 * landing screen from authorization, lock state, stored numbers and interviews, and starts
 * background synchronization. The static _synced and _unlocked flags carry state between screens.
 */
package com.alleren.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.alleren.base.activities.Home;
import com.alleren.base.activities.Support;
import com.alleren.base.activities.accounts.AuthorizeLogin;
import com.alleren.base.activities.accounts.BlockedNumbers;
import com.alleren.base.activities.accounts.freeCredits.ReferFriend;
import com.alleren.base.activities.accounts.freeCredits.freeCreditsSelect;
import com.alleren.base.activities.contacts.ContactDetails;
import com.alleren.base.activities.contacts.ContactEditor;
import com.alleren.base.activities.contacts.ContactList;
import com.alleren.base.activities.interviews.InterviewsOverview;
import com.alleren.base.activities.interviews.InterviewEarnEntries;
import com.alleren.base.activities.numbers.ActivatePin;
import com.alleren.base.activities.numbers.CallForward;
import com.alleren.base.activities.numbers.ConversationsContact;
import com.alleren.base.activities.numbers.ConversationsOverview;
import com.alleren.base.activities.numbers.NoNumber;
import com.alleren.base.activities.numbers.OfferDescription;
import com.alleren.base.activities.numbers.Settings.NumberSettings;
import com.alleren.base.activities.numbers.Settings.RingerSettings;
import com.alleren.base.activities.numbers.Settings.Settings;
import com.alleren.base.activities.numbers.Voicemail;
import com.alleren.base.activities.packages.credits.BuyCredits;
import com.alleren.base.activities.packages.numbers.ChooseAreaCode;
import com.alleren.base.activities.packages.numbers.ChooseCountryCode;
import com.alleren.base.activities.packages.numbers.ChooseExtendPackage;
import com.alleren.base.activities.packages.numbers.ChooseNumber;
import com.alleren.base.activities.packages.numbers.ChoosePackage;
import com.alleren.base.activities.packages.numbers.NumberSummary;
import com.alleren.base.activities.security.Lockscreen;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.models.server.AreaCode;
import com.alleren.base.models.server.CountryCode;
import com.alleren.base.models.server.FreeNumber;
import com.alleren.base.models.server.Interview;
import com.alleren.base.models.server.NumberPackage;
import com.alleren.base.models.server.Offer;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;
import com.alleren.base.services.DataService;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;

import java.io.Serializable;
import java.util.List;

import org.holoeverywhere.widget.Toast;

public class GoTo {
	private static final String TAG = GoTo.class.getName();

	/**
	 * Context that every navigation call launches from; null means getCtx falls back to the
	 * application context.
	 */
	private static Context _ctx = null;

	public static void setCtx(Context pCtx) {
		_ctx = pCtx;
	}

	public static Context getCtx() {
		// With the application-context fallback, startActivity adds FLAG_ACTIVITY_NEW_TASK, and
		// finish does nothing because that context is not an Activity.
		return _ctx == null ? AllerenApp.getContext() : _ctx;
	}

	public static void destroyCtx(Context pCtx) {
		// Reference comparison: the context is cleared only if the one being destroyed is the
		// registered one. A screen torn down after a newer screen has registered leaves the newer
		// one in place.
		if (pCtx == _ctx) {
			setCtx(null);
		}
	}

	/**
	 * Only Activity contexts can be finished and other contexts are ignored; any throwable is
	 * logged as handled instead of reaching the caller.
	 */
	private synchronized static void finish(Context c) {
		try {
			if (c instanceof Activity) {
				((Activity) c).finish();
			}
		} catch (Throwable t) {
			Crittercism.logHandledException(t);
		}
	}

	private synchronized static void finish() {
		finish(getCtx());
	}

	private synchronized static void startActivity(Intent i) {
		try {
			// a non-activity context needs a new task to start an activity
			if (!(getCtx() instanceof Activity)) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			Context c = getCtx();

			// The target is started before the current screen is finished, so the back stack does
			// not keep the calling screen. Flows that must return a result call
			// startActivityForResult themselves instead of coming here.
			c.startActivity(i);

			finish(c);
		} catch (Throwable e) {
			Crittercism.logHandledException(e);
		}
	}

	/**
	 * Sends the whole task to the background instead of finishing it, much like pressing the
	 * device home button; it does nothing for a non-activity context.
	 */
	public static void Android() {
		if (getCtx() instanceof Activity) {
			((Activity) getCtx()).moveTaskToBack(true);
		}
	}

	/* BEGIN ACTION HANDLERS */
	private static boolean _synced = false;

	/**
	 * Set to true by Sync and firstSync before their threads start, and read by Home to decide
	 * whether to start another sync.
	 */
	private static boolean isSynced() {
		return _synced;
	}

	public static void setSynced(boolean pBool) {
		_synced = pBool;
	}

	/**
	 * Cleared each time a lock screen is launched and set by Home when no lock is needed; once
	 * true, Home skips the lock check.
	 */
	private static boolean _unlocked = false;

	public static boolean isUnlocked() {
		return _unlocked;
	}

	public static void setUnlocked(boolean pBool) {
		_unlocked = pBool;
	}

	/**
	 * Returns the same flag as isUnlocked.
	 */
	public static boolean getUnlocked() {
		return _unlocked;
	}

	/**
	 * Counts every stored number, whatever its status; hasActiveNumbers below counts only the
	 * active ones.
	 */
	private static boolean hasNumbers() {
		int c = DataProvider.Numbers.count(getCtx());

		return (c > 0);
	}

	private static boolean hasActiveNumbers() {
		Cursor cursor = DataProvider.Numbers.findActiveNumbers(getCtx());
		int c = cursor.getCount();
		// The cursor is closed right after counting, because only the row count is needed.
		cursor.close();

		return (c > 0);
	}

	/* SCREEN NAVIGATION HELPERS */
	public static void Lockscreen() {
		// Passes the current activity's class name as "class" and copies its extras, so the lock
		// screen can reopen that screen after unlocking. When the context is not an activity it
		// falls back to Home with an empty bundle, and an intent without extras also gets an empty
		// bundle.
		if (!AllerenApp.isAuthorized()) {
			gotoAuthorization();
		} else {
			setUnlocked(false);

			Intent sourceIntent = null;
			if (getCtx() instanceof Activity) {
				sourceIntent = ((Activity) getCtx()).getIntent();
			}
			startActivity(new Intent(getCtx(), Lockscreen.class).putExtra(
					"class",
					sourceIntent != null ? sourceIntent.getComponent()
							.getClassName() : Home.class.getName()).putExtras(
					sourceIntent != null ? sourceIntent.getExtras() != null ? sourceIntent
							.getExtras() : new Bundle()
							: new Bundle()));
		}
	}

	/**
	 * Same "class" and extras rule as above, but taken from the given intent, plus XTRAS_ACTION
	 * "CALL" and the modal flag. Home calls it with a Home intent and false.
	 */
	public static void Lockscreen(Intent i, boolean isModal) {
		if (!AllerenApp.isAuthorized()) {
			gotoAuthorization();
		} else {
			setUnlocked(false);
			startActivity(new Intent(getCtx(), Lockscreen.class)
					.putExtra(
							"class",
							i != null ? i.getComponent().getClassName()
									: Home.class.getName())
					.putExtra("XTRAS_ACTION", "CALL")
					.putExtra("XTRAS_MODAL", isModal)
					.putExtras(
							i != null ? i.getExtras() != null ? i.getExtras()
									: new Bundle() : new Bundle()));
		}
	}

	public static void Home() {
		if (!AllerenApp.isAuthorized()) {
			gotoAuthorization();
		} else {
			{
				// Identifies the analytics profile by account id. A push registration id is
				// attached only when a non-empty token is stored under "GCM_Token".
				AllerenApp._mMixpanel.identify(AllerenApp.getAccount().getId());

				String p = AllerenApp._settings.getString("GCM_Token", "");
				if (!p.equalsIgnoreCase("")) {
					AllerenApp._mMixpanel.getPeople().setPushRegistrationId(p);
				}

				AllerenApp.setupTapjoy();

				boolean mSkipHome = false;

				// A locked session diverts to the lock screen, and mSkipHome stops the rest of
				// Home from also launching a screen in the same call.
				if (!isUnlocked()) {
					if (AllerenApp.needsToLock()) {
						// the lock screen returns to home once unlocked
						Lockscreen(new Intent(getCtx(), Home.class), false);

						mSkipHome = true;
					} else {
						setUnlocked(true);
					}
				}

				if (!mSkipHome) {
					int intsCount = DataProvider.Interviews.count(getCtx());

					// Example: zero stored numbers and zero interviews opens NoNumber. Three
					// interviews and no active number opens the subscribed-interviews list. Both
					// branches also sync.
					if (!hasNumbers() && intsCount == 0) {
						NoNumber();
						Sync();
					} else if (intsCount > 0 && !hasActiveNumbers()) {
						interviewsMyEvents();
						Sync();
					} else {
						// syncedAccount is set by NoNumber, so an account that has been there
						// before syncs after a 3000 ms delay, letting the landing screen open
						// first. Otherwise firstSync starts at once. new Handler() needs a Looper
						// on the calling thread, so Home must run on such a thread.
						if (!isSynced()
								&& AllerenApp._settings.getBoolean(
										"syncedAccount", false)) {

							new Handler()
									.postDelayed(
											new Runnable() {
												public void run() {

													Sync();
												}
											}, 3000L);

						} else if (!isSynced()) {

							firstSync();
						}

						String mLastNumber = AllerenApp._settings.getString(
								"screen_last_number", null);

						// screen_last_number is written by Number and NumberWithSideMenuShowing.
						// Expiry is compared with currentTimeMillis, so a number expiring 1000 ms
						// from now still opens.
						if (mLastNumber != null) {
							PhoneNumber number = DataProvider.Numbers.find(
									getCtx(), mLastNumber);

							// reopen the last used number if it is still active
							if (number != null && number.getStatus()
									&& number.getExpiresAt() > System.currentTimeMillis()) {
								Number(number);

								return;
							}
						}

						// otherwise open the first number if it is active
						Cursor c = null;
						try {
							c = DataProvider.Numbers.findAll(getCtx());
							// The boolean from moveToNext is not checked; if reading or parsing
							// the first row fails, the catch below handles it.
							c.moveToNext();

							PhoneNumber number = DataProvider.parseNumber(c);

							if (number.getStatus()
									&& number.getExpiresAt() > System.currentTimeMillis()) {

								Number(number);
							} else {
								NoNumber();
							}

						} catch (Exception e) {
							// Any exception while reading the first number is logged, and the
							// NoNumber screen is shown in its place.
							Crittercism.logHandledException(e);
							NoNumber();
						} finally {
							if (c != null) {
								// Closed in finally so the cursor is released on both the success
								// path and the exception path.
								c.close();
							}
						}
					}
				}
			}
		}
	}

	public static void HomeFromBuyNumber(PhoneNumber newNumber) {
		NumberWithSideMenuShowing(newNumber);
	}

	public static void BlockedNumbers() {
		startActivity(new Intent(getCtx(), BlockedNumbers.class));
	}

	public static void Settings() {
		startActivity(new Intent(getCtx(), Settings.class));
	}

	public static void NoNumber() {
		// Sets syncedAccount before launching, so later Home calls take the delayed Sync path
		// instead of firstSync.
		AllerenApp._settings.edit().putBoolean("syncedAccount", true).commit();

		startActivity(new Intent(getCtx(), NoNumber.class).putExtra(
				"XTRAS_ACTION", "None"));
	}

	private static void Sync() {
		// The context is captured before the thread starts because _ctx can change or be cleared
		// while the sync runs.
		final Context context = getCtx();

		// Set before the thread starts, so a Home call made during the sync does not start a
		// second one.
		setSynced(true);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each step is started and joined before the next one begins, so the steps run
					// in order: accounts, numbers, events, blocked numbers, address book,
					// interviews. A later step can rely on data written by an earlier one.
					DataService.SynchronizeAccountsThread syncAccount = new DataService.SynchronizeAccountsThread(
							context);
					syncAccount.start();
					syncAccount.join();

					DataService.SynchronizeNumbersThread syncNumbers = new DataService.SynchronizeNumbersThread(
							context);
					syncNumbers.start();
					syncNumbers.join();

					DataService.SynchronizeEventsThread syncEvents = new DataService.SynchronizeEventsThread(
							context);
					syncEvents.start();
					syncEvents.join();

					DataService.SynchronizeBlockedNumbersThread syncBlockedNumbers = new DataService.SynchronizeBlockedNumbersThread(
							context);
					syncBlockedNumbers.start();
					syncBlockedNumbers.join();

					DataService.SynchronizeAddressBookThread syncAddressBookContact = new DataService.SynchronizeAddressBookThread(
							context);
					syncAddressBookContact.start();
					syncAddressBookContact.join();

					DataService.SynchronizeInterviewsThread syncInterviews = new DataService.SynchronizeInterviewsThread(
							context);
					syncInterviews.start();
					syncInterviews.join();

				} catch (InterruptedException e) {
					// Only an interrupt is caught here; it skips the remaining steps and is
					// logged.
					Log.e(TAG, "ERROR RUNNING SYNC");
					Crittercism.logHandledException(e);
				}
			}
		});

		t.start();
	}

	/**
	 * Runs the same six steps in the same order as Sync; Home chooses it when syncedAccount has
	 * not been set.
	 */
	private static void firstSync() {
		final Context context = getCtx();

		setSynced(true);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DataService.SynchronizeAccountsThread syncAccount = new DataService.SynchronizeAccountsThread(
							context);
					syncAccount.start();
					syncAccount.join();

					DataService.SynchronizeNumbersThread syncNumbers = new DataService.SynchronizeNumbersThread(
							context);
					syncNumbers.start();
					syncNumbers.join();

					DataService.SynchronizeEventsThread syncEvents = new DataService.SynchronizeEventsThread(
							context);
					syncEvents.start();
					syncEvents.join();

					DataService.SynchronizeBlockedNumbersThread syncBlockedNumbers = new DataService.SynchronizeBlockedNumbersThread(
							context);
					syncBlockedNumbers.start();
					syncBlockedNumbers.join();

					DataService.SynchronizeAddressBookThread syncAddressBookContact = new DataService.SynchronizeAddressBookThread(
							context);
					syncAddressBookContact.start();
					syncAddressBookContact.join();

					DataService.SynchronizeInterviewsThread syncInterviews = new DataService.SynchronizeInterviewsThread(
							context);
					syncInterviews.start();
					syncInterviews.join();

				} catch (InterruptedException e) {
					Log.e(TAG, "ERROR RUNNING SYNC");
					Crittercism.logHandledException(e);
				}
			}
		});

		t.start();
	}

	public static void authorizeNumber() {
		startActivity(new Intent(getCtx(), AuthorizeLogin.class));
	}

	/**
	 * Delegates to authorizeNumber, which opens the login authorization screen.
	 */
	public static void gotoAuthorization() {
		authorizeNumber();
	}

	/**
	 * Stores the number under screen_last_number so Home can reopen it later. When the user is
	 * unauthorized or the number is null, it goes to Home, which sends unauthorized users to
	 * authorization.
	 */
	public static void Number(PhoneNumber number) {
		if (AllerenApp.isAuthorized() && number != null) {
			// STORE number used here for home redirect
			AllerenApp._settings.edit()
					.putString("screen_last_number", number.getNumber())
					.commit();

			startActivity(new Intent(getCtx(), ConversationsOverview.class)
					.putExtra("XTRAS_NUMBER", number));
		} else {
			Home();
		}
	}

	/**
	 * Like Number, but also passes XTRAS_ACTION "sidemenu" to the conversations screen; this is
	 * the screen reached when a number purchase completes.
	 */
	public static void NumberWithSideMenuShowing(PhoneNumber number) {
		if (!AllerenApp.isAuthorized()) {
			Home();
			return;
		}

		// STORE number used here for home redirect
		AllerenApp._settings.edit()
				.putString("screen_last_number", number.getNumber()).commit();

		startActivity(new Intent(getCtx(), ConversationsOverview.class)
				.putExtra("XTRAS_NUMBER", number).putExtra("XTRAS_ACTION",
						"sidemenu"));
	}

	/**
	 * Opens a conversation with otherNumber on the given number; unauthorized users are sent to
	 * Home instead.
	 */
	public static void Contact(PhoneNumber number, String otherNumber) {
		if (!AllerenApp.isAuthorized()) {
			Home();
			return;
		}

		startActivity(new Intent(getCtx(), ConversationsContact.class)
				.putExtra("XTRAS_NUMBER", number).putExtra("XTRAS_OTHER_NUMBER",
						otherNumber));
	}

	/**
	 * Uses the passed activity, not the shared context, and starts the offer wall for result with
	 * request code 5689. The caller is not finished, so its onActivityResult receives the outcome.
	 */
	public static void SponsorPayWall(BaseActivity c) {
		try {
			Intent i = SponsorPayPublisher.getIntentForOfferWallActivity(c,
					true);
			c.startActivityForResult(i, 5689);

		} catch (Exception e) {
			Crittercism.logHandledException(e);
		}
	}

	/**
	 * In modal mode a registered _ctx is required, not the application fallback. It is cast to the
	 * holoeverywhere Activity and started for result with request code 0, so the caller stays
	 * open. The non-modal path goes through startActivity and finishes the caller.
	 */
	public static void FreeCreditsSelect(boolean modal) {
		Intent freeCredits = new Intent(getCtx(), freeCreditsSelect.class);

		if (freeCredits == null) {
			Toast.makeText(getCtx(), "Error loading screen.Try again.",
					Toast.LENGTH_SHORT).show();
		} else if (modal) {
			if (_ctx == null) {
				Toast.makeText(getCtx(), "Error loading screen.Try again.",
						Toast.LENGTH_SHORT).show();
			} else {
				freeCredits.putExtra("XTRAS_MODAL", true);

				((org.holoeverywhere.app.Activity) _ctx).startActivityForResult(
						freeCredits, 0);
			}
		} else {
			startActivity(new Intent(getCtx(), freeCreditsSelect.class));
		}
	}

	public static void ReferAFriend() {
		startActivity(new Intent(getCtx(), ReferFriend.class));
	}

	/**
	 * Reuses the Support screen, passing a web page address as XTRAS_ACTION.
	 */
	public static void News() {
		startActivity(new Intent(getCtx(), Support.class).putExtra(
				"XTRAS_ACTION", "http://app.example/app-blog-page/"));
	}

	public static void Support() {
		startActivity(new Intent(getCtx(), Support.class));
	}

	/* NUMBER ACTIONS */
	public static void NumberSettings(PhoneNumber number) {
		// The number-scoped screens below all receive the PhoneNumber under XTRAS_NUMBER, and
		// contact screens also receive the contact under XTRAS_CONTACT.
		startActivity(new Intent(getCtx(), NumberSettings.class).putExtra(
				"XTRAS_NUMBER", number));
	}

	public static void NumberSettingsRingerSettings(PhoneNumber number) {
		startActivity(new Intent(getCtx(), RingerSettings.class).putExtra(
				"XTRAS_NUMBER", number));
	}

	public static void AddressBookContactDetails(AddressBookContact contact,
			PhoneNumber number) {
		startActivity(new Intent(getCtx(), ContactDetails.class).putExtra(
				"XTRAS_CONTACT", contact).putExtra("XTRAS_NUMBER", number));
	}

	public static void AddressBookContactList(PhoneNumber number) {
		startActivity(new Intent(getCtx(), ContactList.class).putExtra(
				"XTRAS_NUMBER", number));
	}

	public static void AddressBookContactEditor(AddressBookContact contact,
			PhoneNumber number) {
		startActivity(new Intent(getCtx(), ContactEditor.class).putExtra(
				"XTRAS_CONTACT", contact).putExtra("XTRAS_NUMBER", number));
	}

	public static void NumberVoicemail(PhoneNumber number) {
		startActivity(new Intent(getCtx(), Voicemail.class).putExtra(
				"XTRAS_NUMBER", number));
	}

	public static void NumberCallforward(PhoneNumber number) {
		startActivity(new Intent(getCtx(), CallForward.class).putExtra(
				"XTRAS_NUMBER", number));
	}

	public static void goToActivatePin() {
		startActivity(new Intent(getCtx(), ActivatePin.class));

	}

	public static void goToActivatePinFromNoNumber() {
		// The "NoNumber" action marks that the pin screen was reached from the no-number screen.
		startActivity(new Intent(getCtx(), ActivatePin.class).putExtra(
				"XTRAS_ACTION", "NoNumber"));

	}

	public static void gotoOfferDescription(Offer offer) {
		startActivity(new Intent(getCtx(), OfferDescription.class).putExtra(
				"TX_OFFER", offer));
	}

	/* start number purchase package */
	public static void gotoBuyNumberPackageSelectBuyPin() {
		// Same screen as NoNumber, but with action "Add" instead of "None" and without setting
		// syncedAccount.
		startActivity(new Intent(getCtx(), NoNumber.class).putExtra(
				"XTRAS_ACTION", "Add"));
	}

	public static void gotoBuyNumberPackageStartWithOffer(Offer offer) {
		// Starts the purchase flow with no selections made yet; the offer is the only value
		// carried in.
		gotoBuyNumberPackageChooseCountry(null, null, null, null, null, offer);
	}

	public static void gotoBuyNumberPackageStart() {
		gotoBuyNumberPackageChooseCountry(null, null, null, null, null, null);
	}

	public static void gotoBuyNumberPackageStartFromNoNumber() {
		gotoBuyNumberPackageChooseCountryFromNoNumber(null, null, null, null,
				null, null);
	}

	public static void gotoBuyNumberPackageChooseCountry(
			NumberPackage selectedPackage, CountryCode countryCode,
			AreaCode areaCode, String number, String name, Offer offer) {

		// Every purchase step forwards the same TX_ keys, so later screens get all choices made so
		// far. Null values are still put, and they are read back as absent.
		startActivity(new Intent(getCtx(), ChooseCountryCode.class).putExtra(
				"TX_PACKAGE", selectedPackage).putExtra(
				"TX_COUNTRY_CODE", countryCode).putExtra(
				"TX_AREA_CODE", areaCode).putExtra(
				"TX_NUMBER", number).putExtra(
				"TX_NAME", name).putExtra(
				"TX_OFFER", offer));
	}

	public static void gotoBuyNumberPackageChooseCountryFromNoNumber(
			NumberPackage selectedPackage, CountryCode countryCode,
			AreaCode areaCode, String number, String name, Offer offer) {
		startActivity(new Intent(getCtx(), ChooseCountryCode.class).putExtra(
				"TX_PACKAGE", selectedPackage).putExtra(
				"TX_COUNTRY_CODE", countryCode).putExtra(
				"TX_AREA_CODE", areaCode).putExtra(
				"TX_NUMBER", number).putExtra(
				"TX_NAME", name).putExtra(
				"TX_OFFER", offer).putExtra("XTRAS_ACTION",
				"NoNumber"));
	}

	public static void gotoBuyNumberPackageChooseAreaCode(
			NumberPackage selectedPackage, CountryCode countryCode,
			AreaCode areaCode, String number, String name, Offer offer,
			List<CountryCode> countries) {

		// The country list is cast to Serializable for the extras, so the List implementation
		// passed in must be serializable or the cast throws ClassCastException.
		startActivity(new Intent(getCtx(), ChooseAreaCode.class).putExtra(
				"TX_PACKAGE", selectedPackage).putExtra(
				"TX_COUNTRY_CODE", countryCode).putExtra(
				"TX_AREA_CODE", areaCode).putExtra(
				"TX_NUMBER", number).putExtra(
				"TX_NAME", name).putExtra(
				"TX_OFFER", offer).putExtra("countries",
				(Serializable) countries));
	}

	public static void gotoBuyNumberPackageChooseNumber(
			NumberPackage selectedPackage, CountryCode countryCode,
			AreaCode areaCode, String number, String name, Offer offer,
			List<CountryCode> countries) {

		startActivity(new Intent(getCtx(), ChooseNumber.class).putExtra(
				"TX_PACKAGE", selectedPackage).putExtra(
				"TX_COUNTRY_CODE", countryCode).putExtra(
				"TX_AREA_CODE", areaCode).putExtra(
				"TX_NUMBER", number).putExtra(
				"TX_NAME", name).putExtra(
				"TX_OFFER", offer).putExtra("countries",
				(Serializable) countries));
	}

	public static void gotoBuyNumberPackageChoosePackage(
			NumberPackage selectedPackage, CountryCode countryCode,
			AreaCode areaCode, String number, String name, Offer offer,
			List<CountryCode> countries) {

		startActivity(new Intent(getCtx(), ChoosePackage.class).putExtra(
				"TX_PACKAGE", selectedPackage).putExtra(
				"TX_COUNTRY_CODE", countryCode).putExtra(
				"TX_AREA_CODE", areaCode).putExtra(
				"TX_NUMBER", number).putExtra(
				"TX_NAME", name).putExtra("TX_OFFER",
				offer).putExtra("countries", (Serializable) countries));
	}

	public static void gotoBuyNumberPackageSummary(
			NumberPackage selectedPackage, NumberPackage subscriptionPackage,
			CountryCode countryCode, AreaCode areaCode, String number,
			String name, Offer offer, List<CountryCode> countries) {

		// The summary adds the subscription package under TX_SUB_PACKAGE alongside the selected
		// package.
		startActivity(new Intent(getCtx(), NumberSummary.class).putExtra(
				"TX_PACKAGE", selectedPackage).putExtra(
				"TX_SUB_PACKAGE", subscriptionPackage)
				.putExtra("TX_COUNTRY_CODE", countryCode).putExtra(
						"TX_AREA_CODE", areaCode).putExtra(
						"TX_NUMBER", number).putExtra(
						"TX_NAME", name).putExtra(
						"TX_OFFER", offer).putExtra("countries",
						(Serializable) countries));
	}

	public static void gotoExtendNumberPackageSummary(
			NumberPackage selectedPackage, NumberPackage subscriptionPackage,
			PhoneNumber number) {
		// Builds a CountryCode from the number's own country, with terms-of-service confirmation
		// turned off. Here TX_NUMBER holds a PhoneNumber, not the String used in the purchase
		// flow, and XTRAS_ACTION "extend" tells the summary which case it is.
		CountryCode code = new CountryCode();
		code.setCode(number.getCountry());
		code.setConfirmTermsOfService(false);

		startActivity(new Intent(getCtx(), NumberSummary.class).putExtra(
				"TX_PACKAGE", selectedPackage).putExtra(
				"TX_SUB_PACKAGE", subscriptionPackage)
				.putExtra("TX_NUMBER", number).putExtra(
						"TX_COUNTRY_CODE", code).putExtra(
						"XTRAS_ACTION", "extend"));
	}

	public static void gotoNumberSummaryFreeNumber(NumberPackage selectedPackage, CountryCode countryCode,
			FreeNumber phoneNumber, String name) {

		// TX_NUMBER gets the free number's string, and the whole FreeNumber goes under
		// XTRAS_NUMBER with action "free".
		startActivity(new Intent(getCtx(), NumberSummary.class).putExtra(
				"TX_PACKAGE", selectedPackage)
				.putExtra("TX_NUMBER", phoneNumber.getNumber())
				.putExtra("TX_COUNTRY_CODE", countryCode)
				.putExtra("TX_NAME", name)
				.putExtra("XTRAS_ACTION", "free")
				.putExtra("XTRAS_NUMBER", phoneNumber));
	}

	public static void gotoBuyNumberPackageDone(PhoneNumber newNumber) {
		// A finished purchase opens the new number with the side menu showing.
		HomeFromBuyNumber(newNumber);
	}

	/* end number purchase package */

	/* start number extension package */
	public static void gotoBuyNumberExtensionPackageStart(PhoneNumber number) {
		startActivity(new Intent(getCtx(), ChooseExtendPackage.class).putExtra(
				"XTRAS_NUMBER", number));
	}

	public static void gotoBuyNumberExtensionPackageDone() {
		// Extension and credit flows end on Home, which re-runs the landing-screen decision.
		Home();
	}

	/* end number extension package */

	/* start credits purchase package */
	public static void gotoBuyCreditsStart() {
		gotoBuyCreditsChoosePackage();
	}

	public static void gotoBuyCreditsChoosePackage() {
		startActivity(new Intent(getCtx(), BuyCredits.class));
	}

	public static void gotoBuyCreditsDone() {
		Home();
	}

	public static void interviewsOverview() {
		startActivity(new Intent(getCtx(), InterviewsOverview.class));
	}

	public static void interviewsMyEvents() {
		// Passes the enum ordinal as an int, so the receiving screen maps it back by position;
		// reordering InterviewModes changes which mode opens.
		startActivity(new Intent(getCtx(), InterviewsOverview.class).putExtra(
				"XTRAS_ACTION",
				InterviewsOverview.InterviewModes.USERSUBSCRIBED.ordinal()));
	}

	public static void interviewDetails(Interview interview) {
		startActivity(new Intent(getCtx(), InterviewEarnEntries.class).putExtra("XTRAS_OBJECT", interview));
	}

	public static void upgrade() {
		// Shown only for an Activity context, since the dialog needs an activity window. Yes opens
		// the store page; No sends the task to the background.
		if (getCtx() instanceof Activity) {
			AlertDialog.Builder pUpgradeOffered = new AlertDialog.Builder(
					getCtx())
					.setTitle("Upgrade needed")
					.setMessage(
							"In order to complete thuis request you need to upgrade this version of Quietline.")
					.setPositiveButton("Yes. Let's upgrade.",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									storePage();
								}
							})
					.setNegativeButton("No. I'll do it later.",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Android();
								}
							});

			pUpgradeOffered.show();
		}
	}

	public static void storePage() {
		// The store intent has no component, and, like other launches, the current activity is
		// finished after the store opens.
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse("market://details?id=" + AllerenApp.getNamespace())));
	}
}
