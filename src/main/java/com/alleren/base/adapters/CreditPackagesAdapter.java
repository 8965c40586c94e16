/*
 * Fetches the list of purchasable credit packages from the API's /creditPackages endpoint as soon
 * as the adapter is created, and shows each one as a row with its name and price. A progress
 * dialog that cannot be cancelled blocks the screen until the request ends. On success the JSON
 * body is parsed into packages, which are appended to the list before the view is told to redraw.
 * On error the list stays empty. Each row's view carries its CreditPackage as its tag.
 */
package com.alleren.base.adapters;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.helpers.http.json.ListItemResponse;
import com.alleren.base.models.server.CreditPackage;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.ProgressDialog;

public class CreditPackagesAdapter extends BaseAdapter {

    private static String TAG = CreditPackagesAdapter.class.getName();
    private final Context _context;
    /**
     * Starts empty, so getCount is zero until the request succeeds.
     */
    private final List<CreditPackage> _creditPackages = new ArrayList<CreditPackage>();
    private final LayoutInflater _layoutInflater;

    public CreditPackagesAdapter(Context context) {
        _context = context;
        _layoutInflater = LayoutInflater.from(context);
        loadPackages();
    }

    private void loadPackages() {
        // The dialog is indeterminate (true) and not cancelable (false), so it stays until a
        // handler dismisses it.
        final ProgressDialog progressDialog =
                ProgressDialog.show(_context, "Loading Packages",
                        "Please wait while we are loading the available packages.", true, false);

        AsyncRestHelper.SuccessHandler successHandler = new AsyncRestHelper.SuccessHandler() {
            @Override
            public void onSuccess(String result) {
                // The anonymous TypeReference keeps the generic type, so fastjson builds
                // CreditPackage objects rather than plain maps.
                ListItemResponse<CreditPackage> creditPackageListItemResponse =
                        JSON.parseObject(result, new TypeReference<ListItemResponse<CreditPackage>>() {
                        });

                for (CreditPackage cp : creditPackageListItemResponse.getData()) {
                    // Packages are appended, not replaced. This holds only because loadPackages
                    // runs once, from the constructor.
                    _creditPackages.add(cp);
                }

                // Without this call the list would keep showing the empty state after the data
                // arrives.
                notifyDataSetChanged();
                AllerenApp.dismissDialog(progressDialog);
            }
        };

        AsyncRestHelper.ErrorHandler errorHandler = new AsyncRestHelper.ErrorHandler() {
            @Override
            public void onError(String result) {
                // The list stays empty on failure, and only the dialog is closed.
                Log.e(TAG, "Error downloading packages.");
                AllerenApp.dismissDialog(progressDialog);
            }
        };
        // withCredentials attaches the user's credentials to the GET request.
        AllerenApp.startTask(new AsyncRestHelper(_context)
                .from(AllerenApp.getApi() + "/creditPackages")
                .withMethod(AsyncRestHelper.Method.GET)
                .withCredentials()
                .onSuccess(successHandler)
                .onError(errorHandler));
    }

    @Override
    public int getCount() {
        return _creditPackages.size();
    }

    @Override
    public Object getItem(int i) {
        return _creditPackages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id because packages have no stable id here.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CreditPackage topUpChoice = _creditPackages.get(i);
        // A recycled row view is reused, and a new one is inflated only when none is given.
        if (view == null) {
            view = _layoutInflater.inflate(R.layout.list_view_topup_choices, null);
        }

        TextView tvName = (TextView) view.findViewById(R.id.topUpChoices_tvName);
        TextView tvPrice = (TextView) view.findViewById(R.id.topUpChoices_tvCredits);
        // Package names may contain HTML markup, which is rendered rather than shown as text.
        tvName.setText(Html.fromHtml(topUpChoice.getName()));
        // Formats the price to two decimals with a dollar sign, for example 4.5 becomes "$4.50".
        // The decimal separator follows the default locale.
        tvPrice.setText(String.format("$%.2f", topUpChoice.getPrice()));
        // Tagging the row with its package lets click handlers get the chosen package from the
        // view.
        view.setTag(topUpChoice);
        return view;
    }
}
