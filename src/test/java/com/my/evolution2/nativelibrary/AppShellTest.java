/*
 * Robolectric tests for the app shell: Evo2LibraryApplication's static helpers, the
 * LoadingActivity launch through agreement, storage permission and obb check, and both
 * downloaders. Every test starts with external storage mounted. Under the mcc qualifiers the tests
 * expect an in-house download or no expansion files, and a local HTTP server at the custom_obb_url
 * address serves the obb in the in-house test.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.mrgservice.MRGServiceTest.await;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import com.google.android.vending.expansion.downloader.Helpers;

import custom.downloader.CustomDownloaderActivity;
import google.downloader.DownloaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import ru.pelraro.mrgservice.MRGService;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The cast holds only while the manifest names Evo2LibraryApplication as the application
     * class.
     */
    private final Evo2LibraryApplication app = (Evo2LibraryApplication) RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void appStartHandsItsContextOn() {
        // Starting the application alone must fill both static context holders with the
        // application itself.
        assertSame(app, Evo2LibraryApplication.context);
        assertSame(app, MRGService.getAppContext());
    }

    @Test
    public void staticHelpersAsTheGameCallsThem() throws Exception {
        // A bare Activity serves as the caller, and its shadow records the intents the helpers
        // start.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(Evo2LibraryApplication.isGooglePlayServicesAvailable());
        assertTrue(Evo2LibraryApplication.areNotificationsEnabled());
        assertTrue(Evo2LibraryApplication.hasApp(app.getPackageName()));
        // An uninstalled package makes tryOpenUrlViaApp return false, while the app's own package
        // succeeds and starts an activity whose data is the given URL.
        assertFalse(Evo2LibraryApplication.tryOpenUrlViaApp(activity, "com.example.absent", "https://example.com"));
        assertTrue(Evo2LibraryApplication.tryOpenUrlViaApp(activity, app.getPackageName(), "https://example.com"));
        assertEquals(Uri.parse("https://example.com"), shadowOf(activity).getNextStartedActivity().getData());
        Evo2LibraryApplication.openSettings(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // One posted notification gives the removal something to clear; a size of 0 afterwards
        // shows all were cancelled.
        notifications.notify(1, new Notification());
        Evo2LibraryApplication.removeAllDeliveredNotifications(activity);
        assertEquals(0, shadowOf(notifications).size());

        assertNull(Evo2LibraryApplication.getSafeInsets());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Reinstalls the package with a fixed signature, so the fingerprint helper has a known
        // certificate to read.
        info.signatures = new Signature[] {new Signature(Base64.decode("MIIBbTCCAROgAwIBAgIUfAbhmqP3nHqB00ccxNIYfjGDxQ8wCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBZTAeFw0yNjEyMTUwNjUxNDVaFw0yNjEyMTYwNjUxNDVaMAwxCjAIBgNVBAMMAWUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQHuUUQdXJNtU4EUh0wCZ1u/mO4om2+ExIu3B9FljuyMc0F4B0HhEd3mpGl2TVoXi2/qLiQpassAH5VD71has57o1MwUTAdBgNVHQ4EFgQUyvS/oDqnXPbGHDPw0kx26hwqIVcwHwYDVR0jBBgwFoAUyvS/oDqnXPbGHDPw0kx26hwqIVcwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEAiGBscz/GsqfHwvm+yauKpMA2q6fMayhrmpCChMtJ7ZkCIEmQpsSOj95VG016Gp43CcfgPIXFUBBxfLUbW9JlcKa2", 0))};
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals("6A:0F:BB:73:F2:7A:64:A6:37:5E:9C:9A:71:65:0A:84:9C:2B:9F:5F", Evo2LibraryApplication.getCertificateSHA1Fingerprint());
        // Each byte becomes two upper-case hex digits joined by colons: 0x0A gives 0A and 0xAB
        // gives AB, the same format as the fingerprint above.
        assertEquals("0A:AB", Evo2LibraryApplication.byte2HexFormatted(new byte[] {0x0A, (byte) 0xAB}));
    }

    /** Starts the launcher screen and accepts the agreement. */
    private ActivityController<LoadingActivity> startAndAccept() {
        // setup runs the activity through create, start and resume, and the agreement dialog is
        // shown by then.
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        // button1 is the positive, accepting button; idle runs what the click posted to the main
        // looper.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives the started component's class name, or the intent action when no component is set,
        // or null when nothing started; each call consumes one recorded intent.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void presentObbOpensTheGame() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        File obb = new File(LoadingActivity.getMainObbPath(app));
        // The obb directory may not exist yet in the test file system, so it is created first.
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        LoadingActivity activity = startAndAccept().get();
        assertEquals(Evo2Activity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionLeadsToSettingsThenToTheStoreDownload() {
        ActivityController<LoadingActivity> controller = startAndAccept();
        LoadingActivity activity = controller.get();
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        next(activity); // the system's permission request
        // Simulates the user's denial by calling the result method directly with the activity's
        // request code.
        activity.onRequestPermissionsResult(LoadingActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        // The settings prompt is a support-library dialog, unlike the platform dialog used for the
        // agreement.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(activity));

        shadowOf(app).grantPermissions(WRITE);
        // Back from settings with the grant in place, the resume starts the store downloader, and
        // a cancelled download still lets the game open.
        controller.pause().resume();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloaderActivity.class.getName(), download.getComponent().getClassName());
        shadowOf(activity).receiveResult(download, Activity.RESULT_CANCELED, null);
        assertEquals(Evo2Activity.class.getName(), next(activity));
    }

    @Test
    public void neverAskAgainShowsTheSettingsDialogWithoutAsking() {
        // An empty grant array is passed as the answer, and the rest of the test shows that the
        // next start then treats the permission as never-ask-again.
        startAndAccept().get().onRequestPermissionsResult(LoadingActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE, new String[] {WRITE}, new int[0]);
        // The dialog count before the second start, so that exactly one new dialog can be
        // asserted.
        int shown = ShadowDialog.getShownDialogs().size();
        // The agreement is remembered, so the next start goes straight to the permission check.
        LoadingActivity again = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    @Config(qualifiers = "mcc002")
    public void withoutExpansionFilesTheGameOpensAtOnce() {
        shadowOf(app).grantPermissions(WRITE);
        // Under the mcc002 resources the game opens right after the permission, even though no obb
        // file was created.
        assertEquals(Evo2Activity.class.getName(), next(startAndAccept().get()));
    }

    @Test
    public void missingStorageEndsTheLaunch() {
        // Overrides the mounted state from mountStorage; with no storage, nothing is started and
        // the loading screen just finishes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app).grantPermissions(WRITE);
        LoadingActivity activity = startAndAccept().get();
        assertNull(next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void inHouseBuildDownloadsTheObbFromItsServer() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // Under the mcc001 resources a missing obb starts CustomDownloaderActivity instead of the
        // store downloader.
        Intent download = shadowOf(startAndAccept().get()).getNextStartedActivity();
        assertEquals(CustomDownloaderActivity.class.getName(), download.getComponent().getClassName());
        File obb = new File(LoadingActivity.getMainObbPath(app));

        // No server yet: the download fails.
        Activity failed = Robolectric.buildActivity(CustomDownloaderActivity.class, download).setup().get();
        // The download runs on its own thread, so the test waits until the activity has finished
        // before reading its result.
        await(failed::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        // The failure path deletes any partial file, so the obb must not exist.
        assertFalse(obb.exists());

        Uri base = Uri.parse(Helpers.getStringResource(app, "custom_obb_url"));
        // Binds to the host and port of custom_obb_url and serves its path plus the obb file name,
        // the same URL the activity builds.
        HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath() + obb.getName(), exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("OBB".getBytes());
            exchange.close();
        });
        server.start();
        try {
            Activity done = Robolectric.buildActivity(CustomDownloaderActivity.class, download).setup().get();
            await(done::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
            assertEquals("OBB", new String(Files.readAllBytes(obb.toPath())));
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void storeDownloadIsRefusedByTheLicenceService() {
        // Here the licence check refuses, so the activity finishes during setup with
        // RESULT_CANCELED and writes no obb.
        Activity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(new File(LoadingActivity.getMainObbPath(app)).exists());
    }
}
