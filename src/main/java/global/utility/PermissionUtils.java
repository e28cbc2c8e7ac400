/*
 * Keeps one private preference flag per permission name, set once the user denies it and never
 * cleared here. neverAskAgainSelected combines that flag with the system's rationale answer, so
 * callers must record every denial for the check to work.
 */
package global.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;

/**
 * Remembers denied permissions, so that "never ask again" can be told from a first request: in
 * both cases the system offers no rationale.
 */
public class PermissionUtils
{
    private static SharedPreferences preferences(Activity activity)
    {
        // All flags live in one preferences file, keyed by the permission string itself.
        return activity.getSharedPreferences("PermissionUtils", Context.MODE_PRIVATE);
    }

    /** Records that the user denied the permission. */
    public static void setShouldShowStatus(Activity activity, String permission)
    {
        // apply saves in the background; repeated denials just rewrite the same true value.
        preferences(activity).edit().putBoolean(permission, true).apply();
    }

    /** True when the permission was denied before and the system no longer offers a rationale. */
    public static boolean neverAskAgainSelected(Activity activity, String permission)
    {
        return preferences(activity).getBoolean(permission, false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
