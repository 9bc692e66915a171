/*
 * Writes debug messages to the Android log, always under the fixed tag gamesdk.
 */
package cn.elrero.gamesdk.base.utils;

import android.util.Log;

public class Logger {

    public static void d(String msg) {
        Log.d("gamesdk", msg);
    }
}
