/*
 * Base preference screen for the app's settings pages. onCreate picks the layout, sets up the
 * action bar with a custom title view, and either attaches the sliding side menu or calls the
 * drawer-disable hook. onCreate and onPause also reset or start the lockscreen countdown for most
 * screens. The class also hosts the redeem-code dialog, which checks a code with the server and
 * then either buys a credit package or opens a number offer. The action bar title, side menu and
 * redeem dialog each live in a public static method taking the activity, so BaseActivity can share
 * the same code.
 */
package com.alleren.base.layouts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.analytics.tracking.android.EasyTracker;
import com.alleren.base.GoTo;
import com.alleren.base.AllerenApp;
import com.alleren.base.R;
import com.alleren.base.activities.Splash;
import com.alleren.base.activities.numbers.Settings.NumberSettings;
import com.alleren.base.activities.numbers.Settings.Settings;
import com.alleren.base.activities.numbers.calls.CallIncoming;
import com.alleren.base.activities.security.Lockscreen;
import com.alleren.base.adapters.SideMenuAdapter;
import com.alleren.base.helpers.http.AsyncRestHelper;
import com.alleren.base.helpers.http.json.SingleItemResponse;
import com.alleren.base.listeners.SideMenuListener;
import com.alleren.base.models.server.Account;
import com.alleren.base.models.server.CreditPackage;
import com.alleren.base.models.server.CreditsOffer;
import com.alleren.base.models.server.Offer;
import com.alleren.base.slides.AllerenSlide;
import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

public class BasePreferenceActivity extends SherlockPreferenceActivity
{

    protected AllerenSlide _slideMenu;
    /**
     * Read during onCreate, so a subclass must change it in a field initializer or constructor to
     * affect setup. When false, the bar shows the up arrow and no side menu is built.
     */
    public boolean showNavDrawer = true;
    protected ListView _lvNavigation;
    protected SideMenuAdapter _navigationMenuAdapter;

    /**
     * Never read or written in this class.
     */
    private static boolean autoOpenDrawer = false;
    private ActionBar _actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Only Settings and NumberSettings get the layout with a subtitle; every other subclass
        // gets the variant without one.
        setContentView((getClass() == Settings.class 
        		|| getClass() == NumberSettings.class) 
        		? R.layout.activity_settings : R.layout.activity_settings_no_subtitle);

        GoTo.setCtx(this);
        _actionBar = getSupportActionBar();

        if (_actionBar != null)
        {
            if (showNavDrawer)
            {
                _actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                        | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_USE_LOGO);
            } else
            {
                _actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                        | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_USE_LOGO);
            }

            _actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.actionbar_background));

            // Called only when the action bar exists, since the static helper sets its custom view
            // without a null check.
            useCustomActionBar();
        }

        if (showNavDrawer)
        {

            // Pan mode keeps a focused field visible by shifting the window rather than resizing
            // it, so the side menu layout is not resized when the keyboard opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            createNavigationDrawer();
        } else
        {
            disableNavigationDrawer();
        }
        

    	EasyTracker.getInstance().setContext(this);

        Class<?> clz = getClass();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Splash, Lockscreen and CallIncoming neither reset the countdown here nor start it in
        // onPause, so showing them does not affect the lock timer.
        if (clz != Splash.class
                && clz != Lockscreen.class
                && clz != CallIncoming.class)
        {
            if (bundle == null)
            {
                AllerenApp.resetLockscreenCountdown();
            } else
            {
                // getBoolean yields false when the key is absent, so any extras bundle without
                // XTRAS_NOTIFICATION still resets the countdown. Only an explicit true skips it.
                Boolean fromNotification = bundle.getBoolean("XTRAS_NOTIFICATION");
                if (!fromNotification)
                {
                    AllerenApp.resetLockscreenCountdown();
                }
            }
        }
    }

	/**
	 * Only Settings reacts to back. The first press opens the side menu, and a press while it is
	 * showing calls GoTo.Android(). Other subclasses get no action because super is not called.
	 */
	@Override
	public void onBackPressed() {
        Class<?> clazz = getClass();

        if(clazz == Settings.class)
        {
            if(_slideMenu.isMenuShowing())
            {
                GoTo.Android();
            }
            else{
                _slideMenu.showMenu(true);
            }
        }
    }

    /**
     * The countdown starts on pause only while GoTo reports the app as unlocked, with the same
     * three screens excluded as in onCreate.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        Class<?> clz = getClass();

        if (clz != Lockscreen.class
                && clz != Splash.class
                && clz != CallIncoming.class)
        {
            if (GoTo.getUnlocked())
            {
                AllerenApp.startLockscreenCountdown();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // With the drawer shown, the home icon opens the side menu and handled stays false.
            // Without the drawer, home falls through to the superclass like any other item.
            case android.R.id.home:
                if (showNavDrawer)
                {
                    showSideMenu();
                }
                else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * The slide menu is built with 0 as its mode, attached by the shared helper, and then the list
     * is looked up again so this activity keeps its own field reference.
     */
    protected void createNavigationDrawer()
    {
        _slideMenu = new AllerenSlide(this, 0);

        _navigationMenuAdapter = createNavigationDrawer(this, _slideMenu, _actionBar);

        _lvNavigation =  (ListView) _slideMenu.getMenu().findViewById(R.id.lvNavigation);
    }

    /**
     * The one body behind both base screens' side menu (BaseActivity calls it too); it returns the
     * menu's adapter.
     */
    public static SideMenuAdapter createNavigationDrawer(android.app.Activity activity, AllerenSlide _slideMenu, ActionBar _actionBar)
    {
        // The menu must be attached before its views are looked up, and its layout must contain
        // lvNavigation and slide_navigation_btnSettings, or the lookups return null.
        _slideMenu.attachToActivity(activity, 0);

        ListView _lvNavigation =  (ListView) _slideMenu.getMenu().findViewById(R.id.lvNavigation);

        SideMenuAdapter _navigationMenuAdapter = new SideMenuAdapter(activity);
        _lvNavigation.setAdapter(_navigationMenuAdapter);
        _lvNavigation.setOnItemClickListener(new SideMenuListener(activity, _navigationMenuAdapter));

        Button settingsButton = (Button) _slideMenu.getMenu().findViewById(R.id.slide_navigation_btnSettings);
        
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GoTo.Settings();	
            }
        });

        // With no action bar, the menu still works through onBackPressed or showSideMenu, but no
        // home icon toggles it.
        if (_actionBar != null)
        {
            _actionBar.setHomeButtonEnabled(true);
            _actionBar.setDisplayHomeAsUpEnabled(true);

            _slideMenu.setActionBarSlideIcon(new ActionBarSlideIcon(activity,
                    R.drawable.ic_navigation_drawer, R.string.app_name, R.string.app_name));
        }

        return _navigationMenuAdapter;
    }

    public void redeemCode()
    {
        redeemCode(this);
    }

    /**
     * The one body behind both base screens' redeemCode (BaseActivity calls it too).
     */
    public static void redeemCode(final android.content.Context ctx)
    {
        // Upper-case input type plus setAllCaps make the keyboard and the display upper-case. The
        // text read on Ok is still whatever the keyboard produced.
        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setAllCaps(true);
        input.setBackgroundColor(ctx.getResources().getColor(R.color.white));
        input.setGravity(Gravity.CENTER_HORIZONTAL);

        AlertDialog ad = new AlertDialog.Builder(ctx).setTitle(R.string.drawer_redeemCode)
                .setMessage("If you have a code to redeem enter it here.")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton)
                    {
                        final String _pin = input.getText().toString();

                        // An empty entry only shows a toast; no request is sent, and the dialog
                        // has already closed because the standard button dismisses it.
                        if (_pin.length() <= 0)
                        {
                            Toast.makeText(ctx, "Invalid code", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        AsyncRestHelper.SuccessHandler successHandler = new AsyncRestHelper.SuccessHandler()
                        {
                            @Override
                            public void onSuccess(String response)
                            {
                                // The coupon response must be a JSON object. A missing "type" is
                                // treated as a number package, and a type matching neither branch
                                // does nothing.
                                String type = JSON.parseObject(response).getString("type");

                                if(type == null) { type = "NumberPackage"; };

                                if(type.equalsIgnoreCase("creditPackage"))
                                {
                                    SingleItemResponse<CreditsOffer> creditResponse = JSON.parseObject(response, new TypeReference<SingleItemResponse<CreditsOffer>>(){});

                                    if(creditResponse.isSuccess())
                                    {
                                        CreditsOffer offer = creditResponse.getData();
                                        // Only the first package of the offer is redeemed.
                                        final CreditPackage pkg = offer.getPackages().get(0);

                                        AsyncRestHelper.SuccessHandler successHandler = new AsyncRestHelper.SuccessHandler()
                                        {
                                            @Override
                                            public void onSuccess(String response)
                                            {
                                                SingleItemResponse<Account> accountResponse = JSON.parseObject(response, new TypeReference<SingleItemResponse<Account>>(){});

                                                if(accountResponse.isError())
                                                {
                                                    Toast.makeText(ctx, "Redeeming for credits has failed.", Toast.LENGTH_LONG).show();
                                                }
                                                else
                                                {
                                                    // For a package value of 5, the toast reads
                                                    // "Successfully redeemed code for $5", and the
                                                    // account returned by the purchase then replaces the
                                                    // stored balance.
                                                    Toast.makeText(ctx, String.format("Successfully redeemed code for $"+pkg.getValue()), Toast.LENGTH_LONG).show();
                                                    BaseActivity.storeBalance(ctx, accountResponse.getData());
                                                }
                                            }
                                        };

                                        AsyncRestHelper.ErrorHandler errorHandler = new AsyncRestHelper.ErrorHandler()
                                        {
                                            @Override
                                            public void onError(String response)
                                            {
                                                Toast.makeText(ctx, "Redeeming for credits has failed.", Toast.LENGTH_LONG).show();
                                            }
                                        };

                                        // The transaction id marks the purchase as a referral;
                                        // code AB12 sends "REFERRAL;AB12" with the first package's
                                        // id.
                                        AllerenApp.startTask(new AsyncRestHelper(ctx)
                                                .from(AllerenApp.getApi() + "/buy/creditPackage")
                                                .withMethod(com.alleren.base.helpers.http.AsyncRestHelper.Method.POST)
                                                .withCredentials()
                                                .withParam("transactionId", "REFERRAL;"+_pin)
                                                .withParam("packageId", pkg.getId())
                                                .onSuccess(successHandler)
                                                .onError(errorHandler));
                                    }
                                    else
                                    {
                                        Toast.makeText(ctx, "Code is invalid.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else if(type.equalsIgnoreCase("numberPackage"))
                                {
                                    // On success, the typed code is copied onto the offer before
                                    // opening its description, so the next screen can redeem it.
                                    // On failure, the server's message is preferred over the
                                    // generic text.
                                    SingleItemResponse<Offer> offerResponse = JSON.parseObject(response, new TypeReference<SingleItemResponse<Offer>>() {
                                    });

                                    if (offerResponse.isSuccess()) {
                                        Offer theOffer =  offerResponse.getData();
                                        theOffer.setPin(_pin);
                                        GoTo.gotoOfferDescription(theOffer);
                                    } else if(offerResponse.getMessage() != null) {
                                        Toast.makeText(ctx, offerResponse.getMessage(), Toast.LENGTH_LONG).show();
                                    }else {
                                        Toast.makeText(ctx, "Code is invalid.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        };

                        AsyncRestHelper.ErrorHandler errorHandler = new AsyncRestHelper.ErrorHandler()
                        {
                            @Override
                            public void onError(String response)
                            {
                                Toast.makeText(ctx, "Could not validate code. Try again later." , Toast.LENGTH_SHORT).show();
                            }
                        };

                        // The code is URL-encoded into the path, so a code typed as "AB 12" is
                        // requested as /coupons/AB%2012. The request is authenticated and shows a
                        // progress dialog while it runs.
                        AllerenApp.startTask(new AsyncRestHelper(ctx)
                                .from(AllerenApp.getApi() + "/coupons/" + Uri.encode(_pin))
                                .withMethod(com.alleren.base.helpers.http.AsyncRestHelper.Method.GET)
                                .withCredentials()
                                .withDialog("Validating Code.", "Please wait while the code is being validated.")
                                .onSuccess(successHandler)
                                .onError(errorHandler));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton)
                    {
                    }
                }).show();
        // Set after show() so the dialog's window exists; it opens the keyboard as soon as the
        // dialog appears.
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Empty hook called instead of createNavigationDrawer when showNavDrawer is false; subclasses
     * may override it.
     */
    protected void disableNavigationDrawer()
    {

    }

    /**
     * Needs _slideMenu, which exists only when the drawer was created in onCreate.
     */
    public void showSideMenu() {
        _slideMenu.showMenu(true);
    }

    public void useCustomActionBar() {
        useCustomActionBar(this, _actionBar);
    }

    /** The one body behind both base screens' useCustomActionBar (BaseActivity calls it too). */
    public static void useCustomActionBar(android.app.Activity activity, ActionBar _actionBar) {
        // The title resource name is the class's simple name with its first letter lowered, plus
        // "_title": NumberSettings looks up the string numberSettings_title.
        String resourceKey = activity.getClass().getSimpleName()+"_title";
        char [] c = resourceKey.toCharArray();
        c[0] = Character.toLowerCase(c[0]);
        String titleResourceName = new String(c);

        Resources resources = activity.getResources();

        View vActionBar = activity.getLayoutInflater().inflate(R.layout.actionbar_with_title, null);
        int resourceId = resources.getIdentifier(titleResourceName, "string", activity.getPackageName());

        // getIdentifier returns 0 when no such string exists, and the title view then keeps
        // whatever text the layout gives it.
        if(resourceId > 0) {
            TextView tvTitle = (TextView) vActionBar.findViewById(R.id.actionBarForTitle_tvTitle);
            tvTitle.setText( (String)resources.getText(resourceId));
        }

        // The separator is looked up by id and hidden if present, so layouts without it still
        // work.
        View seperator = vActionBar.findViewById(R.id.actionBarSeperatorForTutorial);

        if(seperator != null) {
            seperator.setVisibility(View.GONE);
        }

        // The view shows only because onCreate sets DISPLAY_SHOW_CUSTOM on the bar beforehand.
        _actionBar.setCustomView(vActionBar);
    }
    
}
