/*
 * Stateless static helpers for windows and views. They turn an activity into a dimmed dialog-sized
 * window, show or hide the soft keyboard, enable or disable a whole view tree, and pin a view's
 * drawn opacity. Each call acts only on the activity or view passed in, apart from the dialog
 * helper, which also reads the display size from MainActivity.instance().
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;

public class ActivityHelper {
    /**
     * Must be called before the activity's super.onCreate and setContentView, since
     * requestWindowFeature is refused once content is set. The width is half the main activity's
     * display width, for example 1280 px gives 640, while the height comes from a dimension
     * resource. Content behind the window is dimmed at 0.5.
     */
    @SuppressLint("NewApi")
    public static void showActivityAsDialog(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        activity.getWindow().setAttributes(params);
        int aboutActivityWindowHeight = (int) activity.getResources().getDimension(R.dimen.settings_popup_height);
        Display display = MainActivity.instance().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x / 2;
        activity.getWindow().setLayout(width, aboutActivityWindowHeight);
        // A touch outside the window finishes the activity without running any back-press
        // handling.
        activity.setFinishOnTouchOutside(true);
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window.
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Recurses depth-first so nested groups change too. The group passed in is itself not enabled
     * or disabled, only its descendants.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    public static void setAlphaForView(View v, float alpha) {
        // A zero-length animation from alpha to the same alpha, with fillAfter set, keeps the view
        // drawn at that opacity. The view's own alpha property is left unchanged.
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }
}
