package com.alleren.base.layouts;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app._HoloActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alleren.base.AllerenApp;
import com.alleren.base.AllerenPhone;
import com.alleren.base.GoTo;
import com.alleren.base.R;
import com.alleren.base.activities.Splash;
import com.alleren.base.activities.numbers.calls.CallIncoming;
import com.alleren.base.activities.numbers.calls.CallOnCall;
import com.alleren.base.activities.security.Lockscreen;
import com.alleren.base.adapters.SideMenuAdapter;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;
import com.alleren.base.queues.SMSQueue;
import com.alleren.base.slides.AllerenSlide;

import org.holoeverywhere.widget.Toast;

/**
 * Base for the ordinary screens, the twin of BasePreferenceActivity: it registers the screen with
 * GoTo and the app, sets up the action bar and the side drawer, keeps the lock-screen countdown,
 * holds the number the screen shows and offers the number actions (call, text, delete).
 */
public class BaseActivity extends org.holoeverywhere.app.Activity
{
    private static final String TAG = BaseActivity.class.getName();

    protected AllerenSlide _slideMenu;
    /** Read only in onCreate, like BasePreferenceActivity's. */
    public boolean showNavDrawer = true;
    protected SideMenuAdapter _navigationMenuAdapter;

    private ActionBar _actionBar;
    private PhoneNumber _number;

    private final ContentObserver _eventsObserver = new ContentObserver(new Handler())
    {
        @Override
        public void onChange(boolean selfChange)
        {
            onEventsChanged();
        }
    };

    /** The app's Application is not a Holo Application. */
    @Override
    protected void onPreInit(_HoloActivity.Holo config, Bundle savedInstanceState)
    {
        super.onPreInit(config, savedInstanceState);
        config.ignoreApplicationInstanceCheck = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        GoTo.setCtx(this);
        ((AllerenApp) getApplication()).setCurrentActivity(this);
        _actionBar = getSupportActionBar();

        if (_actionBar != null)
        {
            _actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_USE_LOGO | (showNavDrawer ? 0 : ActionBar.DISPLAY_HOME_AS_UP));
            _actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
            useCustomActionBar();
        }

        if (showNavDrawer)
        {
            createNavigationDrawer();
        }

        // The same exceptions as BasePreferenceActivity: a launch from a notification keeps the
        // countdown running.
        if (countsForLock() && !getIntent().getBooleanExtra("XTRAS_NOTIFICATION", false))
        {
            AllerenApp.resetLockscreenCountdown();
        }
    }

    private boolean countsForLock()
    {
        Class<?> clz = getClass();
        return clz != Splash.class && clz != Lockscreen.class && clz != CallIncoming.class;
    }

    /**
     * A screen brought back after more than a minute away is covered by the lock screen, which
     * reopens it once unlocked.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        GoTo.setCtx(this);
        ((AllerenApp) getApplication()).setCurrentActivity(this);
        getContentResolver().registerContentObserver(AllerenApp.getEventsUrl(), true, _eventsObserver);

        if (!isFinishing() && countsForLock() && AllerenApp.isAuthorized() && AllerenApp.needsToLock())
        {
            GoTo.Lockscreen();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getContentResolver().unregisterContentObserver(_eventsObserver);

        if (countsForLock() && GoTo.getUnlocked())
        {
            AllerenApp.startLockscreenCountdown();
        }
    }

    @Override
    protected void onDestroy()
    {
        GoTo.destroyCtx(this);
        AllerenApp app = (AllerenApp) getApplication();
        if (app.getCurrentActivity() == this)
        {
            app.setCurrentActivity(null);
        }
        super.onDestroy();
    }

    /** With the drawer, the first back opens it and a back while it is open leaves the app. */
    @Override
    public void onBackPressed()
    {
        if (_slideMenu == null)
        {
            super.onBackPressed();
        } else if (_slideMenu.isMenuShowing())
        {
            GoTo.Android();
        } else
        {
            _slideMenu.showMenu(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && _slideMenu != null)
        {
            showSideMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void createNavigationDrawer()
    {
        _slideMenu = new AllerenSlide(this, 0);
        _navigationMenuAdapter = BasePreferenceActivity.createNavigationDrawer(this, _slideMenu, _actionBar);
    }

    public void showSideMenu()
    {
        _slideMenu.showMenu(true);
    }

    public void useCustomActionBar()
    {
        BasePreferenceActivity.useCustomActionBar(this, _actionBar);
    }

    /** Puts the given layout under the content set with setContentView. */
    public void setFooterView(int layoutResId)
    {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View body = content.getChildAt(0);
        content.removeView(body);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        getLayoutInflater().inflate(layoutResId, column, true);
        content.addView(column);
    }

    public void redeemCode()
    {
        BasePreferenceActivity.redeemCode(this);
    }

    /** Stores the balance the server reports after a purchase or a redeemed code. */
    public static void storeBalance(Context ctx, Account fromServer)
    {
        Account acc = AllerenApp.getAccount();
        if (acc != null && fromServer != null)
        {
            acc.setBalance(fromServer.getBalance());
            DataProvider.Accounts.update(ctx, acc);
        }
    }

    /** Refreshes the drawer, whose number rows show unread marks. */
    protected void onEventsChanged()
    {
        if (_navigationMenuAdapter != null)
        {
            _navigationMenuAdapter.reloadItems();
            _navigationMenuAdapter.notifyDataSetChanged();
        }
    }

    public PhoneNumber getNumber()
    {
        return _number;
    }

    public void setNumber(PhoneNumber number)
    {
        _number = number;
    }

    /** A number string, as the home-screen shortcut passes it, is looked up in the local store. */
    public void setNumber(String number)
    {
        _number = DataProvider.Numbers.find(this, number);
    }

    public Account getAccount()
    {
        return AllerenApp.getAccount();
    }

    /** Connects this screen's number to the other one, then shows the call screen. */
    public void makeCall(String otherNumber)
    {
        AllerenPhone phone = AllerenPhone.getInstance();
        phone.setupNumbers(getNumber().getNumber(), otherNumber);
        try
        {
            phone.connect();
        } catch (RuntimeException e)
        {
            Log.e(TAG, "Could not place the call", e);
            Toast.makeText(this, "Could not place the call. Try again later.", Toast.LENGTH_LONG).show();
            return;
        }
        startActivityForResult(new Intent(this, CallOnCall.class)
                .putExtra("XTRAS_NUMBER", getNumber())
                .putExtra("XTRAS_OTHER_NUMBER", otherNumber), 3111);
    }

    /** The last argument is not read: ConversationsContact passes null. */
    public void sendText(String otherNumber, String text, String attachmentUrl, Object unused)
    {
        SMSQueue.getInstance(this).queueSMS(getNumber(), otherNumber, text, attachmentUrl);
    }

    /** Deletes the number on the server, then locally, then routes home. */
    public static void deleteNumber(final PhoneNumber number, final Context ctx)
    {
        AllerenApp.startTask(new AsyncRestHelper(ctx)
                .from(AllerenApp.getApi() + "/phones/" + number.getId())
                .withMethod(AsyncRestHelper.Method.DELETE)
                .withCredentials()
                .withDialog("Deleting Number", "Please wait while the number is deleted.")
                .onSuccess(new AsyncRestHelper.SuccessHandler()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        JSONObject obj = JSON.parseObject(result);
                        if (!obj.getBooleanValue("success"))
                        {
                            Toast.makeText(ctx, obj.getString("message") != null ? obj.getString("message") : "Could not delete the number.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        DataProvider.Numbers.delete(ctx, number);
                        GoTo.Home();
                    }
                })
                .onError(new AsyncRestHelper.ErrorHandler()
                {
                    @Override
                    public void onError(String result)
                    {
                        Toast.makeText(ctx, "Could not delete the number. Try again later.", Toast.LENGTH_LONG).show();
                    }
                }));
    }
}
