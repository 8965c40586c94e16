// Stand-in for the SlidingMenu library (a side menu that slides over or beside an activity's
// content). This one is a FrameLayout holding the menu view; attached to an activity it sits on
// top of the window decor, visible while the menu is shown and gone while the content is shown.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

public class SlidingMenu extends FrameLayout {
    private View _menu;
    private boolean _menuShowing;
    private ActionBarSlideIcon _slideIcon;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    /** slideStyle 0 puts the menu over the activity's window, 1 over its content area. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup host = (ViewGroup) (slideStyle == 0 ? activity.getWindow().getDecorView()
                : activity.findViewById(android.R.id.content));
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        _menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        addView(_menu);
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

    /** animate is accepted for the library's signature; the stand-in switches at once. */
    public void showMenu(boolean animate) {
        _menuShowing = true;
        update();
    }

    public void toggle(boolean animate) {
        _menuShowing = !_menuShowing;
        update();
    }

    private void update() {
        setVisibility(_menuShowing ? View.VISIBLE : View.GONE);
        if (_slideIcon != null) {
            _slideIcon.setSlideOffset(_menuShowing ? 1f : 0f);
        }
    }
}
