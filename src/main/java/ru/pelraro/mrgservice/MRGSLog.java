/*
 * Writes every service log line under one tag through android.util.Log; function logs the calling
 * method's class and name.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public class MRGSLog {
    private static final String TAG = "MRGService";

    /**
     * Пишет имя вызвавшего метода
     */
    public static void function() {
        // Index 0 is function itself, so index 1 is its caller.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
