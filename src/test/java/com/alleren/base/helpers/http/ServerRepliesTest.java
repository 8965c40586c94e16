package com.alleren.base.helpers.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alleren.base.AllerenApp;
import com.alleren.base.AppTestBase;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;

import org.junit.Test;

import static com.alleren.base.helpers.http.SyncRestHelper.Method.*;
import static org.junit.Assert.*;

/**
 * The server's answers that the jobs branch on and their own tests do not reach, through the app's
 * HTTP helper with the stored account's credentials: a wrong password, and refusals with a message.
 */
public class ServerRepliesTest extends AppTestBase {

    /** The reply body, or null when the helper took its error branch. */
    private String call(SyncRestHelper.Method method, String url, Object object, String... params) {
        final String[] body = {"none"};
        SyncRestHelper helper = new SyncRestHelper(app).from(url).withMethod(method).withCredentials().withObject(object)
                .onSuccess(new SyncRestHelper.SuccessHandler() {
                    @Override
                    public void onSuccess(String response) {
                        body[0] = response;
                    }
                })
                .onError(new SyncRestHelper.ErrorHandler() {
                    @Override
                    public void onError(String response) {
                        body[0] = null;
                    }
                });
        for (int i = 0; i < params.length; i += 2) helper.withParam(params[i], params[i + 1]);
        helper.execute();
        return body[0];
    }

    @Test
    public void theStoredAccountPassesAndAWrongPasswordIsRefused() {
        Account account = signIn();
        SingleItemResponse<Account> me = JSON.parseObject(call(GET, AllerenApp.getApi() + "/", null),
                new TypeReference<SingleItemResponse<Account>>() {});
        assertEquals("demo", me.getData().getUsername());
        assertEquals(10.0, me.getData().getBalance(), 0.001);

        account.setPassword("not-the-password");
        DataProvider.Accounts.save(app, account);
        assertNull(call(GET, AllerenApp.getApi() + "/phones", null));
    }

    @Test
    public void refusalsAreFailuresWithTheServersMessage() {
        signIn();
        // a number the account does not hold: NumberSettings shows the message and keeps its row
        PhoneNumber unknown = new PhoneNumber();
        unknown.setId("5f1a00000000000000000999");
        unknown.setNumber("+14155550999");
        unknown.setName("Renamed");
        JSONObject put = JSON.parseObject(call(PUT, AllerenApp.getApi() + "/phones/" + unknown.getId(), unknown));
        assertFalse(put.getBoolean("success"));
        assertEquals("Unknown number.", put.getString("message"));

        // an unknown code has no type, which the redeem dialog reads as a number offer with a message
        JSONObject coupon = JSON.parseObject(call(GET, AllerenApp.getApi() + "/coupons/NOSUCHCODE", null));
        assertFalse(coupon.getBoolean("success"));
        assertNull(coupon.getString("type"));
        assertEquals("Code is invalid.", coupon.getString("message"));

        // a credit code pays once per account
        String[] redeem = {"transactionId", "REFERRAL;FREE5", "packageId", "coupon_credits_5"};
        TypeReference<SingleItemResponse<Account>> type = new TypeReference<SingleItemResponse<Account>>() {};
        SingleItemResponse<Account> first = JSON.parseObject(call(POST, AllerenApp.getApi() + "/buy/creditPackage", null, redeem), type);
        assertEquals(15.0, first.getData().getBalance(), 0.001);
        SingleItemResponse<Account> second = JSON.parseObject(call(POST, AllerenApp.getApi() + "/buy/creditPackage", null, redeem), type);
        assertTrue(second.isError());
        assertEquals(15.0, server.data().getJSONArray("accounts").getJSONObject(0).getDoubleValue("balance"), 0.001);
    }
}
