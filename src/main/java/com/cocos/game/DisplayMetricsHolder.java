/*
 * Keeps the display metrics that AppActivity captures in onCreate in one static field, null until
 * then.
 */
package com.cocos.game;

import android.util.DisplayMetrics;

public class DisplayMetricsHolder {
    private static DisplayMetrics screenDisplayMetrics = null;

    public static DisplayMetrics getScreenDisplayMetrics() {
        return screenDisplayMetrics;
    }

    public static void setScreenDisplayMetrics(DisplayMetrics displayMetrics) {
        screenDisplayMetrics = displayMetrics;
    }
}
