/*
 * Keeps a vertical layout from growing past the screen height less a 24dp margin, while still
 * letting it wrap shorter content.
 */
package com.caltania.winns.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** LinearLayout whose height is capped to the screen height minus a margin. */
public final class LegacyWindowLayout extends LinearLayout {
  public LegacyWindowLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    // An UNSPECIFIED parent gives no size, so the screen height is used as the bound.
    int boundedHeight = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED
        ? screenHeight
        : View.MeasureSpec.getSize(heightMeasureSpec);
    int margin = Math.round(24F * getResources().getDisplayMetrics().density);
    // For example, with a 2000px screen at density 2, the margin is 48px, and an EXACTLY 2400 spec
    // is cut to AT_MOST 1952; the result is never below 1.
    int capped = Math.max(1, Math.min(screenHeight - margin, boundedHeight));
    super.onMeasure(
        widthMeasureSpec,
        View.MeasureSpec.makeMeasureSpec(capped, View.MeasureSpec.AT_MOST));
  }
}
