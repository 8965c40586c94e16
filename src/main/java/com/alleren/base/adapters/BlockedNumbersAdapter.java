/*
 * Shows blocked phone numbers from a cursor as list rows, each with the matching contact's name,
 * the number, an avatar and a "Blocked since" date. newView inflates a row and stores a holder of
 * its child views in the row's tag, and bindView reads that holder back to fill the row for the
 * cursor's current position. Contact lookups are memoized by number for the adapter's lifetime, so
 * each distinct number goes to the contacts index once. get(position) builds a BlockedNumber
 * straight from named cursor columns for callers that need the item behind a list position.
 */
package com.alleren.base.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alleren.base.BitmapLoader;
import com.alleren.base.ContactsIdx;
import com.alleren.base.R;
import com.alleren.base.components.RoundedImageView;
import com.alleren.base.models.client.Contact;
import com.alleren.base.models.server.BlockedNumber;
import com.alleren.base.providers.DataProvider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class BlockedNumbersAdapter extends CursorAdapter {

    private Context _context;
    /**
     * Maps a phone number to the contact found for it. Entries are only added, so a contact edited
     * after its first lookup keeps its old name and photo until a new adapter is created.
     */
    private HashMap<String, Contact> _knownContacts;
    private LayoutInflater _layoutInflater;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Decodes avatars as RGB_565 (two bytes per pixel) and keeps them in memory. A failed load or
     * an empty URI falls back to the default avatar. resetViewBeforeLoading clears a recycled
     * row's image so the previous contact's photo is not shown while the new one loads.
     */
    private DisplayImageOptions options;

    public BlockedNumbersAdapter(Context context, Cursor c) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor's content and refresh
        // the list when it changes.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        _layoutInflater = LayoutInflater.from(context);
        _context = context;
        _knownContacts = new HashMap<String, Contact>();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageOnFail(R.drawable.default_avatar)
                .showImageForEmptyUri(R.drawable.default_avatar)
                .resetViewBeforeLoading()
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    /**
     * Returns null when the position is outside the cursor, because moveToPosition then fails.
     * Columns are found by name, so the cursor must contain id, acc_id, number and created_at.
     */
    public BlockedNumber get(int position) {
        Cursor c = getCursor();
        BlockedNumber bn = null;

        if (c.moveToPosition(position)) {
            bn = new BlockedNumber();
            bn.setId(c.getString(c.getColumnIndex("id")));
            bn.setAcc(c.getString(c.getColumnIndex("acc_id")));
            bn.setNumber(c.getString(c.getColumnIndex("number")));
            bn.setCreatedAt(c.getLong(c.getColumnIndex("created_at")));

        }
        return bn;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = _layoutInflater.inflate(R.layout.list_view_blocked_numbers, null);
        ViewHolder holder = new ViewHolder();
        holder.tvName = (TextView) v.findViewById(R.id.blocked_tvName);
        holder.tvNumber = (TextView) v.findViewById(R.id.blocked_tvNumber);
        holder.tvTimeStamp = (TextView) v.findViewById(R.id.blocked_tvTimestamp);
        holder.ivAvatar = (RoundedImageView) v.findViewById(R.id.blocked_ivIcon);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The cursor is already on the row being bound, so it is parsed as it stands with no
        // moveToPosition.
        BlockedNumber blocked = DataProvider.parseBlockedNumber(cursor);
        ViewHolder holder = (ViewHolder) view.getTag();

        Contact contact = _knownContacts.get(blocked.getNumber());
        if (contact == null) {
            // Only a cache miss reaches the contacts index, and the result is stored so later rows
            // with the same number reuse it.
            contact = ContactsIdx.getInstance(_context).findContact(blocked.getNumber());
            _knownContacts.put(blocked.getNumber(), contact);
        }

        holder.tvName.setText(contact.getName());
        holder.tvNumber.setText(blocked.getNumber());
        if (contact.hasPhoto()) {
            String photoUri = contact.getPhoto().toString();

            {
                // The contact's photo URI is converted by BitmapLoader into a form the image
                // loader accepts before it is displayed.
                imageLoader.displayImage(BitmapLoader.getImageLoaderProperContactPhotoURI(photoUri), holder.ivAvatar, options);
            }
        } else {
            // The avatar is set explicitly because a recycled row may still show another contact's
            // photo.
            holder.ivAvatar.setImageDrawable(_context.getResources().getDrawable(R.drawable.default_avatar));
        }
        // created_at is read as milliseconds since the epoch and shown in the default locale's
        // date style.
        Date d = new Date(blocked.getCreatedAt());
        holder.tvTimeStamp.setText("Blocked since " +
                DateFormat.getDateInstance().format(d));
    }

    /**
     * Holds the row's child views so bindView skips repeated findViewById calls on recycled rows.
     */
    static private class ViewHolder {

        public TextView tvName;
        public TextView tvNumber;
        public TextView tvTimeStamp;
        public RoundedImageView ivAvatar;
    }
}
