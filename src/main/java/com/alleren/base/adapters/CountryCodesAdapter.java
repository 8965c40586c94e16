package com.alleren.base.adapters;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.helpers.http.json.ListItemResponse;
import com.alleren.base.models.server.CountryCode;
import com.alleren.base.models.server.Offer;

import java.util.ArrayList;

/**
 * Lists the countries that have numbers, from GET {api}/countryCodes, limited to those of the
 * offer when one is given. Row tag: the CountryCode.
 */
public class CountryCodesAdapter extends ServerListAdapter<CountryCode> {

    public CountryCodesAdapter(Context context, Offer offer) {
        super(context);
        load(AllerenApp.getApi() + "/countryCodes" + (offer == null ? "" : "?offer=" + Uri.encode(offer.getPin())),
                new TypeReference<ListItemResponse<CountryCode>>() {
                }, null);
    }

    /** The listed country with this ISO code, ignoring case, or null when it is not listed. */
    public CountryCode getCountry(String code) {
        for (CountryCode c : _items) {
            if (c.getCode().equalsIgnoreCase(code)) {
                return c;
            }
        }
        return null;
    }

    public ArrayList<CountryCode> getCountries() {
        return _items;
    }

    @Override
    protected CharSequence getTitle(CountryCode item) {
        return item.getName();
    }

    @Override
    protected CharSequence getSubtitle(CountryCode item) {
        return item.getPrefix();
    }
}
