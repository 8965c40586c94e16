// Stand-in for the SlidingMenu library's action-bar icon: the home button's content description,
// which says "open" while the menu is hidden and "close" while it is shown.
package com.jeremyfeinstein.slidingmenu.lib.actionbar;

import android.app.Activity;
import android.view.View;

public class ActionBarSlideIcon {
    private final Activity _activity;
    private final int _openContentDescRes;
    private final int _closeContentDescRes;

    /** drawableRes is accepted for the library's signature; the stand-in draws no icon. */
    public ActionBarSlideIcon(Activity activity, int drawableRes, int openContentDescRes, int closeContentDescRes) {
        _activity = activity;
        _openContentDescRes = openContentDescRes;
        _closeContentDescRes = closeContentDescRes;
    }

    /** 0 = menu hidden, 1 = menu shown. */
    public void setSlideOffset(float offset) {
        View home = _activity.findViewById(android.R.id.home);
        if (home != null) {
            home.setContentDescription(_activity.getString(offset < 0.5f ? _openContentDescRes : _closeContentDescRes));
        }
    }
}
