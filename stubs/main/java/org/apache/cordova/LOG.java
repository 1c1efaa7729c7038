/*
 * Stand-in for the Cordova framework (host program): its logger, writing to android.util.Log.
 */
package org.apache.cordova;

import android.util.Log;

public class LOG {

    public static void i(String tag, String s) {
        Log.i(tag, s);
    }

    public static void w(String tag, String s) {
        Log.w(tag, s);
    }

    public static void e(String tag, String s) {
        Log.e(tag, s);
    }
}
