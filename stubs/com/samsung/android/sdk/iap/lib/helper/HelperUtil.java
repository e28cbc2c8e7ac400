// Stand-in for Samsung's in-app purchase SDK (a billing service, not rebuilt here).
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class HelperUtil {
    static final String STORE_PACKAGE = "com.sec.android.app.samsungapps";

    /** 0 when the store app is installed, else 1. */
    public static int checkAppsPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
