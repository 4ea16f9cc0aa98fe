package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in SharedPreferences, so they survive a restart.
 */
public class ConfUtils {
    private static final String PREFS_NAME          = "conf";
    private static final String KEY_VIDEO_SHOW_MODE = "videoShowMode";
    private static final int    DEFAULT_SHOW_MODE   = 4;

    private final SharedPreferences mPrefs;

    public ConfUtils(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 8 = full screen, 4 = best fit (the default).
     */
    public int getVideoShowMode() {
        return mPrefs.getInt(KEY_VIDEO_SHOW_MODE, DEFAULT_SHOW_MODE);
    }

    public void setVideoShowMode(int mode) {
        mPrefs.edit().putInt(KEY_VIDEO_SHOW_MODE, mode).apply();
    }
}
