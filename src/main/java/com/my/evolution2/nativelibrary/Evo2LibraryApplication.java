/*
 * Stores the application context in a static field when the app starts and passes it to two
 * service libraries. Static helpers then use it to check Play Services and Play Games,
 * notification permission and installed apps, to open URLs and the app's settings screen, and to
 * clear notifications. Other helpers read cutout insets from Evo2Activity's root view and build a
 * SHA-1 fingerprint of the signing certificate. Helpers that read the static context depend on
 * onCreate having run, because the field is null until then.
 */
package com.my.evolution2.nativelibrary;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.my.mcsocial.MCSocial;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import ru.pelraro.mrgservice.MRGService;

public class Evo2LibraryApplication extends MultiDexApplication {

    /**
     * Set in onCreate. The static helpers read it, so it is null until the application object has
     * been created.
     */
    public static Context context;
    private static final String TAG = "EVO2_Evo2LibApp";

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();

        MRGService.setAppContext(context);
        MCSocial.init(context);
    }

    /**
     * Returns true only when Play Services reports SUCCESS and the Play Games package is installed
     * with a versionCode of at least 55000000. Any other Play Services result skips the package
     * lookup and returns false.
     */
    public static boolean isGooglePlayServicesAvailable()
    {
        boolean play_games_installed = false;
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        if(ConnectionResult.SUCCESS == errorCode)
        {
            try
            {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.play.games", 0);
                play_games_installed = packageInfo.versionCode >= 55000000;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // If the Play Games package is missing, the error is printed and the result stays
                // false.
                e.printStackTrace();
            }
        }
        return play_games_installed;
    }

    public static boolean areNotificationsEnabled()
    {
        boolean enabled = false;
        // Any exception from the compat lookup is printed and reported as disabled.
        try
        {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            enabled = notificationManager.areNotificationsEnabled();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return enabled;
    }

    /**
     * A package counts as present only if it has a launcher intent, so an installed package with
     * no launcher activity is treated as absent.
     */
    public static boolean hasApp(String bundleID)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(bundleID);
        return intent != null;
    }

    /**
     * Sends the view intent only when hasApp finds the package. The intent carries just the URL
     * and no package name, so the system picks the handler. Returns true once startActivity
     * returns without throwing.
     */
    public static boolean tryOpenUrlViaApp(Activity activity, String bundleID, String url)
    {
        boolean success = false;
        if(hasApp(bundleID))
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));

            try
            {
                activity.startActivity(browserIntent);
                success = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
        }

        return success;
    }

    public static void removeAllDeliveredNotifications(Activity activity)
    {
        NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null)
        {
            Log.i(TAG, "Cant find notification manager");
        }
        else
        {
            Log.i(TAG, "All notifications removed");
            // If the service lookup returns null, that case is only logged. Otherwise cancelAll
            // removes every notification this app has posted.
            notificationManager.cancelAll();
        }
    }
    public static void openSettings(Activity activity)
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setFlags replaces any existing flags. NEW_TASK opens the details screen in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Returns the cutout's {left, right} safe insets, or null. Below API 28 it is always null, and
     * API 27 has its own case for this. On 28 and above it is null when rootView is missing or
     * detached, has no insets yet, or the screen has no cutout.
     */
    public static int[] getSafeInsets()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1)
        {
            switch (android.os.Build.VERSION.SDK_INT)
            {
                case Build.VERSION_CODES.O_MR1:
                    return null;
                default:
                    if(Evo2Activity.rootView != null && Evo2Activity.rootView.isAttachedToWindow())
                    {
                        WindowInsets windowInsets = Evo2Activity.rootView.getRootWindowInsets();
                        if(windowInsets != null)
                        {
                            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                            if(displayCutout != null)
                            {
                                return new int[] { displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetRight() };
                            }
                        }
                    }
            }
        }

        return null;
    }

    /**
     * Hashes the DER encoding of the first signing certificate with SHA-1 and formats it through
     * byte2HexFormatted. It returns null if the package lookup, factory creation, certificate
     * parsing, encoding or digest fails. Only signatures[0] is read.
     */
    public static String getCertificateSHA1Fingerprint() {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }
        X509Certificate c = null;
        try {
            InputStream input = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }

        String hexString = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getEncoded());

            hexString = Evo2LibraryApplication.byte2HexFormatted(publicKey);

        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }

        return hexString;
    }

    /**
     * Produces uppercase hex pairs joined by colons, e.g. {0x0A, (byte)0xFF} gives "0A:FF". An
     * empty array gives "".
     */
    public static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);

        for (int i = 0; i < arr.length; i++) {
            // Bytes are sign-extended, so -1 becomes "ffffffff" and the substring keeps the last
            // two digits, "ff". A single digit such as "a" is padded to "0a".
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }

}
