/*
 * Shows a cursor of phone contacts as list rows with a name, an avatar and either the phone number
 * or the email, chosen by the mode given at construction. Column indices are read once in the
 * constructor and reused by bindView, getEmail and getContactInfo, so any cursor used later must
 * carry the same columns. Selection is a set of cursor positions that didSelectIndex toggles and
 * bindView draws as a checkmark. An AlphabetIndexer over the name column supplies the fast-scroll
 * sections.
 */
package com.alleren.base.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alleren.base.R;
import com.alleren.base.activities.interviews.InterviewEarnEntries;

import java.util.Vector;

public class PhoneContactsAdapter extends CursorAdapter implements SectionIndexer {
	private final LayoutInflater _inflater;
	private AlphabetIndexer alphaIndexer;
	private Context _ctx;
	/**
	 * Holds list positions, not contact ids; getSelectedIndices returns this same Vector rather
	 * than a copy.
	 */
	private Vector<Integer> selectedIndices;
	
	private int nameIdx, numberIdx, emailIdx, avatarIdx;
	private InterviewEarnEntries.Modes _mode;
	
	private static class ViewHolder {
		public TextView tvName, tvData;
		public ImageView ivAvatar, ivCheckmark;
	}
	
	public PhoneContactsAdapter(Context ctx, Cursor cur, int flags, InterviewEarnEntries.Modes mode) {
		super(ctx, cur, flags);
		_mode = mode;
		_ctx = ctx;
		_inflater = (LayoutInflater)_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedIndices = new Vector<Integer>();
		
		this.nameIdx = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		this.numberIdx = cur.getColumnIndex(Phone.NUMBER);
		this.emailIdx = cur.getColumnIndex(CommonDataKinds.Email.DATA);
		this.avatarIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
		
		// Sections are a space followed by A to Z, matched against the display name column.
		alphaIndexer = new AlphabetIndexer(cur, nameIdx, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		alphaIndexer.setCursor(cur);
	}
	
	/**
	 * Because idx is an Integer, remove picks the remove(Object) overload and removes by value:
	 * with [3, 7] selected, didSelectIndex(3) leaves [7]. The notify call redraws the rows so the
	 * checkmarks update.
	 */
	public void didSelectIndex(Integer idx) {
		if(selectedIndices.contains(idx)) selectedIndices.remove(idx);
		else selectedIndices.add(idx);
		
		this.notifyDataSetChanged();
	}
	
	public Vector<Integer> getSelectedIndices() {
		return selectedIndices;
	}
	
	public void clearSelectedItems() {
		selectedIndices.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Moves the shared adapter cursor to the given row and returns "" when moveToPosition fails,
	 * for example past the last row.
	 */
	public String getEmail(int position) {
		Cursor cur = getCursor();
		
		if(cur.moveToPosition(position)) {
			return cur.getString(emailIdx);
	    }
		
		return "";
	}
	
	/**
	 * Returns {number, name} in SMS mode and {email, name} in any other mode.
	 */
	public String[] getContactInfo(int position) {
		Cursor cur = getCursor();
		
		if(cur.moveToPosition(position));
		
		return _mode == InterviewEarnEntries.Modes.SMS ? new String[] { cur.getString(numberIdx), cur.getString(nameIdx) } : new String[] { cur.getString(emailIdx), cur.getString(nameIdx) };
	}

	@Override
	public Object[] getSections() {
		return alphaIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return alphaIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return alphaIndexer.getSectionForPosition(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = _inflater.inflate(R.layout.listview_phone_contacts, parent, false);
	    
	    final ViewHolder holder = new ViewHolder();
	    holder.tvName = (TextView) view.findViewById(R.id.listview_phonecontacts_tvName);
	    holder.tvData = (TextView) view.findViewById(R.id.listview_phonecontacts_tvNumber);
	    holder.ivAvatar = (ImageView) view.findViewById(R.id.listview_phonecontacts_ivAvatar);
	    holder.ivCheckmark = (ImageView) view.findViewById(R.id.listview_phonecontacts_ivCheckmark);
	    view.setTag(holder);
	    
	    return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		
		String email = cursor.getString(emailIdx);
		String name = cursor.getString(nameIdx);
		String number = cursor.getString(numberIdx);
		String avatarUri = cursor.getString(avatarIdx);
		
		holder.tvName.setText(name);
		holder.tvData.setText(_mode == InterviewEarnEntries.Modes.SMS ? number : email);
		
		// Setting the default avatar explicitly also replaces an image left over from a recycled
		// row.
		if(avatarUri != null) 
			holder.ivAvatar.setImageURI(Uri.parse(avatarUri));
		else
			holder.ivAvatar.setImageResource(R.drawable.default_avatar);
		
		// The boxed position is compared by equals against the stored Integers, so a row shows its
		// checkmark when its cursor position was toggled on an odd number of times.
		holder.ivCheckmark.setVisibility(selectedIndices.contains(new Integer(cursor.getPosition())) ? View.VISIBLE : View.GONE);
	}
}
