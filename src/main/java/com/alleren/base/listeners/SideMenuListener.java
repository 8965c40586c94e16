/*
 * Routes taps on the side menu to a screen or an action. onItemClick fetches the tapped entry from
 * the adapter and dispatches on its type. Number entries carry a FreeNumber or a PhoneNumber,
 * while account and other entries carry their label text, which is matched against localized
 * strings. Navigation goes through static GoTo calls, and ctx supplies the resources, the host for
 * redeemCode and the owner of the sign-out dialog.
 */
package com.alleren.base.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.crittercism.app.Crittercism;
import com.alleren.base.GoTo;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.activities.numbers.NoNumber;
import com.alleren.base.adapters.SideMenuAdapter;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.layouts.BasePreferenceActivity;
import com.alleren.base.models.server.CountryCode;
import com.alleren.base.models.server.FreeNumber;
import com.alleren.base.models.server.PhoneNumber;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

public class SideMenuListener implements AdapterView.OnItemClickListener{
	
	private Context ctx;
	private SideMenuAdapter adapter;
	
	public SideMenuListener(Context _ctx, SideMenuAdapter _adapter) {
		this.ctx = _ctx;
		this.adapter = _adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes this adapter, so it must be the adapter backing the list. Types
		// other than the three cases fall to default and do nothing.
		SideMenuAdapter.SideMenuItem item = (SideMenuAdapter.SideMenuItem) adapter.getItem(position);
		
		switch(item.type) {
		case NUMBER:
			handleNumberClick(item); break;
		case ACCOUNT:
			handleAccountClick(item); break;
		case OTHERS:
			handleOthersClick(item); break;
		default: break;
		}
	}

	@SuppressWarnings("deprecation")
	private void handleNumberClick(SideMenuAdapter.SideMenuItem item) {
		try {
			if(item.item instanceof FreeNumber) {
				// A FreeNumber held in NoNumber._freeNumber wins over the tapped item's; the
				// item's own is used only when that static is null.
				FreeNumber n = NoNumber._freeNumber;
				if(n == null) {
					n = (FreeNumber) item.item;
				}
				// Only the code and a false terms flag are set; the name and prefix stay null.
				CountryCode c = new CountryCode();
				c.setCode(n.getCountry());
				c.setConfirmTermsOfService(false);
				GoTo.gotoNumberSummaryFreeNumber(n.getPkg(), c, n, n.getName());
			} else {			
				// Any item that is not a FreeNumber is cast here; a wrong type throws, and the
				// catch logs it and shows a toast.
				PhoneNumber number = (PhoneNumber) item.item;
				if(number != null) {
					GoTo.Number(number);
				}
			}
		} catch(Exception ex) {
			Crittercism.logHandledException(ex);
			Toast.makeText(ctx, "An error occured. Try restarting the app", Toast.LENGTH_SHORT).show();
		}
	}

	private void handleAccountClick(SideMenuAdapter.SideMenuItem item) {
		String cellText = (String) item.item;
		
		
		// Labels are compared case-insensitively, the first match wins, and text that matches
		// nothing does nothing.
		if(cellText.equalsIgnoreCase(ctx.getResources().getString(R.string.drawer_credits))) {
			GoTo.gotoBuyCreditsChoosePackage();
		} else if(cellText.equalsIgnoreCase(ctx.getResources().getString(R.string.drawer_freeCredits))) {
			GoTo.FreeCreditsSelect(false);
		} else if(cellText.equalsIgnoreCase(ctx.getResources().getString(R.string.drawer_addNumber))) {
			GoTo.gotoBuyNumberPackageStart();
		} else if(cellText.equalsIgnoreCase(ctx.getResources().getString(R.string.drawer_addressBook))) {
			GoTo.AddressBookContactList(null);
		} else if(cellText.equalsIgnoreCase(ctx.getResources().getString(R.string.drawer_redeemCode))) {
			// Contexts of neither base activity type ignore the tap.
			if(ctx instanceof BaseActivity){
				((BaseActivity)ctx).redeemCode();
			} else if(ctx instanceof BasePreferenceActivity) {
				((BasePreferenceActivity)ctx).redeemCode();
			}
		}
	}

	private void handleOthersClick(SideMenuAdapter.SideMenuItem item) {
		String cellText = (String) item.item;
		
		if(cellText.equalsIgnoreCase(ctx.getResources().getString(R.string.drawer_settings))) {
			GoTo.Settings();
		} else if(cellText.equalsIgnoreCase(ctx.getResources().getString(R.string.drawer_support, String.format(" (v%s)", AllerenApp.getVersionName())))) {
			GoTo.Support();
		} else if(cellText.equalsIgnoreCase(ctx.getResources().getString(R.string.drawer_interviews))){
			GoTo.interviewsOverview();	
		} else if(cellText.equalsIgnoreCase(ctx.getResources().getString(R.string.drawer_news))){	
			GoTo.News();
		} else if(cellText.equalsIgnoreCase(ctx.getResources().getString(R.string.drawer_signout))){
			// Only Yes signs out; No has a null listener and just dismisses the dialog.
			new AlertDialog.Builder(ctx)
			.setTitle("Sign Out")
			.setMessage("Are you sure you want to sign out?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					AllerenApp.signout(ctx);
				}
			}).setNegativeButton("No", null)
			.show();	
			
		}
	}
}
