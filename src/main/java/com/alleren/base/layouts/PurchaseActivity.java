package com.alleren.base.layouts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.GoTo;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.CreditPackage;
import com.alleren.base.models.server.NumberPackage;
import com.android.vending.billing.PlayStoreBilling;

import org.holoeverywhere.widget.Toast;

/**
 * A screen that sells through the Play Store: the store takes the payment, then the server is told
 * of the store's transaction and credits the account or delivers the number.
 */
public class PurchaseActivity extends BaseActivity
{
    /**
     * The package's store id is the store's product. Nothing reaches the server unless the store
     * reports the purchase paid.
     */
    public void buyCreditPackageFromPlayStore(final CreditPackage pkg)
    {
        buyFromPlayStore(pkg.getStoreId(), new AsyncRestHelper(this)
                .from(AllerenApp.getApi() + "/buy/creditPackage")
                .withMethod(AsyncRestHelper.Method.POST)
                .withCredentials()
                .withParam("packageId", pkg.getId())
                .withDialog("Buying Credits", "Please wait while your credits are added.")
                .onSuccess(new AsyncRestHelper.SuccessHandler()
                {
                    @Override
                    public void onSuccess(String response)
                    {
                        SingleItemResponse<Account> result = JSON.parseObject(response, new TypeReference<SingleItemResponse<Account>>(){});
                        if (result.isError())
                        {
                            Toast.makeText(PurchaseActivity.this, result.getMessage() != null ? result.getMessage() : "Buying credits has failed.", Toast.LENGTH_LONG).show();
                        } else
                        {
                            storeBalance(PurchaseActivity.this, result.getData());
                            GoTo.gotoBuyCreditsDone();
                        }
                    }
                })
                .onError(new AsyncRestHelper.ErrorHandler()
                {
                    @Override
                    public void onError(String response)
                    {
                        Toast.makeText(PurchaseActivity.this, "Buying credits has failed. Try again later.", Toast.LENGTH_LONG).show();
                    }
                }));
    }

    /** A number package, for a new number or an extension: request is the server's numberPackage call. */
    public void buyNumberPackageFromPlayStore(NumberPackage pkg, AsyncRestHelper request)
    {
        buyFromPlayStore(pkg.getStoreId(), request);
    }

    /** The store takes the payment; only a paid answer sends the request, with the store's transaction. */
    private void buyFromPlayStore(String storeId, final AsyncRestHelper request)
    {
        PlayStoreBilling.purchase(this, storeId, new PlayStoreBilling.Listener()
        {
            @Override
            public void onPurchased(String transactionId)
            {
                AllerenApp.startTask(request.withParam("transactionId", transactionId));
            }

            @Override
            public void onFailed(String message)
            {
                Toast.makeText(PurchaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
