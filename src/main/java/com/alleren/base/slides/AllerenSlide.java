package com.alleren.base.slides;

import android.app.Activity;

import com.alleren.base.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The app's side menu: a sliding menu holding the navigation list and the settings button.
 * It does not attach itself: callers attach it with attachToActivity right after construction.
 */
public class AllerenSlide extends SlidingMenu
{
    /**
     * @param slideStyle how the caller will attach it (passed to attachToActivity, not used here)
     */
    public AllerenSlide(Activity activity, int slideStyle)
    {
        super(activity);
        setMenu(R.layout.slide_menu);
    }
}
