/*
 * Adjusts an activity's status bar: one method makes it transparent with the content drawn beneath
 * it, and the other switches its icons between dark and light.
 */
package com.talbeto.common.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {
    public static void transparencyBar(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // These layout flags let the content extend under the status bar while the insets stay
        // stable; setStatusBarColor takes effect only because the window draws the system bar
        // backgrounds.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /** isDark: dark icons on a light status bar. */
    public static void setLightStatusBar(Activity activity, boolean isDark) {
        View decor = activity.getWindow().getDecorView();
        // Starts from the current flags, so only the light-status-bar bit changes and every other
        // visibility flag is kept.
        int flags = decor.getSystemUiVisibility();
        if (isDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
