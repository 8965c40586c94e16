package com.alleren.base.adapters;

import android.content.Context;

import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.helpers.http.json.ListItemResponse;
import com.alleren.base.models.server.NumberPackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.holoeverywhere.app.ProgressDialog;

/**
 * Lists the packages that extend a number of a country, from GET {api}/numberPackages/{country}.
 * The reply also holds the subscription packages: those whose id another package names as its
 * subscriptionId. They are kept apart for getSubscriptionPackage and are not rows. Row tag: the
 * NumberPackage.
 */
public class ExtendPackagesAdapter extends ServerListAdapter<NumberPackage> {

    private final ArrayList<NumberPackage> _subscriptionPackages = new ArrayList<NumberPackage>();

    /** The dialog, when given, is dismissed once the list has loaded; null shows a loading dialog. */
    public ExtendPackagesAdapter(Context context, String country, ProgressDialog progressDialog) {
        super(context);
        load(AllerenApp.getApi() + "/numberPackages/" + country,
                new TypeReference<ListItemResponse<NumberPackage>>() {
                }, progressDialog);
    }

    /** The packages of an offer, paired the same way, without a server call. */
    public ExtendPackagesAdapter(Context context, List<NumberPackage> packages) {
        super(context);
        _items.addAll(packages);
        onLoaded();
    }

    @Override
    protected void onLoaded() {
        ArrayList<String> subscriptionIds = new ArrayList<String>();
        for (NumberPackage p : _items) {
            subscriptionIds.add(p.getSubscriptionId());
        }
        for (Iterator<NumberPackage> it = _items.iterator(); it.hasNext(); ) {
            NumberPackage p = it.next();
            if (subscriptionIds.contains(p.getId())) {
                _subscriptionPackages.add(p);
                it.remove();
            }
        }
    }

    /** The subscription package with this id, or null. */
    public NumberPackage getSubscriptionPackage(String subscriptionId) {
        for (NumberPackage p : _subscriptionPackages) {
            if (p.getId().equals(subscriptionId)) {
                return p;
            }
        }
        return null;
    }

    @Override
    protected CharSequence getTitle(NumberPackage item) {
        return item.getName();
    }

    @Override
    protected CharSequence getSubtitle(NumberPackage item) {
        return String.format("$%.2f", item.getPrice());
    }
}
