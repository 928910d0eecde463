/*
 * Static helpers that change an activity's window: hiding the status bar, setting the fullscreen
 * window flag, and keeping the screen on.
 */
package com.belvato.nailthepitch.Utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class UITools {
    public static void hideStatusBar(Activity context) {
        View decorView = context.getWindow().getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Sets FULLSCREEN as the whole visibility value, so any other system UI flags set earlier
        // are cleared.
        decorView.setSystemUiVisibility(uiOptions);
    }

    public static void enterFullScreenMode(Activity context) {
        context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void keepScreenOn(Activity context) {
        Window window = context.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
