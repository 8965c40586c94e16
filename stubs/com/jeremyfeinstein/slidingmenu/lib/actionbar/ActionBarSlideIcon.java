// Stand-in for the SlidingMenu library's action-bar icon: the home button's drawable and its
// content description, which says "open" while the menu is hidden and "close" while it is shown.
package com.jeremyfeinstein.slidingmenu.lib.actionbar;

import android.app.Activity;
import android.view.View;

public class ActionBarSlideIcon {
    private final Activity _activity;
    private final int _drawableRes;
    private final int _openContentDescRes;
    private final int _closeContentDescRes;
    private float _offset;

    public ActionBarSlideIcon(Activity activity, int drawableRes, int openContentDescRes, int closeContentDescRes) {
        _activity = activity;
        _drawableRes = drawableRes;
        _openContentDescRes = openContentDescRes;
        _closeContentDescRes = closeContentDescRes;
    }

    public int getDrawableRes() {
        return _drawableRes;
    }

    public float getSlideOffset() {
        return _offset;
    }

    /** 0 = menu hidden, 1 = menu shown. */
    public void setSlideOffset(float offset) {
        _offset = offset;
        View home = _activity.findViewById(android.R.id.home);
        if (home != null) {
            home.setContentDescription(_activity.getString(offset < 0.5f ? _openContentDescRes : _closeContentDescRes));
        }
    }
}
