/*
 * Checks the app's licence on creation. On allow, it passes the expansion URL from the licence
 * service to CustomDownloaderActivity.fetch, which downloads the file, sets this activity's result
 * and finishes it. On refusal, it logs the reason code and finishes at once.
 */
package google.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;

import custom.downloader.CustomDownloaderActivity;

/**
 * Store builds: Google Play hands out the main obb only to a licensed app. Allowed, the file that
 * Play names is downloaded; refused, the activity finishes with RESULT_CANCELED.
 */
public class DownloaderActivity extends Activity implements LicenseChecker.Callback
{
    private static final String TAG = "EVO2_Downloader";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        new LicenseChecker(this).checkAccess(this);
    }

    @Override
    public void allow(String expansionUrl)
    {
        // fetch finishes this activity itself once the download ends.
        CustomDownloaderActivity.fetch(this, expansionUrl);
    }

    @Override
    public void dontAllow(int reason)
    {
        Log.e(TAG, "licence refused: " + reason);
        setResult(RESULT_CANCELED);
        finish();
    }
}
