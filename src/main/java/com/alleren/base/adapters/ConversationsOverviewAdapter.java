/*
 * Renders one list row per conversation from a cursor of history events. Each row shows the other
 * party's contact name and photo, their number, a timestamp, an unread marker and an icon for the
 * event type and direction. For each row, bindView parses the event, asks DataProvider whether the
 * pair of numbers has unread items, and resolves the other number to a contact through a
 * per-adapter cache backed by the contacts index. The photo view's tag records the URI currently
 * shown, so a recycled row that still shows the right photo is not reloaded. The tag must hold a
 * String, which newView sets to an empty one. clearKnownContacts empties the contact cache so
 * later binds look contacts up again.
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

import com.alleren.base.BitmapLoader;
import com.alleren.base.ContactsIdx;
import com.alleren.base.R;
import com.alleren.base.models.client.Contact;
import com.alleren.base.models.server.History;
import com.alleren.base.providers.DataProvider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.HashMap;

public class ConversationsOverviewAdapter extends CursorAdapter {

    private Context _context;
    private LayoutInflater _layoutInflater;
    /**
     * Maps the other party's number to its resolved contact. It is filled lazily in bindView and
     * emptied only by clearKnownContacts.
     */
    private HashMap<String, Contact> _knownContacts;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private ContactsIdx contacts;

    public ConversationsOverviewAdapter(Context context, Cursor c) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        _layoutInflater = LayoutInflater.from(context);
        _context = context;
        // The contacts index is fetched once here and reused for every cache miss in bindView.
        contacts = ContactsIdx.getInstance(_context);
        _knownContacts = new HashMap<String, Contact>();

        // Avatars are decoded as RGB_565 and cached in memory. Empty or failed URIs show the
        // default avatar, and the view is reset before each load.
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
     * Lets callers force fresh contact lookups, for example after contacts have changed. The
     * cleared map is refilled as rows are bound again.
     */
    public void clearKnownContacts() {
        if (_knownContacts != null)
            _knownContacts.clear();
    }

    /**
     * Parses the event at a list position, or returns null when the cursor cannot move there.
     */
    public History get(int position) {
        Cursor c = getCursor();
        History h = null;
        if (c.moveToPosition(position)) {
            h = DataProvider.parseEvent(c);
        }
        return h;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        History e = DataProvider.parseEvent(cursor);
        ViewHolder holder = (ViewHolder) view.getTag();
        // The unread check runs for every bind, so each scroll into view queries DataProvider for
        // this number and other-number pair.
        boolean hasUnread = DataProvider.Events.hasUnread(_context, e.getNumber(), e.getOtherNumber());
        holder.ivUnread.setVisibility(hasUnread ? View.VISIBLE : View.GONE);

        Contact contact = _knownContacts.get(e.getOtherNumber());

        if (contact == null) {
            contact = contacts.findContact(e.getOtherNumber());
            _knownContacts.put(e.getOtherNumber(), contact);
        }


        if (contact.hasPhoto()) {
            String photoUri = contact.getPhoto().toString();

            // The tag holds the URI last shown in this view. When it equals the new URI ignoring
            // case, the image is already right and loading is skipped to avoid flicker. The cast
            // needs the tag to always be a String, which newView and the else branch guarantee.
            if (!((String) holder.ivPhoto.getTag()).equalsIgnoreCase(photoUri)) {
                holder.ivPhoto.setTag(photoUri);
                // A photo URI containing the numeric id of the bundled app contact icon is drawn
                // from resources instead of going through the image loader.
                if (photoUri.contains(String.valueOf(R.drawable.app_contact_icon))) {
                    holder.ivPhoto.setImageDrawable(_context.getResources().getDrawable(R.drawable.app_contact_icon));
                } else {
                    imageLoader.displayImage(BitmapLoader.getImageLoaderProperContactPhotoURI(photoUri), holder.ivPhoto, options);
                }

            }
        } else {
            // The tag is reset to empty so that the next contact with a photo bound to this
            // recycled view fails the equality check and loads its image.
            holder.ivPhoto.setTag("");
            holder.ivPhoto.setImageDrawable(
                    _context.getResources().getDrawable(R.drawable.default_avatar));
        }

        holder.tvName.setText(contact.getName());
        holder.tvNumber.setText(e.getOtherNumber());
        holder.tvTimestamp.setText(e.getTimestampAsString());

        //What type of event is this? Group them together along with direction
        switch (e.getType()) {
            case Call:
                holder.tvText.setVisibility(View.GONE);
                //Call
                switch (e.getDirection()) {
                    case Incoming:
                        // An incoming call that was forwarded gets the forward icon instead of the
                        // plain incoming one.
                        if (e.isForwarded()) //Forwarded?
                            holder.ivIndicator.setImageResource(R.drawable.ic_action_black_action_phone_forward);
                        else
                            holder.ivIndicator.setImageResource(R.drawable.ic_action_black_action_phone_incoming);
                        break;
                    case Outgoing:
                        holder.ivIndicator.setImageResource(R.drawable.ic_action_black_action_phone_outgoing);
                        break;
                }
                break;
            case VoiceMail:
                holder.tvText.setVisibility(View.GONE);
                //VoiceMail
                holder.ivIndicator.setImageResource(R.drawable.ic_action_black_action_voicemail);
                break;
            case Sms:
                holder.tvText.setVisibility(View.VISIBLE);
                //SMS
                holder.tvText.setText(e.getText());
                switch (e.getDirection()) {
                    case Incoming:
                        holder.ivIndicator.setImageResource(R.drawable.ic_action_black_action_sms_incoming);
                        break;
                    case Outgoing:
                        holder.ivIndicator.setImageResource(R.drawable.ic_action_black_action_sms_outgoing);
                        break;
                }
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = _layoutInflater.inflate(R.layout.list_view_history, null);
        ViewHolder holder = new ViewHolder();
        holder.ivPhoto = (ImageView) v.findViewById(R.id.history_ivIcon);
        holder.tvName = (TextView) v.findViewById(R.id.history_tvName);
        holder.tvText = (TextView) v.findViewById(R.id.history_tvText);
        holder.tvNumber = (TextView) v.findViewById(R.id.history_tvNumber);
        holder.tvTimestamp = (TextView) v.findViewById(R.id.history_tvTimestamp);
        holder.ivIndicator = (ImageView) v.findViewById(R.id.history_ivIndicator);
        holder.ivUnread = (ImageView) v.findViewById(R.id.history_ivUnread);
        // The empty tag lets the first bindView cast and compare it without a null check.
        holder.ivPhoto.setTag("");

        v.setTag(holder);
        return v;
    }

    /**
     * Caches the row's seven child views for reuse when rows are recycled.
     */
    static public class ViewHolder {

        public ImageView ivPhoto;
        public TextView tvName;
        public TextView tvText;
        public ImageView ivIndicator;
        public TextView tvNumber;
        public TextView tvTimestamp;
        public ImageView ivUnread;
    }
}
