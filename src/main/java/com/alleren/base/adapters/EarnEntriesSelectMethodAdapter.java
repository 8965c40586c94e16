/*
 * Offers three fixed ways to share, SMS, Email and Social Media, as list rows. Each row has an
 * icon, a title and a caller-supplied subtitle. The constructor builds the items in that order, so
 * positions 0, 1 and 2 always map to SMS, Email and Social Media, and click handlers can rely on
 * those positions. getView inflates a fresh row for every call and fills it from the MethodItem at
 * that position.
 */
package com.alleren.base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alleren.base.R;

import java.util.ArrayList;
import java.util.List;

public class EarnEntriesSelectMethodAdapter extends BaseAdapter {

    private final LayoutInflater _inflater;
    /**
     * Holds exactly three items once the constructor has run. Nothing in this adapter adds or
     * removes items afterward.
     */
    private List<MethodItem> _items = new ArrayList<MethodItem>();
    private Context ctx;

    public EarnEntriesSelectMethodAdapter(Context _ctx, String smsShareText, String emailShareText,
            String socialShareText) {
        ctx = _ctx;
        _inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        MethodItem smsItem = new MethodItem();
        smsItem._title = "SMS";
        smsItem._subtitle = smsShareText;
        // SMS and Email show the disclosure indicator, and Social Media hides it.
        smsItem.showDisclosure = true;
        smsItem._resourceId = R.drawable.nav_compose_dark;

        MethodItem emailItem = new MethodItem();
        emailItem._title = "Email";
        emailItem._subtitle = emailShareText;
        emailItem.showDisclosure = true;
        emailItem._resourceId = R.drawable.network_contacts;

        MethodItem twitterFacebookItem = new MethodItem();
        twitterFacebookItem._title = "Social Media";
        twitterFacebookItem._subtitle = socialShareText;
        twitterFacebookItem.showDisclosure = false;
        twitterFacebookItem._resourceId = R.drawable.network_share_this;

        // The insertion order sets each item's position in the list.
        _items.add(smsItem);
        _items.add(emailItem);
        _items.add(twitterFacebookItem);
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
        // The position serves as the id because the items have no other identifier.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MethodItem methodItem = _items.get(position);
        // convertView is not reused, so a new row is inflated every time. Passing the parent with
        // attachToRoot false lets the row's layout parameters follow the parent without adding the
        // row to it.
        final View itemView = _inflater.inflate(R.layout.list_view_select_method, parent, false);
        ImageView icon = (ImageView) itemView.findViewById(R.id.ivIcon);
        TextView tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        TextView tvSubtitle = (TextView) itemView.findViewById(R.id.tvSubtitle);
        ImageView indicator = (ImageView) itemView.findViewById(R.id.ivDisclosureIndicator);

        icon.setImageResource(methodItem._resourceId);
        tvTitle.setText(methodItem._title);
        tvSubtitle.setText(methodItem._subtitle);
        // GONE removes the indicator from the layout, so the row collapses the indicator's space
        // instead of leaving a gap.
        indicator.setVisibility(methodItem.showDisclosure ? View.VISIBLE : View.GONE);

        return itemView;
    }

    /**
     * A plain holder of one row's display values. It is an inner class, so each instance keeps a
     * reference to its adapter.
     */
    public class MethodItem {

        public int _resourceId;
        public String _title;
        public String _subtitle;
        //Whether the disclosure indicator is shown for this item
        public boolean showDisclosure;
    }
}
