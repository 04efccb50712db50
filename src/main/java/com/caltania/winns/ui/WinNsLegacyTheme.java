/*
 * Chooses the legacy theme style: an explicit HIGH_CONTRAST, DARK or LIGHT appearance preference
 * wins, and any other value follows the system night mode. style reads the "appearance"
 * preference, with SYSTEM as the default, and the current uiMode. The wrap methods apply a style
 * through a private ContextThemeWrapper subclass; the one-argument form uses that class to avoid
 * wrapping twice.
 */
package com.caltania.winns.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import com.aijiku.winns.R;

/**
 * Resolves the WinNS legacy dialog theme from the stored appearance
 * preference, falling back to the system night mode.
 */
public final class WinNsLegacyTheme {
  private WinNsLegacyTheme() {}

  public static int styleFor(String appearance, boolean systemDark) {
    if ("HIGH_CONTRAST".equals(appearance)) {
      return R.style.WinNsLegacyHighContrast;
    }
    if ("DARK".equals(appearance)) {
      return R.style.WinNsLegacyDark;
    }
    if ("LIGHT".equals(appearance)) {
      return R.style.WinNsLegacyLight;
    }
    // SYSTEM, null and unrecognised values all land here.
    return systemDark ? R.style.WinNsLegacyDark : R.style.WinNsLegacyLight;
  }

  public static int style(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(
        "winns-product-preferences",
        Context.MODE_PRIVATE);
    String appearance = preferences.getString(
        "appearance",
        "SYSTEM");
    // UI_MODE_NIGHT_UNDEFINED and NIGHT_NO both count as light.
    boolean systemDark = (context.getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    return styleFor(appearance, systemDark);
  }

  /**
   * Wraps the context in the legacy theme unless it is already wrapped.
   */
  public static Context wrap(Context context) {
    // Only this class's own ThemedContext is recognised; a ContextThemeWrapper from elsewhere is
    // wrapped again.
    return context instanceof ThemedContext ? context : new ThemedContext(context, style(context));
  }

  /**
   * This form always wraps, even a context that is already themed.
   */
  public static Context wrap(Context context, int windowStyle) {
    return new ThemedContext(context, windowStyle);
  }

  private static final class ThemedContext extends ContextThemeWrapper {
    ThemedContext(Context base, int style) {
      super(base, style);
    }
  }
}
