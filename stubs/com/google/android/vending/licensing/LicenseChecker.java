// Stand-in for Google Play's licence service (not to be had here). It always refuses, so the
// expansion file that Play would name is never handed out.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public interface Callback {
        /** The licence is allowed; expansionUrl is where Play serves the main expansion file. */
        void allow(String expansionUrl);

        void dontAllow(int reason);
    }

    public static final int NOT_LICENSED = 0x231;

    public LicenseChecker(Context context) {
    }

    public void checkAccess(Callback callback) {
        // Answers before checkAccess returns; Play's LicenseChecker asks the Play service and
        // answers later.
        callback.dontAllow(NOT_LICENSED);
    }
}
