/*
 * Converts dp to whole pixels using the display metrics, rounding to nearest: 10dp at density 2.75
 * is 27.5, giving 28.
 */
package org.ox.ui.statusbar;

import android.content.Context;
import android.util.TypedValue;

/**
 * dp 与 px 换算
 */
public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics()));
    }
}
