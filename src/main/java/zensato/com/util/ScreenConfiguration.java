/*
 * Treats a screen as small when its size class is SMALL, or NORMAL at medium density or lower; a
 * NORMAL screen at high density, or any larger class, is not small.
 */
package zensato.com.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenConfiguration {

    public static boolean isSmallScreen(Context context){
        return ((context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) ||
                ((context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL &&
                        context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM);
    }
}
