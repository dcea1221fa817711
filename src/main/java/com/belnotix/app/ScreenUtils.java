package com.belnotix.app;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts the layouts need.
 */
public class ScreenUtils {

    /** True when the configuration's screen-layout size is LARGE or more. */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
