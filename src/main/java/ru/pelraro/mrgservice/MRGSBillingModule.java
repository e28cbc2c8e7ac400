/*
 * Connects billing to the service as a module. `init` stores the singleton and registers this
 * object as transfer delegate for the "BankCheckReceipt" and "BankFinishReceipt" server actions.
 * It then creates the billing instance from the "billing" option, copies the Samsung SDK settings,
 * and starts Samsung IAP when that SDK is enabled. `onStart` and `onStop` forward to billing
 * resume and pause once an instance exists. Server replies come back through `uploadFinished` and
 * `uploadFailed`, which turn them into `requestSuccess` or `requestFail` calls on the billing
 * instance.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.Set;

/**
 * Модуль биллинга
 */
class MRGSBillingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    // Синглтон
    private static MRGSBillingModule self;
    /**
     * Holds the Samsung SDK settings; its SDK name is the key looked up in `sdkInfo`, and its
     * operation mode is handed to Samsung IAP.
     */
    private MRGSSamsungSDK samsungBillingSdk = new MRGSSamsungSDK();

    @Override
    public boolean init(MRGService mrgService, Bundle optionsInfo, Bundle sdkInfo) {
        self = this;

        // `&=` does not short-circuit, so both config steps always run; for example, a missing
        // "billing" option makes `result` false, yet the SDK params are still copied and the
        // delegates stay registered.
        boolean result = true;

        // Регистрация модуля в системе
        mrgService.registerTransferManagerDelegate("BankCheckReceipt", this);
        mrgService.registerTransferManagerDelegate("BankFinishReceipt", this);

        // Обработка конфигурационных файлов
        result &= updateOptions(optionsInfo);
        result &= updateSdkParams(sdkInfo);

        // This check comes after `updateSdkParams`, so it sees the params copied from `sdkInfo`.
        if (samsungBillingSdk.isEnable()) {
            // The mode string decides Samsung test or production mode inside
            // `MRGSSamsungIAP.init`.
            MRGSSamsungIAP.instance().init(MRGService.getAppContext(), samsungBillingSdk.getOperationMode());
        }

        return result;
    }

    @Override
    public String getName() {
        return "MRGSBillingModule";
    }

    @Override
    public String getVersion() {
        return MRGSBillingVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSBillingVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onStart(Activity activity) {
        // The billing instance exists only after `updateOptions` found a "billing" option, so the
        // lifecycle calls are skipped otherwise.
        if (MRGSBilling.isInstantiated())
            MRGSBilling.instance().onResume();
    }

    @Override
    public void onStop(Activity activity) {
        if (MRGSBilling.isInstantiated())
            MRGSBilling.instance().onPause();
    }

    @Override
    public void onAppStart(Activity activity) {

    }

    @Override
    public void onAppStop(Activity activity) {

    }

    /**
     * Returns true only when the bundle holds "billing". A null bundle returns false without
     * logging; a missing key logs an error.
     */
    boolean updateOptions(Bundle optionsInfo) {
        MRGSLog.function();
        if (optionsInfo != null) {
            if (optionsInfo.containsKey("billing")) {
                // The value is cast to `String`, so any other type throws `ClassCastException`.
                MRGSBilling.createInstance((String) optionsInfo.get("billing"));
                return true;
            } else {
                MRGSLog.error("MRGSBillingModule updateOptions billing is empty");
            }
        }
        return false;
    }

    boolean updateSdkParams(Bundle sdkBundleInfo) {
        MRGSLog.function();

        // `sdkBundleInfo` must be non-null. Every key of the Samsung sub-bundle is copied as a
        // string; with no sub-bundle nothing is copied. This method always returns true.
        Bundle samsungSdkBundle = sdkBundleInfo.getBundle(samsungBillingSdk.getSdkName());
        if (samsungSdkBundle != null) {
            Set<String> keys = samsungSdkBundle.keySet();
            for (String key : keys) {
                samsungBillingSdk.setParam(key, samsungSdkBundle.getString(key));
            }
        }

        return true;
    }

    @Override
    public void uploadFinished(String data, MRGSMap uploadParams) {
        // Разбираем запрос от сервера
        MRGSMap response = MRGSJson.mapWithString(data);

        // A reply without "action", or one arriving before billing exists, is dropped.
        if (response != null && response.valueForKey("action") != null && MRGSBilling.isInstantiated()) {

            boolean statOnly = false;
            // When the sending params mark the request as stat-only, the answer is not reported to
            // billing at all.
            Object statOnlyObject = uploadParams.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
            if (statOnlyObject != null) {
                statOnly = (Boolean) statOnlyObject;
            }

            if (statOnly == false) {
                Object errorObject = response.valueForKey("errorText");
                Object sqObject = response.valueForKey("sq");

                // An "errorText" reply becomes a failure prefixed "[SrvAns]". Otherwise the
                // "response" value is passed as a success, so a success reply is expected to carry
                // "response". "sq" becomes the item id, or "" when absent.
                if (errorObject != null) {
                    String error = errorObject.toString();

                    MRGSBilling.instance().requestFail("[SrvAns]" + error, (sqObject != null) ? sqObject.toString() : "", uploadParams);
                } else {
                    MRGSBilling.instance().requestSuccess(response.valueForKey("response").toString(), (sqObject != null) ? sqObject.toString() : "", uploadParams);
                }
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap sendParams, String error, MRGSMap uploadParams) {
        MRGSLog.error("uploadFailed error = " + error);
        // Digs out `params.GET.action` to label the failure; if any level is missing, the error is
        // only logged.
        if (sendParams != null) {
            MRGSMap params = (MRGSMap) sendParams.valueForKey("params");

            if (params != null) {
                MRGSMap GET = (MRGSMap) params.valueForKey("GET");

                if (GET != null) {
                    String action = (String) GET.valueForKey("action");

                    if (MRGSBilling.isInstantiated()) {
                        MRGSPayLog.log("uploadFailed", action + " - " + error);

                        if (error != null) {
                            // The item id is null here, which `getProductInfo` turns into a null
                            // item.
                            MRGSBilling.instance().requestFail("[NetProblem] " + action + " - " + error, null, uploadParams);
                        }
                    }
                }
            }
        }
    }

}
