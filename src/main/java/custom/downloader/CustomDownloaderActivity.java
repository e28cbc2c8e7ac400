/*
 * Fetches the main expansion obb over HTTP into the path LoadingActivity.getMainObbPath returns,
 * on a background thread, and reports the outcome as the activity result before finishing.
 * onCreate forms the address from the custom_obb_url resource, while DownloaderActivity calls
 * fetch with the address its licence check supplies. download streams the reply into the file and
 * deletes that file again when an IOException interrupts it.
 */
package custom.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;
import com.my.evolution2.nativelibrary.LoadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * In-house builds: downloads the main obb from the server named by the string resource
 * custom_obb_url, then finishes with RESULT_OK, or RESULT_CANCELED when the download fails.
 */
public class CustomDownloaderActivity extends Activity
{
    private static final String TAG = "EVO2_CustomDownloader";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The server serves the file under its name on the device; without external storage there
        // is no such name, and fetch fails.
        String mainPath = LoadingActivity.getMainObbPath(this);
        // The file name is appended to the resource text with no separator added, so the resource
        // must already end where the name begins.
        fetch(this, Helpers.getStringResource(this, "custom_obb_url") + (mainPath != null ? new File(mainPath).getName() : ""));
    }

    /**
     * Downloads url to the main obb path off the UI thread, then sets the activity's result and
     * finishes it. Without external storage the download fails.
     */
    public static void fetch(final Activity activity, final String url)
    {
        final String mainPath = LoadingActivity.getMainObbPath(activity);
        new Thread(() -> {
            // With no obb path, no connection is opened and the result is RESULT_CANCELED.
            final boolean ok = mainPath != null && download(url, new File(mainPath));
            // The result is set and the activity finished back on the UI thread, not on the
            // worker.
            activity.runOnUiThread(() -> {
                activity.setResult(ok ? RESULT_OK : RESULT_CANCELED);
                activity.finish();
            });
        }).start();
    }

    private static boolean download(String url, File file)
    {
        Log.i(TAG, "download " + url + " to " + file);
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 is a failure, and the target file is not opened, so an
            // earlier file at that path stays as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Log.e(TAG, "download failed: HTTP " + connection.getResponseCode());
                return false;
            }
            // A fresh device may lack Android/obb itself.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) > 0; )
                    out.write(buffer, 0, read);
            }
            return true;
        }
        catch (IOException e)
        {
            Log.e(TAG, "download failed: " + e);
            // Removes a partly written file, so a failed copy leaves no truncated obb behind that
            // a later check could take for a complete one.
            file.delete();
            return false;
        }
    }
}
