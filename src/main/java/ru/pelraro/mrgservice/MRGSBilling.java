/*
 * Holds one process-wide billing implementation chosen by name and declares what every
 * implementation offers: product queries, purchases, item changes, restores and pause/resume
 * hooks. createInstance picks MRGSSamsungIAP when the name matches its NAME and otherwise only
 * logs, so instance() stays null and isInstantiated reports false. requestSuccess and requestFail
 * are package-private callbacks that take an answer, an item id and the original request
 * parameters.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Биллинг, выбранный опцией "billing"
 */
public abstract class MRGSBilling {

    private static MRGSBilling instance;

    static void createInstance(String name) {
        // Matching uses String.equals, so it is exact and case-sensitive, and a null name goes to
        // the error branch.
        if (MRGSSamsungIAP.NAME.equals(name))
            instance = MRGSSamsungIAP.instance();
        else
            MRGSLog.error("MRGSBilling unknown billing: " + name);
    }

    public static MRGSBilling instance() {
        // Null until createInstance has matched a known billing name.
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Текущий пользователь из MRGService.setUserId, пусто до его установки
     */
    public Optional<String> getUserId() {
        // Reads the static field on every call, so a later MRGService.setUserId is seen without
        // recreating the billing.
        return Optional.ofNullable(MRGService.userId);
    }

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> identifiers);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> products);

    public abstract void loadRewardedSku(String sku, BillingRewardListener billingRewardListener);

    public abstract void buyItem(String itemId);

    public abstract void buyItem(String sku, String type);

    public abstract void buyItem(String sku, String type, String developerPayload);

    public abstract void buyItem(MRGSPurchaseItem purchase);

    public abstract void changeItem(String newItemId, String oldItemId, String type);

    public abstract void changeItem(String newItemId, String oldItemId, String type, String developerPayload);

    public abstract void changeItem(MRGSPurchaseItem newPurchase, MRGSPurchaseItem oldPurchase);

    public abstract void restoreTransaction();

    public abstract void autoRestoreTransactions(boolean autoRestore);

    public abstract void onResume();

    public abstract void onPause();

    abstract void requestSuccess(String answer, String itemId, MRGSMap originalParams);

    abstract void requestFail(String answer, String itemId, MRGSMap originalParams);

    public abstract String getBillingName();

    public abstract boolean isBillingAvailable(Context context);
}
