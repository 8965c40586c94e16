/*
 * Builds the navigation drawer from a flat list of typed entries: section headers, phone numbers,
 * account actions and other actions. reloadItems rebuilds that list from the local numbers store,
 * the static free-number offer and the current account. updateBalance only rewrites the balance
 * text on the existing account header. Neither method calls notifyDataSetChanged, so the list
 * redraws only when the caller asks for it. getView dispatches on each entry's type to one of four
 * builders, each with its own layout and holder, and the builders highlight the row that belongs
 * to the activity the adapter was created with.
 */
package com.alleren.base.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alleren.base.GoTo;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.activities.Support;
import com.alleren.base.activities.accounts.freeCredits.freeCreditsSelect;
import com.alleren.base.activities.contacts.ContactList;
import com.alleren.base.activities.interviews.InterviewsOverview;
import com.alleren.base.activities.numbers.ActivatePin;
import com.alleren.base.activities.numbers.NoNumber;
import com.alleren.base.activities.numbers.Settings.Settings;
import com.alleren.base.activities.packages.credits.BuyCredits;
import com.alleren.base.activities.packages.numbers.ChooseCountryCode;
import com.alleren.base.helpers.TimeAgo;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.FreeNumber;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import java.util.ArrayList;
import java.util.List;

public class SideMenuAdapter extends BaseAdapter {
	/**
	 * getItemViewType returns the ordinal and getViewTypeCount returns the number of constants, so
	 * adding a constant adds a view type.
	 */
	public enum TYPES {HEADER, NUMBER, ACCOUNT, OTHERS}
	
	/**
	 * reloadItems pairs HEADER with a HeaderItem, NUMBER with the free-number offer or a
	 * PhoneNumber, and ACCOUNT and OTHERS with a display String; each builder casts according to
	 * that pairing.
	 */
	public class SideMenuItem {
		public Object item;
		public TYPES type;
		
		public SideMenuItem(Object _item, TYPES _type) {
			item = _item;
			type = _type;
		}
	}
	
	/**
	 * rightText is mutable so that updateBalance can rewrite the balance in place.
	 */
	private class HeaderItem {
		public String leftText, rightText;
		
		public HeaderItem(String l, String r) {
			leftText = l;
			rightText = r;
		}
	}
	
	private List<SideMenuItem> _items = new ArrayList<SideMenuAdapter.SideMenuItem>();
	private final LayoutInflater _inflater;
	private Context ctx;
	
	public SideMenuAdapter(Context ctx) {
		this.ctx = ctx;
		_inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		reloadItems();
	}
	
	/**
	 * Finds the header by the literal left text "My Account", so that label has to match the one
	 * in reloadItems. A balance of 12.5 is written as "$12.50", and a null account gives an empty
	 * string.
	 */
	public void updateBalance() {
		for(int i=0;i<_items.size();++i) {
			SideMenuItem item = _items.get(i);
			
			if(item.type == TYPES.HEADER) {
				HeaderItem hi = (HeaderItem) item.item;
				
				if(hi.leftText.equals("My Account")) {
					Account acc = AllerenApp.getAccount();
					hi.rightText = acc == null ? "" : String.format("$%.2f", acc.getBalance());
				}
			}
		}
	}
	
	/**
	 * The order of the appends is the drawer order. Without an account the list ends after the
	 * numbers, leaving only the "My Numbers" header and the number rows.
	 */
	public void reloadItems() {
		_items.clear();
		_items.add(new SideMenuItem(new HeaderItem("My Numbers", "Extend"), TYPES.HEADER));
		
		// Each row is parsed into a PhoneNumber, and the cursor is closed once the loop has read
		// every row.
		Cursor numbersCursor = DataProvider.Numbers.findAll(ctx);
		
		// The free-number offer, when present, comes before every stored number.
		if(NoNumber._freeNumber != null)
			_items.add(new SideMenuItem(NoNumber._freeNumber, TYPES.NUMBER));
		
		while(numbersCursor.moveToNext()) {
			PhoneNumber n = DataProvider.parseNumber(numbersCursor);
			_items.add(new SideMenuItem(n, TYPES.NUMBER));
		}
		numbersCursor.close();
		
		Account acc = AllerenApp.getAccount();
		
		if(acc != null) {
			// The events section appears only in the Alleren app, when the "interviews" setting is
			// on (default true), and when the account's test entry keyed "3" equals 1.
			if(AllerenApp.isAllerenApp() &&
				AllerenApp._settings.getBoolean("interviews", true) &&
				acc.getTests() != null &&
				acc.getTests().containsKey("3") &&
				acc.getTests().getInteger("3") == 1) {
					_items.add(new SideMenuItem(new HeaderItem("My VIP Events", ""), TYPES.HEADER));
					_items.add(new SideMenuItem(ctx.getResources().getString(R.string.drawer_interviews), TYPES.OTHERS));
			}
			
			_items.add(new SideMenuItem(new HeaderItem("My Account", acc == null ? "" : String.format("$%.2f", acc.getBalance())), TYPES.HEADER));
			_items.add(new SideMenuItem(ctx.getResources().getString(R.string.drawer_addNumber), TYPES.ACCOUNT));
			_items.add(new SideMenuItem(ctx.getResources().getString(R.string.drawer_credits), TYPES.ACCOUNT));
			// The free-credits and redeem-code rows are left out when isProPhoneApp is true.
			if(!AllerenApp.isProPhoneApp()) _items.add(new SideMenuItem(ctx.getResources().getString(R.string.drawer_freeCredits), TYPES.ACCOUNT));
			if(!AllerenApp.isProPhoneApp()) _items.add(new SideMenuItem(ctx.getResources().getString(R.string.drawer_redeemCode), TYPES.ACCOUNT));
			_items.add(new SideMenuItem(ctx.getResources().getString(R.string.drawer_addressBook), TYPES.ACCOUNT));
			
			// A header with empty text on both sides separates the account actions from the
			// remaining entries.
			_items.add(new SideMenuItem(new HeaderItem("", ""), TYPES.HEADER));
			
			if(AllerenApp.isAllerenApp()) _items.add(new SideMenuItem(ctx.getResources().getString(R.string.drawer_news), TYPES.OTHERS));
			// The support label embeds a version suffix, and buildOthersSectionView rebuilds the
			// same string to recognise this row, so both format calls must produce identical text.
			_items.add(new SideMenuItem(ctx.getResources().getString(R.string.drawer_support, String.format(" (v%s)", AllerenApp.getVersionName())), TYPES.OTHERS));
			_items.add(new SideMenuItem(ctx.getResources().getString(R.string.drawer_signout), TYPES.OTHERS));
		}
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * The ordinal falls in 0 to getViewTypeCount() minus 1, so the list hands each builder only
	 * views that the same builder inflated, and the holder casts hold.
	 */
	@Override
	public int getItemViewType(int position) {
		SideMenuItem item = _items.get(position);
		return item.type.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return TYPES.values().length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The builders receive the original convertView; v only carries their result back.
		View v = convertView;
		
		SideMenuItem item = _items.get(position);
		
		switch(item.type) {
			case HEADER:
				v = buildHeaderView(item, position, convertView, parent);
				break;
			case NUMBER:
				v = buildNumberSectionView(item, position, convertView, parent);
				break;
			case ACCOUNT:
				v = buildAccountSectionView(item, position, convertView, parent);
				break;
			case OTHERS:
				v = buildOthersSectionView(item, position, convertView, parent);
				break;
		}
		
		return v;
	}
	
	private static class HeaderHolder {
		public TextView _tvLeft, _tvRight;
	}
	
	/**
	 * The class check means a header entry holding anything other than a HeaderItem keeps whatever
	 * text a recycled view already had.
	 */
	private View buildHeaderView(SideMenuItem item, int position, View convertView, ViewGroup parent) {
		HeaderHolder holder;
		
		if (null == convertView) {
		    convertView = _inflater.inflate(R.layout.list_view_drawer_header, parent, false);
		    holder = new HeaderHolder();
		    
		    holder._tvLeft = (TextView) convertView.findViewById(R.id.drawerheader_tvLeft);
		    holder._tvRight = (TextView) convertView.findViewById(R.id.drawerheader_tvRight);
		    
		    convertView.setTag(holder);
		} else {
		    holder = (HeaderHolder) convertView.getTag();
		}
		
		if(item.item.getClass() == HeaderItem.class) {
			HeaderItem hi = (HeaderItem)item.item;
			
			holder._tvLeft.setText(hi.leftText);
			holder._tvRight.setText(hi.rightText);
		}
		
		return convertView;
	}
	
	private static class NumberHolder {
		public TextView tvText;
		public ImageView ivIcon, ivUnread;
		public Button btnExpiry;
	}
	
	private View buildNumberSectionView(SideMenuItem item, int position, View view, ViewGroup parent) {
		NumberHolder holder;
		
	    if(null == view) {
	        view = _inflater.inflate(R.layout.list_view_drawer_number, parent, false);
	        holder = new NumberHolder();
	        
	        holder.ivIcon = (ImageView) view.findViewById(R.id.drawer_number_image);
	        holder.ivUnread = (ImageView) view.findViewById(R.id.drawer_number_unread);
	        holder.tvText = (TextView) view.findViewById(R.id.drawer_number_text);
	        holder.btnExpiry = (Button) view.findViewById(R.id.drawer_number_expiry);
	        view.setTag(holder);
	    } else {
	        holder = (NumberHolder) view.getTag();
	    }
	    
	    // The background is reset on every bind, because the selected colour set further down
	    // would otherwise stay on a recycled row.
	    view.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.side_menu_item));
	    
	    // The free-offer row clears the expiry text, disables the button and hides the unread dot,
	    // so nothing from a recycled number row shows through.
	    if(item.item.getClass() == FreeNumber.class) {
	    	holder.tvText.setText("Get A Free Number!");
	    	holder.ivIcon.setImageResource(R.drawable.ic_action_white_action_phone_start);
	    	holder.ivUnread.setVisibility(View.GONE);
	    	holder.btnExpiry.setText("");
	    	holder.btnExpiry.setEnabled(false);
	    } else {
		    final PhoneNumber phone = (PhoneNumber)item.item;
		    
		    holder.tvText.setText(phone.getName() + "\n" + phone.getNumber());
		    
		    // With every prefix and suffix blanked, TimeAgo leaves only the bare duration, which
		    // the replace chain then shortens. Plural forms are replaced before singular ones so
		    // that " days" never becomes "ds". For example, "3 days" becomes "3d", "5 hours"
		    // becomes "5h" and "a day" becomes "1d".
		    TimeAgo timeAgo = new TimeAgo();
		    timeAgo.setPrefixFromNow("");
		    timeAgo.setSuffixFromNow("");
		    timeAgo.setPrefixAgo("");
		    timeAgo.setSuffixAgo("");
		    String remainingString = timeAgo.timeUntil(phone.getExpiresAt()).replace("a day", "1d").replace(" days", "d").replace(" hours", "h").replace(" months", "m").replace(" day", "d").replace(" hour", "h").replace(" month", "m");
		    
		    holder.btnExpiry.setEnabled(true);
		    holder.btnExpiry.setText(remainingString);
		    
		    // Only when the context is a BaseActivity is its current number compared with this
		    // row's number, case-insensitively, to mark the open number.
		    if(BaseActivity.class.isInstance(ctx)) {
		    	PhoneNumber currentActNumber = ((BaseActivity)ctx).getNumber();
		    	
		    	if(currentActNumber != null) {
		    		if(currentActNumber.getNumber().equalsIgnoreCase(phone.getNumber()))
		    			view.setBackgroundColor(ctx.getResources().getColor(R.color.sidemenu_list_selected));
		    	}
		    }
		    
		    // Active numbers that have not expired are coloured by time left: at most one day is
		    // red, at most three days is yellow, and more is green. For example, 30 hours left is
		    // over one day but within three, so the text is yellow. Expired or inactive numbers
		    // show "Expired" with the header text colour and a disabled button.
		    if(phone.getExpiresAt() - System.currentTimeMillis() > 0 && phone.getStatus() == true) {
		    	if(phone.getExpiresAt() - System.currentTimeMillis() <= DateUtils.DAY_IN_MILLIS)  {		// under a day left
		    		holder.btnExpiry.setTextColor(ctx.getResources().getColor(R.color.sidemenu_number_red));
		    	} else if(phone.getExpiresAt() - System.currentTimeMillis() <= 3 * DateUtils.DAY_IN_MILLIS) {	// up to three days left
		    		holder.btnExpiry.setTextColor(ctx.getResources().getColor(R.color.sidemenu_number_yellow));
		    	} else {
		    		holder.btnExpiry.setTextColor(ctx.getResources().getColor(R.color.sidemenu_number_green));
		    	}
		    } else {
		    	holder.btnExpiry.setTextColor(ctx.getResources().getColor(R.color.sidemenu_header_text));
		    	holder.btnExpiry.setText("Expired");
		    	holder.btnExpiry.setEnabled(false);
		    }
		    
		    // Subscriptions get the renew icon and a disabled expiry button, overriding the
		    // setEnabled(true) above even when time remains.
		    if(phone.isSubscription()) {
		    	holder.ivIcon.setImageResource(R.drawable.ic_action_white_action_phone_start_renew);
		    	holder.btnExpiry.setEnabled(false);
		    } else holder.ivIcon.setImageResource(R.drawable.ic_action_white_action_phone_start);
		    
		    holder.ivUnread.setVisibility(phone.hasUpdates() == true ? View.VISIBLE : View.GONE);
		    
		    // A fresh listener on each bind captures this row's phone, so a recycled button opens
		    // the extension flow for the number now shown.
		    holder.btnExpiry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GoTo.gotoBuyNumberExtensionPackageStart(phone);
				}
			});
	    }
	    
	    return view;
	}
	
	private static class AccountHolder {
		ImageView ivIcon;
		TextView tvText;
	}
	
	/**
	 * Rows are recognised by comparing their text with string resources, so these comparisons and
	 * the labels added in reloadItems must use the same resource ids. A row is highlighted when
	 * the hosting context's exact class is that row's screen.
	 */
	private View buildAccountSectionView(SideMenuItem item, int position, View view, ViewGroup parent) {
		AccountHolder holder;
		
	    if (null == view) {
	        view = _inflater.inflate(R.layout.list_view_drawer_account, parent, false);
	        holder = new AccountHolder();
	        
	        holder.ivIcon = (ImageView) view.findViewById(R.id.drawer_account_image);
	        holder.tvText = (TextView) view.findViewById(R.id.drawer_account_text);
	        view.setTag(holder);
	    } else {
	        holder = (AccountHolder) view.getTag();
	    }
	    
	    String cellText = (String)item.item;
	    holder.tvText.setText(cellText);
	    
	    view.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.side_menu_item));
	    
	    if(cellText.equals(ctx.getResources().getString(R.string.drawer_addNumber))) {
	    	holder.ivIcon.setImageResource(R.drawable.home_icon);
	    	if(ctx.getClass() == ChooseCountryCode.class) view.setBackgroundColor(ctx.getResources().getColor(R.color.sidemenu_list_selected));
	    } else if(cellText.equals(ctx.getResources().getString(R.string.drawer_credits))) {
	    	holder.ivIcon.setImageResource(R.drawable.ic_action_white_action_creditcard);
	    	if(ctx.getClass() == BuyCredits.class) view.setBackgroundColor(ctx.getResources().getColor(R.color.sidemenu_list_selected));
	    } else if(cellText.equals(ctx.getResources().getString(R.string.drawer_freeCredits))) {
	    	holder.ivIcon.setImageResource(R.drawable.moneybag);
	    	if(ctx.getClass() == freeCreditsSelect.class) view.setBackgroundColor(ctx.getResources().getColor(R.color.sidemenu_list_selected));
	    } else if(cellText.equals(ctx.getResources().getString(R.string.drawer_redeemCode))) {
	    	holder.ivIcon.setImageResource(R.drawable.barcode_icon);
	    	if(ctx.getClass() == ActivatePin.class) view.setBackgroundColor(ctx.getResources().getColor(R.color.sidemenu_list_selected));
	    } else if(cellText.equals(ctx.getResources().getString(R.string.drawer_addressBook))) {
	    	holder.ivIcon.setImageResource(R.drawable.address_book);
	    	if(ctx.getClass() == ContactList.class) view.setBackgroundColor(ctx.getResources().getColor(R.color.sidemenu_list_selected));
	    }
	    
	    return view;
	}
	
	private static class OthersHolder {
		ImageView ivIcon;
		TextView tvText;
	}
	
	private View buildOthersSectionView(SideMenuItem item, int position, View view, ViewGroup parent) {
		OthersHolder holder;
		
	    if (null == view) {
	        view = _inflater.inflate(R.layout.list_view_drawer_other, parent, false);
	        holder = new OthersHolder();
	        
	        holder.ivIcon = (ImageView) view.findViewById(R.id.drawer_other_image);
	        holder.tvText = (TextView) view.findViewById(R.id.drawer_other_text);
	        view.setTag(holder);
	    } else {
	        holder = (OthersHolder) view.getTag();
	    }
	    
	    String cellText = (String)item.item;
	    holder.tvText.setText(cellText);
	    
	    view.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.side_menu_item));
	    
	    // The support and news rows both lead to the Support activity, and its isNews flag decides
	    // which of the two is highlighted. The sign-out row only gets an icon and is never
	    // highlighted.
	    if(cellText.equals(ctx.getResources().getString(R.string.drawer_settings))) {
	    	holder.ivIcon.setImageResource(R.drawable.settings_gear);
	    	if(ctx.getClass() == Settings.class) view.setBackgroundColor(ctx.getResources().getColor(R.color.sidemenu_list_selected));
	    } else if(cellText.equals(ctx.getResources().getString(R.string.drawer_support, String.format(" (v%s)", AllerenApp.getVersionName())))) {
	    	holder.ivIcon.setImageResource(R.drawable.ic_action_white_action_warning);
	    	if(ctx.getClass() == Support.class && !((Support)ctx).isNews) view.setBackgroundColor(ctx.getResources().getColor(R.color.sidemenu_list_selected));
	    } else if(cellText.equals(ctx.getResources().getString(R.string.drawer_signout))) {
	    	holder.ivIcon.setImageResource(R.drawable.white_logout);
	    } else if(cellText.equals(ctx.getResources().getString(R.string.drawer_news))) {
	    	holder.ivIcon.setImageResource(R.drawable.news_icon);
	    	if(ctx.getClass() == Support.class && ((Support)ctx).isNews) view.setBackgroundColor(ctx.getResources().getColor(R.color.sidemenu_list_selected));
	    } else if(cellText.equals(ctx.getResources().getString(R.string.drawer_interviews))) {
	    	holder.ivIcon.setImageResource(R.drawable.event_icon);
	    	if(ctx.getClass() == InterviewsOverview.class) view.setBackgroundColor(ctx.getResources().getColor(R.color.sidemenu_list_selected));
	    }
	    
	    return view;
	}
}
