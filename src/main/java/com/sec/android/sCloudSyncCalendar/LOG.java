package com.sec.android.sCloudSyncCalendar;

import android.util.Log;

/**
 * Log wrapper; only f() writes while logging is disabled.
 */
public class LOG {

    /**
     * Defaults to false, so i, d, v, w and e write nothing unless this is changed; f is the only
     * method that ignores it.
     */
    private static boolean bLogEnabled = false;

    /*
     * Output information to Log(INFO)
     */
    public static void i(String Tag, String msg) {
        if (bLogEnabled) {
            Log.i(Tag, msg);
        }
    }

    /*
     * Output information to Log(DEBUG)
     */
    public static void d(String Tag, String msg) {
        if (bLogEnabled) {
            Log.d(Tag, msg);
        }
    }

    /*
     * Output information to Log(VERBOSE)
     */
    public static void v(String Tag, String msg) {
        if (bLogEnabled) {
            Log.v(Tag, msg);
        }
    }

    /*
     * Output information to Log(WARN)
     */
    public static void w(String Tag, String msg) {
        if (bLogEnabled) {
            Log.w(Tag, msg);
        }
    }

    /*
     * Output information to Log(ERROR)
     */
    public static void e(String Tag, String msg) {
        if (bLogEnabled) {
            Log.e(Tag, msg);
        }
    }

    /*
     * Output information to Log(INFO) regardless of the enabled flag
     */
    public static void f(String Tag, String msg) {
        // Writes at INFO with no flag check, so these messages always reach the log.
        Log.i(Tag, msg);
    }

}
