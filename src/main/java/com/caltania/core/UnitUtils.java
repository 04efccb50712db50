/*
 * Converts dp to pixels with the system display density.
 */
package com.caltania.core;

import android.content.res.Resources;

public abstract class UnitUtils {
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
