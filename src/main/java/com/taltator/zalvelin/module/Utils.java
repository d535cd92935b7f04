/*
 * Converts a dp length into whole pixels using the display density.
 */
package com.taltator.zalvelin.module;

import android.content.Context;

public class Utils {
    public static int convertDpToPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
