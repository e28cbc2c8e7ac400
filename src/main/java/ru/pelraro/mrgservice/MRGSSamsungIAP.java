/*
 * Samsung in-app billing backend, kept as a lazily created singleton. `init` sets up the IAP
 * helper and its mode. Product queries go to `getProductsDetails`, and `onGetProducts` converts
 * the results into purchase items cached by sku and hands them to the delegate. `buyItem` wraps
 * the user id and payload into JSON, remembers the product in `currentProduct`, and starts the
 * payment. `onPayment` then posts the receipt to the server as a "BankCheckReceipt" request. The
 * server reply returns through the billing module to `requestSuccess` or `requestFail`, which
 * notify the delegate on the UI thread. A success also consumes the item, and restore re-reports
 * owned consumables through the same receipt path.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSSamsungIAP extends MRGSBilling implements OnGetProductsDetailsListener, OnPaymentListener, OnGetOwnedListListener, OnConsumePurchasedItemsListener {

    static final String PAYLOG_TAG = "MRGSSamsungBilling";
    static String NAME = "samsung";

    IapHelper iapHelper;

    /**
     * Filled only from a product load, so `getProductInfo` and `buyItem` find nothing until
     * `getProductsInfo*` has completed; the `TreeMap` keeps entries sorted by sku.
     */
    Map<String, MRGSPurchaseItem> purchaseItems = new TreeMap<String, MRGSPurchaseItem>();
    /**
     * The field starts as null, not as an empty `Optional`, and callbacks call `isPresent` on it,
     * so `setDelegate` must run before any callback arrives.
     */
    Optional<MRGSBillingDelegate> delegate;
    private static MRGSSamsungIAP instance;
    /**
     * When set, a successful product load immediately triggers `restoreTransaction`.
     */
    private boolean autoRestorTransactions;

    private MRGSSamsungIAP() {

    }

    /**
     * Must run before any helper call. `mode` must be non-null; only the exact string "test"
     * selects test mode, and any other value selects production.
     */
    void init(Context context, String mode) {
        MRGSLog.v("MRGSSamsungBilling init with mode: " + mode);
        iapHelper = IapHelper.getInstance(context);
        if (mode.equals("test")) {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
        } else {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        }
    }

    /**
     * Created on first call and reused afterwards; the private constructor leaves this as the only
     * way to get an object.
     */
    public static MRGSSamsungIAP instance() {
        if (instance == null)
            instance = new MRGSSamsungIAP();

        return instance;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        // Network failures report no sku (null), which the TreeMap can't look up.
        return sku == null ? null : purchaseItems.get(sku);
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> identifiers) {
        getProductsInfoInternal();
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> products) {
        getProductsInfoInternal();
    }

    private void getProductsInfoInternal() {
        // Asks for consumable, non-consumable and ARS products; the answer arrives in
        // `onGetProducts`.
        iapHelper.getProductsDetails("consumable,non-consumable,ARS", this);
    }

    @Override
    public void loadRewardedSku(String sku, BillingRewardListener billingRewardListener) {

    }

    @Override
    public void buyItem(String itemId) {
        // A purchase with no type defaults to "cons".
        buyItem(itemId, "cons");
    }

    @Override
    public void buyItem(String sku, String type) {
        buyItem(sku, type, null);
    }

    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        // The sku must already be in the loaded catalogue; otherwise the failure is reported with
        // an empty item id. The cached item itself is then updated with the sku, type and payload.
        MRGSPurchaseItem purchase = getProductInfo(sku);

        if (purchase == null) {
            String error = "[MRGS] Ошибка при покупке, purchase null";
            requestFail(error, "", null);
            return;
        }
        purchase.sku = sku;
        purchase.type = type;
        purchase.developerPayload = developerPayload;

        buyItem(purchase);
    }


    private Optional<MRGSPurchaseItem> currentProduct = Optional.empty();

    @Override
    public void buyItem(MRGSPurchaseItem purchase) {
        Optional<String> userId = getUserId();

        // No payment starts without a known user, because the user id is embedded in the payload.
        if (!userId.isPresent()) {
            requestFail("[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }
        if (purchase == null) {
            String error = "[MRGS] Ошибка при покупке, purchase null";
            requestFail(error, "", null);
            return;
        }

        // For example, user "u1" with payload "p" gives JSON holding userId "u1" and
        // developerPayload "p"; with no payload, only userId is present.
        MRGSMap developerPayloadMap = new MRGSMap();

        developerPayloadMap.setObject("userId", userId.get());
        if (purchase.developerPayload != null) {
            developerPayloadMap.setObject("developerPayload", purchase.developerPayload);
        }

        String developerPayload = developerPayloadMap.asJsonString();

        purchase.developerPayload = developerPayload;
        // Remembered so `onPayment` can pair Samsung's result with the item being bought.
        currentProduct = Optional.of(purchase);

        // The result comes back in `onPayment`.
        iapHelper.startPayment(purchase.sku, developerPayload, false, this);
    }

    @Override
    public void changeItem(String newItemId, String oldItemId, String type) {
    }

    @Override
    public void changeItem(String newItemId, String oldItemId, String type, String developerPayload) {
    }

    @Override
    public void changeItem(MRGSPurchaseItem newPurchase, MRGSPurchaseItem oldPurchase) {
    }

    @Override
    public void restoreTransaction() {
        // Owned items arrive in `onGetOwnedProducts`.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        autoRestorTransactions = autoRestore;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {

    }


    @Override
    void requestSuccess(final String answer, final String itemId, MRGSMap originalParams) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemId);

                MRGSPurchaseItem item = getProductInfo(itemId);

                if (delegate.isPresent()) {
                    delegate.get().purchaseComplete(MRGSSamsungIAP.this, item, answer);
                }
                MRGSPayLog.instance().clear();
                currentProduct = Optional.empty();
                iapHelper.consumePurchasedItems(itemId, MRGSSamsungIAP.this);
            }
        });
    }

    @Override
    void requestFail(final String answer, final String itemId, MRGSMap originalParams) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);
                MRGSPurchaseItem item = getProductInfo(itemId);
                MRGSPayLog.instance().sendToServer(answer);
                if (delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSSamsungIAP.this, item, answer);
                }
            }
        });
    }

    @Override
    public String getBillingName() {
        return NAME;
    }

    /**
     * Метод проверяет, доступен ли установленный на устройстве биллинг samsung.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        // A result of 0 from `checkAppsPackage` counts as available; any other value does not.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    // Callbacks

    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> list) {
        // A null error object is treated as a failed load: the delegate gets an empty list and no
        // restore runs.
        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            if (delegate.isPresent()) {
                delegate.get().loadProductsDidFinished(MRGSSamsungIAP.this, new ArrayList<>());
            }
        }
        else if (errorVo.getErrorCode() != 0) {
            // For example, error string "X" with code 100 logs "Error X loading products info from
            // Samsung Store. 100".
            String error = String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode());
            MRGSLog.error(error);
            if (delegate.isPresent()) {
                delegate.get().loadProductsDidFinished(MRGSSamsungIAP.this, new ArrayList<>());
            }
        }
        else {
            if (delegate.isPresent()) {
                delegate.get().loadProductsDidFinished(MRGSSamsungIAP.this, mrgsPurchaseItemsFromSamsungProducts(list));
            }
            // Restore runs only after a successful load, so owned items can be matched against the
            // freshly filled `purchaseItems`.
            if (autoRestorTransactions) {
                restoreTransaction();
            }
        }

    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // A missing error or purchase object is reported as a failure for the product remembered
        // by `buyItem`.
        if (errorVo == null || purchaseVo == null) {
            MRGSLog.error("Unknown error onPayment from Samsung Store");
            if (delegate.isPresent()) {
                delegate.get().purchaseFail(this, currentProduct.get(), "Unknown error onPayment from Samsung Store");
            }
            return;
        }
        else if (errorVo.getErrorCode() != 0) {
            String error = String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode());
            MRGSLog.error(error);
            if (delegate.isPresent()) {
                delegate.get().purchaseFail(this, currentProduct.get(), error);
            }
        }
        else {
            // With no remembered product, the item is looked up by Samsung's purchase id; if that
            // finds nothing, the failure carries a null item.
            if (!currentProduct.isPresent()) {
                MRGSPurchaseItem item = getProductInfo(purchaseVo.getPurchaseId());
                if (item == null) {
                    // текущего продукта нет, поэтому передаём null
                    if (delegate.isPresent()) {
                        delegate.get().purchaseFail(this, null, "Samsung onPayment item is null");
                    }
                    return;
                }
                else {
                    currentProduct = Optional.of(item);
                }
            }
            // The receipt is verified on the server rather than trusted locally; the outcome
            // returns via `requestSuccess` or `requestFail`.
            reportPurchase(purchaseVo, currentProduct.get());
        }
    }

    /**
     * Builds a "BankCheckReceipt" request: GET carries the action and the sku as "sq", POST
     * carries the receipt and product data, and SENDING_PARAMS asks for an immediate secure send.
     * The billing module is registered for this action, so the reply reaches its `uploadFinished`.
     */
    private void reportPurchase(String paymentId, String purchaseId, MRGSPurchaseItem purchaseItem, Optional<String> verifyUrl) {
        MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

        MRGSMap productInfo = new MRGSMap();
        productInfo.put("localizedDescription", purchaseItem.description);
        productInfo.put("localizedTitle", purchaseItem.title);
        productInfo.put("price", purchaseItem.price);
        productInfo.put("productIdentifier", purchaseItem.sku);

        MRGSMap params2Send = new MRGSMap();

        MRGSMap GETParams = new MRGSMap();
        GETParams.put("action", "BankCheckReceipt");
        GETParams.put("sq", purchaseItem.sku);
        params2Send.put("GET", GETParams);

        // Records the payment id on the item as a side effect, so the item keeps it after this
        // call.
        purchaseItem.transactionId = paymentId;

        MRGSMap params = new MRGSMap();
        params.put("transactionReceipt", purchaseId);
        params.put("transactionIdentifier", purchaseItem.sku);
        params.put("transactionId", purchaseItem.transactionId);
        params.put("product", productInfo);
        params.put("platform", "Android");
        params.put("billing", "samsung");
        // The verify URL is sent only when non-empty; restored purchases pass none.
        if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get())) {
            params.put("verifyUrl", verifyUrl.get());
        }
        params2Send.put("POST", params);

        MRGSMap setting = new MRGSMap();
        setting.put("SEND_NOW", true);
        setting.put("SECURE", true);
        params2Send.put("SENDING_PARAMS", setting);

        MRGSTransferManager.addToSendingBuffer(params2Send);
    }

    private void reportPurchase(PurchaseVo purchaseVo, MRGSPurchaseItem purchaseItem) {
        // Both `paymentId` and `purchaseId` must be non-empty before anything is sent; each
        // missing field is reported as a failure under the item's sku.
        if (purchaseVo == null) {
            requestFail("[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", purchaseItem.sku, null);
        } else if (MRGSStringUtils.isEmpty(purchaseVo.getPaymentId())) {
            requestFail("[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", purchaseItem.sku, null);
        } else if (MRGSStringUtils.isEmpty(purchaseVo.getPurchaseId())) {
            requestFail("[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'", purchaseItem.sku, null);
        } else {
            reportPurchase(purchaseVo.getPaymentId(), purchaseVo.getPurchaseId(), purchaseItem, Optional.ofNullable(purchaseVo.getVerifyUrl()));
        }
    }

    private MRGSPurchaseItem mrgsPurchaseItemFromSamsungProduct(ProductVo productVo) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = productVo.getItemId();
        item.title = productVo.getItemName();
        item.description = productVo.getItemDesc();
        item.price = productVo.getItemPriceString();
        // Converts the decimal price to micros with rounding; for example, 0.99 becomes "990000".
        item.priceMicros = String.valueOf(Math.round(productVo.getItemPrice().doubleValue() * 1000000));
        // Only "subscription" maps to "subs"; every other type becomes "cons".
        item.type = productVo.getType().equals("subscription") ? "subs" : "cons";

        return item;
    }

    private ArrayList<MRGSPurchaseItem> mrgsPurchaseItemsFromSamsungProducts(ArrayList<ProductVo> products) {
        // `products` must be non-null. An item with an sku already cached replaces the earlier
        // entry.
        ArrayList<MRGSPurchaseItem> retval = new ArrayList<>(products.size());
        for (ProductVo productVo : products) {
            MRGSPurchaseItem item = mrgsPurchaseItemFromSamsungProduct(productVo);
            // Kept by sku, so buyItem and the owned-list restore can find it.
            purchaseItems.put(item.sku, item);
            retval.add(item);
        }

        return retval;
    }


    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedProductVos) {
        // Owned items are processed only when an error object is present; a nonzero code is
        // logged, but the loop still runs.
        if (errorVo != null) {
            if (errorVo.getErrorCode() != 0) {
                String error = String.format(Locale.US, "Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode());
                MRGSLog.error(error);
            }

            for (OwnedProductVo ownedProductVo : ownedProductVos) {
                // Only consumable "item" entries are re-reported; owned items whose sku is not in
                // the loaded catalogue are logged and skipped.
                if (ownedProductVo.getType().equals("item") &&
                        ownedProductVo.getIsConsumable()) {
                    MRGSPurchaseItem item = getProductInfo(ownedProductVo.getItemId());

                    if (item != null) {
                        reportPurchase(ownedProductVo.getPaymentId(), ownedProductVo.getPurchaseId(), item, Optional.empty());
                    } else {
                        MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + ownedProductVo.getItemId());
                    }
                }
            }
        }
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeVos) {
        // Consume results are only logged; nothing else changes on success or failure.
        if (errorVo != null) {
            if (errorVo.getErrorCode() != 0) {
                MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            } else {
                for (ConsumeVo consumeVo : consumeVos) {
                    MRGSLog.v("Samsung billing Consumed item " +  consumeVo.dump());
                }
            }
        }
    }
}
