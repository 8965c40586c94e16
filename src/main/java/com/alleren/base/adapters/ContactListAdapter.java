/*
 * Lists address-book contacts from a cursor, each row showing a name and a photo read from a local
 * file. newView inflates a row and caches its name and photo views in a holder on the row's tag,
 * and bindView fills them from the contact that DataProvider parses out of the current cursor row.
 * get(position) parses the contact at a list position for callers such as click handlers. Photos
 * go through the shared image loader with in-memory caching and a default-avatar fallback.
 */
package com.alleren.base.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alleren.base.R;
import com.alleren.base.layouts.BaseActivity;
import com.alleren.base.models.client.AddressBookContact;
import com.alleren.base.providers.DataProvider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public class ContactListAdapter extends CursorAdapter {

    private final LayoutInflater _inflater;
    private ImageLoader loader = ImageLoader.getInstance();
    private BaseActivity _context;
    private DisplayImageOptions options;

    public ContactListAdapter(BaseActivity context, Cursor cur) {
        // With FLAG_REGISTER_CONTENT_OBSERVER the list refreshes when the cursor's data changes.
        super(context, cur, FLAG_REGISTER_CONTENT_OBSERVER);
        _context = context;
        _inflater = LayoutInflater.from(_context);
        // The image options use RGB_565 decoding, memory caching and the default avatar for empty
        // or failed URIs. Because the view is reset before each load, a recycled row never briefly
        // shows the previous contact's photo.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar)
                .resetViewBeforeLoading()
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    /**
     * Moves the adapter's cursor to the position and parses the contact there. It returns null
     * when the position is out of range.
     */
    public AddressBookContact get(int position) {
        Cursor c = getCursor();
        AddressBookContact ab = null;

        if (c.moveToPosition(position)) {
            ab = DataProvider.parseContact(c);
        }
        return ab;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = _inflater.inflate(R.layout.list_view_contact_list, null);
        ViewHolder holder = new ViewHolder();
        holder.tvName = (TextView) v.findViewById(R.id.lvContactList_tvName);
        holder.ivPhoto = (ImageView) v.findViewById(R.id.lvContactList_ivPhoto);

        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        AddressBookContact abContact = DataProvider.parseContact(cursor);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.tvName.setText(abContact.getName());

        // The local photo is a file path. It is prefixed with a file scheme so the image loader
        // reads it from disk.
        String photoUri = abContact.getLocalPhoto();
        if (photoUri != null) {
            loader.displayImage("file:///" + photoUri, holder.ivPhoto, options);
        } else {
            // Contacts without a local photo get the default avatar directly. This also clears an
            // image left on a recycled row.
            holder.ivPhoto.setImageResource(R.drawable.default_avatar);
        }
    }

    /**
     * Caches the row's views so binding a recycled row needs no findViewById calls.
     */
    private static class ViewHolder {

        public TextView tvName;
        public ImageView ivPhoto;
    }
}
