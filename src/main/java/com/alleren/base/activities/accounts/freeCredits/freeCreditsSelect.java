/*
 * Shows the ways to earn free credits and acts on the one tapped: refer a friend, an offer wall
 * from SponsorPay or Tapjoy, or a Tapjoy video ad. onCreate fetches a Tapjoy full-screen ad
 * straight away, and the Tapjoy callbacks show it only if the user has tapped the video item and
 * is waiting. The XTRAS_MODAL extra sets isModal, which makes back and home close the screen
 * instead of opening the slide menu.
 */
package com.alleren.base.activities.accounts.freeCredits;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.crittercism.app.Crittercism;
import com.alleren.base.GoTo;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.adapters.FreeCreditsMethodsAdapter;
import com.alleren.base.layouts.BaseActivity;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;

import org.holoeverywhere.widget.Toast;

public class freeCreditsSelect extends BaseActivity implements TapjoyFullScreenAdNotifier {
	private ListView _lvMethods;
	private FreeCreditsMethodsAdapter _adapter;
	private ProgressDialog loadingDialog;
	// Set while the user is waiting for a video ad they explicitly requested
	private boolean lookingForAd = false;
	private TapjoyConnect tpc;
	/**
	 * True only when the launching intent carries XTRAS_MODAL as true.
	 */
	private boolean isModal;

	private void bindControls() {
		_lvMethods = (ListView) findViewById(R.id.freeCredits_lvMethods);

		_adapter = new FreeCreditsMethodsAdapter(this);
		_lvMethods.setAdapter(_adapter);
		final AllerenApp app = (AllerenApp) getApplicationContext();

		_lvMethods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String selectedText = (String) _lvMethods.getAdapter().getItem(position);

				// Items are matched by their display text, so these resource strings must equal
				// what the adapter returns.
				if (selectedText.equals(getResources().getString(R.string.freeCreditsMethod_referAFriend))) {
					try {
						// Any failure to launch is logged rather than allowed to crash the screen.
						startActivityForResult(new Intent(freeCreditsSelect.this, ReferFriend.class).putExtra("XTRAS_MODAL", true), 0);
					} catch (Throwable e) {
						Crittercism.logHandledException(e);
					}
				} else if (selectedText.equals(getResources().getString(R.string.freeCreditsMethod_sponsorWall))) {
					if (app != null) {
						// If both flags are set, SponsorPay wins. If neither is set, the tap does
						// nothing.
						if (_adapter.isSponsorpay) {
							app.setupSponsorPay();
							GoTo.SponsorPayWall(freeCreditsSelect.this);
						} else if (_adapter.isTapjoy) {
							tpc.showOffers();
						}
					} else {
						Toast.makeText(freeCreditsSelect.this, "An error occured. Try restarting the app", Toast.LENGTH_LONG).show();
					}
				} else if (selectedText.equals(getResources().getString(R.string.freeCreditsMethod_video))) {
					loadingDialog = new ProgressDialog(freeCreditsSelect.this);
					loadingDialog.setMessage("Loading available video");
					loadingDialog.setIndeterminate(true);
					loadingDialog.setCancelable(false);
					loadingDialog.show();
					// Set after the dialog is shown so the response callback knows to display the
					// ad.
					lookingForAd = true;
					tpc.getFullScreenAdWithCurrencyID(AllerenApp.get_tjCurrencyId(), freeCreditsSelect.this);
				}

			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_credits);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getBoolean("XTRAS_MODAL")) {
			isModal = true;
		}

		try {
			tpc = TapjoyConnect.getTapjoyConnectInstance();
			// This early fetch runs with lookingForAd false, so its callback only clears up and
			// shows nothing.
			tpc.getFullScreenAdWithCurrencyID(AllerenApp.get_tjCurrencyId(), this);
		} catch (Exception e) {
			Toast.makeText(this, "There was a problem opening the credits wall.", Toast.LENGTH_SHORT).show();
			Crittercism.logHandledException(e);
			if (isModal) {
				finish();
			} else {
				GoTo.Home();
			}
			// Returning here skips bindControls, so the list is never wired up.
			return;
		}

		bindControls();
		lookingForAd = false;
	}

	@Override
	public void getFullScreenAdResponse() {

		// runOnUiThread runs the dialog and ad calls on the main thread, whatever thread calls
		// back.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (lookingForAd) {
					tpc.showFullScreenAd();
				}
				AllerenApp.dismissDialog(loadingDialog);
				// Cleared so a later response the user didn't ask for won't show an ad.
				lookingForAd = false;
			}

		});
	}

	@Override
	public void getFullScreenAdResponseFailed(int error) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (lookingForAd) {
					Toast.makeText(freeCreditsSelect.this, "No videos available. Try the sponsors offers!", Toast.LENGTH_LONG).show();
				}
				AllerenApp.dismissDialog(loadingDialog);
				lookingForAd = false;
			}

		});
	}

	/** A video still loading when the screen goes: its dialog goes with it. */
	@Override
	protected void onDestroy() {
		AllerenApp.dismissDialog(loadingDialog);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (isModal) {
			finish();
		} else {
			// When not modal, back opens the slide menu instead of leaving the screen.
			_slideMenu.toggle(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isModal) {
				finish();
			} else {
				_slideMenu.toggle(true);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Reports the home press as handled.
		return true;

	}
}
