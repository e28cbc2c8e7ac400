/*
 * Builds the service from option bundles. service stores the server address for
 * MRGSTransferManager first, then creates and initialises the billing, advertising and support
 * modules in that fixed order, logging any that fail but keeping them. Each lifecycle call is
 * forwarded to all modules in the same order. The application context and current user id are
 * static and shared by all instances.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Точка входа сервиса: создает модули биллинга, рекламы и поддержки и передает им события жизненного цикла
 */
public class MRGService {

    private static Context appContext;
    // Текущий пользователь, о котором сообщает MRGSBilling.getUserId()
    static String userId;

    private final MRGSModule[] modules = {new MRGSBillingModule(), new MRGSAdvertisingModule(), new MRGSSupportModule()};

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * options: "billing" (например "samsung"), "server" (адрес сервера); sdkOptions: по Bundle на каждый SDK
     */
    public static MRGService service(Bundle options, Bundle sdkOptions) {
        // Set before any module's init runs.
        MRGSTransferManager.serverUrl = options.getString("server");
        MRGService service = new MRGService();
        for (MRGSModule module : service.modules) {
            if (!module.init(service, options, sdkOptions))
                MRGSLog.error(module.getName() + " init failed");
        }
        return service;
    }

    void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        // One delegate per action: registering the same action again replaces the earlier
        // delegate.
        MRGSTransferManager.delegates.put(action, delegate);
    }

    public void setUserId(String userId) {
        // Static, so every instance shares the value, which MRGSBilling.getUserId reads.
        MRGService.userId = userId;
    }

    public void onStart(Activity activity) {
        for (MRGSModule module : modules)
            module.onStart(activity);
    }

    public void onStop(Activity activity) {
        for (MRGSModule module : modules)
            module.onStop(activity);
    }

    public void onAppStart(Activity activity) {
        for (MRGSModule module : modules)
            module.onAppStart(activity);
    }

    public void onAppStop(Activity activity) {
        for (MRGSModule module : modules)
            module.onAppStop(activity);
    }
}
