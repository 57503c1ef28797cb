/*
 * Reads the display metrics and the default shared preferences; neither method caches anything.
 */
package best.song.ofultraman;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * The screen facts that ColumnGridLayoutManager fits its columns to.
 */
final class ScreenUtils {

    private ScreenUtils() {}

    /**
     * The screen's width in portrait, in pixels: its shorter side.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 by 1920 screen gives 1080 in either orientation, since the smaller side is taken.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The default preferences' "column_fitting_enabled", true when unset.
     */
    static boolean isColumnFittingEnabled(Context context) {
        // An unset key counts as enabled, so column fitting is on until it is turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("column_fitting_enabled", true);
    }
}
