// Stand-in for the MCSocial sign-in SDK (a sign-in service, not rebuilt here): init keeps the context.
package com.my.mcsocial;

import android.content.Context;

public class MCSocial {
    private static Context context;

    public static void init(Context context) {
        MCSocial.context = context;
    }
}
