/*
 * Static Android helpers shared by activities: applying the app theme, hiding the system bars,
 * asking for the soft keyboard, a public Downloads path and delayed runs on the main thread.
 */
package com.caltania.core;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public abstract class AppUtils {
    /**
     * Resolved once, when the class is first loaded.
     */
    public static final String DIRECTORY_DOWNLOADS =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    public static void setActivityTheme(Activity activity) {
        // This affects only views inflated after it, so it belongs before setContentView.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_DayNight_NoActionBar);
    }

    /** Hides the status and navigation bars; a swipe shows them for a moment. */
    public static void hideSystemUI(Activity activity) {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // If no input method service is available, the request is silently skipped.
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        // Each call makes a fresh main-looper handler and returns nothing, so the runnable runs on
        // the UI thread from any caller and cannot be cancelled.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
