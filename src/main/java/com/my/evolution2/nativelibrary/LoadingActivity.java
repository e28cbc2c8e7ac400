/*
 * Launch activity that runs the startup gate before the game activity. It first shows a GDPR
 * agreement; after acceptance it checks storage write permission on API 23 and above. Then it
 * looks for the main expansion file at the obb path. If the file exists it starts Evo2Activity. If
 * not, it creates the obb directory and starts one of two downloader activities, then starts
 * Evo2Activity when that returns. A denied permission leads to a dialog that either sends the user
 * to the app settings or ends the process. After that trip to settings, onResume retries the
 * start.
 */
package com.my.evolution2.nativelibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.Helpers;

import custom.downloader.CustomDownloaderActivity;

import global.utility.PermissionUtils;

import google.downloader.DownloaderActivity;

import java.io.File;

import ru.pelraro.mrgservice.MRGSGDPR;

public class LoadingActivity extends Activity implements MRGSGDPR.MRGSGDPRDelegate
{
    private static final String TAG = "EVO2_LoadingActivity";

    //permissions
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 102;
    /**
     * Set only when the user goes to the settings screen from the permission dialog. onResume then
     * re-checks the permission and clears the flag once it is granted.
     */
    private boolean _permissionsGranted;

    //gdpr
    private MRGSGDPR gdpr;
    private static final String MRGS_APP_ID = "YOUR_MRGS_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // GDPR
        gdpr = MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        // The rest of startup waits on this delegate. Acceptance calls userHasAcceptedGDPR, and a
        // failure to show the agreement finishes this activity.
        gdpr.setDelegate(this);
        gdpr.showDefaultAgreementAtActivity(this, MRGS_APP_ID);

        Log.i(TAG, "Definitions: ");
        // Each line logs a boolean resource of that name read through Helpers. fetchObb reads
        // USE_APK_EXPANSION_FILES and the three build flags again.
        Log.i(TAG, "  EVO2_DEV: " + Helpers.getBoolResourceValue(this, "EVO2_DEV"));
        Log.i(TAG, "  EVO2_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_TEST"));
        Log.i(TAG, "  EVO2_RELEASE: " + Helpers.getBoolResourceValue(this, "EVO2_RELEASE"));
        Log.i(TAG, "  EVO2_CONFIG_DEV: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_DEV"));
        Log.i(TAG, "  EVO2_CONFIG_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_TEST"));
        Log.i(TAG, "  EVO2_CONFIG_RELEASE: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_RELEASE"));
        Log.i(TAG, "  EVO2_FAKE_BANK: " + Helpers.getBoolResourceValue(this, "EVO2_FAKE_BANK"));
        Log.i(TAG, "  ENABLE_QUALITY_SETTINGS_CHANGE: " + Helpers.getBoolResourceValue(this, "ENABLE_QUALITY_SETTINGS_CHANGE"));
        Log.i(TAG, "  ASSET_BUNDELS: " + Helpers.getBoolResourceValue(this, "ASSET_BUNDELS"));
        Log.i(TAG, "  DELAY_BANK_LOADING: " + Helpers.getBoolResourceValue(this, "DELAY_BANK_LOADING"));
        Log.i(TAG, "  EVO2_CONFIG_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_TEST"));
        Log.i(TAG, "  EVO2_CONFIG_EXPERIMENTAL: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_EXPERIMENTAL"));
        Log.i(TAG, "  USE_APK_EXPANSION_FILES: " + Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES"));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            // On API 28 and above, the window may lay out into the display cutout along the short
            // edges. The attributes object is changed in place.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES set");
        }
        else
        {
            Log.i(TAG, "Build.VERSION.SDK_INT (" + android.os.Build.VERSION.SDK_INT + ") < Build.VERSION_CODES.P (" + Build.VERSION_CODES.P + ")");
        }
    }

    @Override
    public void userHasAcceptedGDPR(boolean adsCompanyAccepted)
    {
        Log.d(TAG, "userHasAcceptedGDPR");
        launchMainActivityAfterPermissionsCheck();
    }

    @Override
    public void errorShowingAgreement() {
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This is the return from settings after the permission dialog. The start happens only if
        // write access is now granted; otherwise the flag stays set and the next resume checks
        // again.
        if (_permissionsGranted)
        {
            boolean write_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (write_permission)
            {
                _permissionsGranted = false;
                tryStartMainActivity();
            }
        }
    }

    private void launchMainActivityAfterPermissionsCheck()
    {
        Log.i(TAG, "check WRITE_EXTERNAL_STORAGE");
        // Runtime permission requests exist only from API 23, so older versions go straight to the
        // expansion-file check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean write_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "WRITE_EXTERNAL_STORAGE granted: " + write_permission);

            if (!write_permission)
            {
                boolean neverAskAgainSelected = PermissionUtils.neverAskAgainSelected(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.i(TAG, "WRITE_EXTERNAL_STORAGE neverAskAgainSelected: " + neverAskAgainSelected);

                // When PermissionUtils reports true, the explanation dialog is shown instead of
                // the system request. Otherwise the answer arrives in onRequestPermissionsResult
                // under WRITE_EXTERNAL_STORAGE_REQUEST_CODE.
                if (neverAskAgainSelected)
                {
                    displayPermissionDialog();
                } else
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                }
            } else
            {
                tryStartMainActivity();
            }
        } else
        {
            Log.i(TAG, "WRITE_EXTERNAL_STORAGE not necessary");
            tryStartMainActivity();
        }
    }

    private void launchEvo2Activity()
    {
        Intent intent = new Intent(this, com.my.evolution2.nativelibrary.Evo2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        // Finishing removes this activity, so Back from Evo2Activity does not return to the
        // loading screen.
        finish();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        Log.i(TAG, "onRequestPermissionsResult: " + requestCode);

        switch (requestCode)
        {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // An empty grantResults array, which the system delivers when the request is
                // interrupted, is handled like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i(TAG, "WRITE_EXTERNAL_STORAGE_REQUEST_CODE granted");
                    tryStartMainActivity();
                } else
                {
                    Log.i(TAG, "WRITE_EXTERNAL_STORAGE_REQUEST_CODE does not granted");
                    PermissionUtils.setShouldShowStatus(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    displayPermissionDialog();
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void displayPermissionDialog()
    {
        Log.i(TAG, "displayPermissionDialog");

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(Helpers.getStringResource(this, "permissions_message"));
        // The dialog cannot be cancelled, so the user must choose a button: open settings or exit.
        dlgAlert.setCancelable(false);
        dlgAlert.setPositiveButton(Helpers.getStringResource(this, "permissions_btn_ok"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Marks the trip to settings so that onResume re-checks the permission when the
                // user comes back.
                _permissionsGranted = true;

                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        dlgAlert.setNegativeButton(Helpers.getStringResource(this, "permissions_btn_exit"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Exit first moves the task to the back, then kills this process, with System.exit
                // as a further stop.
                moveTaskToBack(true);
                Process.killProcess(Process.myPid());
                System.exit(1);
            }
        });
        dlgAlert.show();
    }

    private void fetchObb()
    {
        // There are three outcomes. Without expansion files, Evo2Activity starts directly. With
        // expansion files and any of EVO2_DEV, EVO2_TEST or EVO2_RELEASE set,
        // CustomDownloaderActivity runs. Otherwise DownloaderActivity runs and receives this class
        // name as the mainActivity extra. Both downloaders use request code 1, which
        // onActivityResult expects.
        boolean useApkExpansionFiles = Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES");
        boolean inHouseBuild = Helpers.getBoolResourceValue(this, "EVO2_DEV") || Helpers.getBoolResourceValue(this, "EVO2_TEST") || Helpers.getBoolResourceValue(this, "EVO2_RELEASE");

        Log.i(TAG, "apkSplit: " + useApkExpansionFiles);
        Log.i(TAG, "inHouseBuild: " + inHouseBuild);

        if (!useApkExpansionFiles)
        {
            launchEvo2Activity();
        }
        else if (useApkExpansionFiles && inHouseBuild)
        {
            Intent intent = new Intent(LoadingActivity.this, CustomDownloaderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 1);
        }
        else
        {
            Intent intent = new Intent(LoadingActivity.this, DownloaderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("mainActivity", getClass().getName());
            startActivityForResult(intent, 1);
        }
    }

    private boolean doesFileExist(String filepath)
    {
        File f = new File(filepath);

        return f.exists();
    }

    private void createDirectory(String dir)
    {
        File file = new File(dir);
        // mkdir creates only the last path segment, so the Android/obb parent must already exist.
        // An existing directory is left unchanged.
        file.mkdir();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);

        // Only request code 1 is handled. resultCode is only logged, so Evo2Activity starts
        // whatever the downloader returned.
        if (requestCode == 1)
        {
            launchEvo2Activity();
        }
        else
        {
            Log.e(TAG, "wrong DownloaderActivity request code");
            finish();
        }
    }

    /**
     * Called after the permission is granted, on resume after settings, or directly below API 23.
     * Starts Evo2Activity when the main expansion file is already on disk; otherwise it creates
     * the obb directory and hands off to fetchObb.
     */
    private void tryStartMainActivity()
    {
        // let's consider the external storage directory as unstable as it may get unmounted
        String expPath = getExpansionFilePath(this);
        if (expPath == null)
        {
            Log.e(TAG, "onActivityResult: external storage is not available.");
            // can't do nothing else
            finish();
            return;
        }

        Log.i(TAG, "expPath: " + expPath);

        String mainPath = getMainObbPath(this);

        // Storage can be unmounted between the two calls, and getMainObbPath then returns null, so
        // the path is checked again.
        if (TextUtils.isEmpty(mainPath))
        {
            Log.e(TAG, "onActivityResult: external storage is not available.");
            // can't do nothing else
            finish();
            return;
        }

        Log.i(TAG, "mainPath: " + mainPath);

        if (!doesFileExist(mainPath))
        {
            Log.w(TAG, "onActivityResult: external obb is not downloaded yet.");
            createDirectory(expPath);
            fetchObb();
        }
        else
        {
            Log.i(TAG, "starting evo2 main activity.");

            launchEvo2Activity();
        }
    }

    public static String getMainObbPath(Context context)
    {
        String expPath = getExpansionFilePath(context);
        if (expPath == null)
        {
            return null;
        }

        String packageName = context.getPackageName();
        int version = getPackageVersionCode(context);

        // For external path "/storage/emulated/0", package "a.b" and versionCode 42, this gives
        // "/storage/emulated/0/Android/obb/a.b/main.42.a.b.obb".
        return String.format("%s/main.%s.%s.obb", expPath, version, packageName);
    }

    public static String getExpansionFilePath(Context context)
    {
        String storageLocation = null;
        // Any state other than MEDIA_MOUNTED returns null, including a read-only mount.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File externalFileLocation = Environment.getExternalStorageDirectory();
            String externalStoragePath = externalFileLocation.getPath();
            String packageName = context.getPackageName();
            storageLocation = String.format("%s/Android/obb/%s", externalStoragePath, packageName);
        }
        return storageLocation;
    }

    public static int getPackageVersionCode(Context context)
    {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo.versionCode;
    }

    public static String getPackageVersionName(Context context)
    {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo.versionName;
    }

    /**
     * A failed lookup of this app's own package is swallowed and returns null.
     */
    private static PackageInfo getPackageInfo(Context context)
    {
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // don't care
        }
        return packageInfo;
    }

}
