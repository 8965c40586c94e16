// Stand-in for the SlidingMenu library (a side menu that slides over or beside an activity's
// content). This one is a FrameLayout holding the menu view; attached to an activity it sits on
// top of the window decor, visible while the menu is shown and gone while the content is shown.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

public class SlidingMenu extends FrameLayout {
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    private View _menu;
    private boolean _menuShowing;
    private boolean _attached;
    private ActionBarSlideIcon _slideIcon;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    /** Puts the menu over the activity's window (SLIDING_WINDOW) or its content area (SLIDING_CONTENT). Only once. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_WINDOW && slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("slideStyle must be SLIDING_WINDOW or SLIDING_CONTENT");
        }
        if (_attached || getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        ViewGroup host = (ViewGroup) (slideStyle == SLIDING_WINDOW ? activity.getWindow().getDecorView()
                : activity.findViewById(android.R.id.content));
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _attached = true;
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, this, false));
    }

    public void setMenu(View menu) {
        if (_menu != null) {
            removeView(_menu);
        }
        _menu = menu;
        addView(menu);
    }

    public View getMenu() {
        return _menu;
    }

    public void setActionBarSlideIcon(ActionBarSlideIcon icon) {
        _slideIcon = icon;
        update();
    }

    public boolean isMenuShowing() {
        return _menuShowing;
    }

    public void showMenu() {
        showMenu(true);
    }

    /** animate is accepted for the library's signature; the stand-in switches at once. */
    public void showMenu(boolean animate) {
        _menuShowing = true;
        update();
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        _menuShowing = false;
        update();
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (_menuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    private void update() {
        setVisibility(_menuShowing ? View.VISIBLE : View.GONE);
        if (_slideIcon != null) {
            _slideIcon.setSlideOffset(_menuShowing ? 1f : 0f);
        }
    }
}
