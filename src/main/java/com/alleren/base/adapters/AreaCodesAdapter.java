/*
 * Feeds a list with the area codes of one country, loaded through the inherited server-list
 * loader; each row shows the area's name as its title and its code as its subtitle.
 */
package com.alleren.base.adapters;

import android.content.Context;

import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.helpers.http.json.ListItemResponse;
import com.alleren.base.models.server.AreaCode;
import com.alleren.base.models.server.CountryCode;

/**
 * Lists the area codes of a country, from GET {api}/countryCodes/{code}/areaCodes. Row tag: the
 * AreaCode.
 */
public class AreaCodesAdapter extends ServerListAdapter<AreaCode> {

    public AreaCodesAdapter(Context context, CountryCode countryCode) {
        super(context);
        // The country code goes into the path as it is, so code US gives
        // {api}/countryCodes/US/areaCodes; no progress dialog is passed.
        load(AllerenApp.getApi() + "/countryCodes/" + countryCode.getCode() + "/areaCodes",
                new TypeReference<ListItemResponse<AreaCode>>() {
                }, null);
    }

    @Override
    protected CharSequence getTitle(AreaCode item) {
        return item.getName();
    }

    @Override
    protected CharSequence getSubtitle(AreaCode item) {
        return item.getCode();
    }
}
