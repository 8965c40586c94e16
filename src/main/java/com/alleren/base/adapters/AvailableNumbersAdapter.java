package com.alleren.base.adapters;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.helpers.http.json.ListItemResponse;
import com.alleren.base.models.server.AreaCode;
import com.alleren.base.models.server.AvailableNumber;
import com.alleren.base.models.server.CountryCode;

import org.holoeverywhere.app.ProgressDialog;

/**
 * Lists the numbers on sale in a country, from GET {api}/availableNumbers/{code}: near a point,
 * matching a search, or in an area code. Row tag: the number String; getItem gives the
 * AvailableNumber.
 */
public class AvailableNumbersAdapter extends ServerListAdapter<AvailableNumber> {

    /** Numbers near lat/lng. The caller's dialog is dismissed once the list has loaded or failed. */
    public AvailableNumbersAdapter(Context context, CountryCode countryCode, double lat, double lng, ProgressDialog progressDialog) {
        super(context);
        load(url(countryCode, "?lat=" + lat + "&lng=" + lng), progressDialog);
    }

    public AvailableNumbersAdapter(Context context, CountryCode countryCode, String search) {
        super(context);
        load(url(countryCode, "?search=" + Uri.encode(search)), null);
    }

    /** Numbers in the area code, or anywhere in the country when areaCode is null. */
    public AvailableNumbersAdapter(Context context, CountryCode countryCode, AreaCode areaCode) {
        super(context);
        load(url(countryCode, areaCode == null ? "" : "?areaCode=" + Uri.encode(areaCode.getCode())), null);
    }

    private static String url(CountryCode countryCode, String query) {
        return AllerenApp.getApi() + "/availableNumbers/" + countryCode.getCode() + query;
    }

    private void load(String url, ProgressDialog progressDialog) {
        load(url, new TypeReference<ListItemResponse<AvailableNumber>>() {
        }, progressDialog);
    }

    @Override
    protected CharSequence getTitle(AvailableNumber item) {
        return item.getNumber();
    }

    @Override
    protected CharSequence getSubtitle(AvailableNumber item) {
        return item.getLocation();
    }

    @Override
    protected Object getTag(AvailableNumber item) {
        return item.getNumber();
    }
}
