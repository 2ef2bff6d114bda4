/*
 * Converts pixel sizes to density-independent units.
 */
package com.elvator.common;

import android.content.Context;

public class ScreenTools {
    /**
     * 像素值换算为dp值。
     */
    public static int pixToDp(Context context, int pix) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest value: 300 px at density 2.0 gives
        // 150 dp, and 301 px gives 151.
        return (int) (pix / density + 0.5f);
    }
}
