// Stand-in for the Play APK expansion downloader library's Helpers (not served by a registry):
// reads the app's own bool and string resources by name.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    public static boolean getBoolResourceValue(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }

    public static String getStringResource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }
}
