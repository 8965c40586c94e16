package com.alleren.base.layouts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.GoTo;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.CreditPackage;
import com.android.vending.billing.PlayStoreBilling;

import org.holoeverywhere.widget.Toast;

/**
 * A screen that sells through the Play Store: the store takes the payment, then the server is told
 * of the store's transaction and credits the account.
 */
public class PurchaseActivity extends BaseActivity
{
    /**
     * The package's store id is the store's product. Nothing reaches the server unless the store
     * reports the purchase paid.
     */
    public void buyCreditPackageFromPlayStore(final CreditPackage pkg)
    {
        PlayStoreBilling.purchase(this, pkg.getStoreId(), new PlayStoreBilling.Listener()
        {
            @Override
            public void onPurchased(String transactionId)
            {
                AllerenApp.startTask(new AsyncRestHelper(PurchaseActivity.this)
                        .from(AllerenApp.getApi() + "/buy/creditPackage")
                        .withMethod(AsyncRestHelper.Method.POST)
                        .withCredentials()
                        .withParam("transactionId", transactionId)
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

            @Override
            public void onFailed(String message)
            {
                Toast.makeText(PurchaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
