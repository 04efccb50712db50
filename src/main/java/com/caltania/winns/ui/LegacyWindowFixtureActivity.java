/*
 * Shows an empty full-screen activity styled with the user's legacy theme.
 */
package com.caltania.winns.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.caltania.core.AppUtils;

/**
 * Empty full-screen activity using the WinNS legacy theme.
 */
public final class LegacyWindowFixtureActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that it also applies to the window decor.
    setTheme(WinNsLegacyTheme.style(this));
    super.onCreate(savedInstanceState);
    AppUtils.hideSystemUI(this);
    setContentView(new FrameLayout(this));
  }
}
