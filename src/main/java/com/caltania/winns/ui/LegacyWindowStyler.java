/*
 * Helpers that adapt legacy dialogs for touch. prepare walks a view tree recursively, raising
 * small text to 13sp, turning fixed text heights into minimum heights and giving buttons, edit
 * fields and clickable text at least 48dp of height. fitContent picks a dialog width in dp from
 * the natural width of the first child of the FrameLayout, then fit sizes the window to that
 * width, capped by the screen, with wrapped height.
 */
package com.caltania.winns.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aijiku.winns.R;

/**
 * Sizing and touch-target helpers for legacy-style dialogs.
 */
public final class LegacyWindowStyler {
  private LegacyWindowStyler() {}

  /**
   * Rounds to the nearest pixel; for example, 24dp at density 2.75 gives 66px.
   */
  private static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Applies a minimum text size and touch-target height to the view tree,
   * turning fixed text heights into minimum heights.
   */
  public static void prepare(View root) {
    Context context = root.getContext();
    if (root instanceof TextView) {
      TextView text = (TextView) root;
      // Converts pixels to sp with scaledDensity, so the check respects the user's font scale; for
      // example, 33px at scaledDensity 3 is 11sp and is raised to 13sp.
      float sizeSp = text.getTextSize()
          / context.getResources().getDisplayMetrics().scaledDensity;
      if (sizeSp < 13F) text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F);
      ViewGroup.LayoutParams params = text.getLayoutParams();
      // Only positive heights are changed, leaving MATCH_PARENT and WRAP_CONTENT alone; the old
      // fixed height is kept as a minimum so larger text is not clipped.
      if (params != null && params.height > 0) {
        text.setMinimumHeight(params.height);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        text.setLayoutParams(params);
      }
      if (text instanceof Button || text instanceof EditText || text.isClickable()) {
        // max keeps any larger minimum set just above from a fixed height.
        text.setMinimumHeight(Math.max(text.getMinimumHeight(), dp(context, 48F)));
        if (text instanceof Button) {
          // Let button labels wrap over up to three lines.
          text.setSingleLine(false);
          text.setMaxLines(3);
        }
      }
    }
    // Recursion reaches every descendant; a view that is not a ViewGroup ends the walk on that
    // branch.
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int index = 0; index < group.getChildCount(); index++) {
        prepare(group.getChildAt(index));
      }
    }
  }

  public static void fit(Dialog dialog, int preferredDpWidth) {
    Window window = dialog.getWindow();
    if (window == null) return;
    Context context = dialog.getContext();
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    int preferred = dp(context, preferredDpWidth);
    int margin = dp(context, 24F);
    // For example, preferred 420dp at density 2 is 840px; on a 720px screen the margin is 48px, so
    // the width becomes 672px.
    int width = Math.max(1, Math.min(preferred, screenWidth - margin));
    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    // ADJUST_RESIZE lets the soft keyboard shrink the dialog instead of covering its fields.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    window.setDimAmount(0.55F);
  }

  public static void fitContent(Dialog dialog, View content) {
    // 420dp is used when the frame is missing, hidden or has no children.
    int width = 420;
    ViewGroup frame = content.findViewById(R.id.FrameLayout);
    if (frame != null && frame.getVisibility() == View.VISIBLE && frame.getChildCount() > 0) {
      View control = frame.getChildAt(0);
      int cap = dp(control.getContext(), 600F);
      // The width is capped at 600dp and the height is left unspecified, to get the control's
      // natural width.
      control.measure(
          View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      int controlDp = Math.round(control.getMeasuredWidth()
          / control.getResources().getDisplayMetrics().density);
      // Adds 40dp and clamps to 340–640dp; for example, a 500dp control gives 540, and a 250dp
      // control gives 340.
      width = Math.max(340, Math.min(640, controlDp + 40));
    }
    fit(dialog, width);
  }
}
