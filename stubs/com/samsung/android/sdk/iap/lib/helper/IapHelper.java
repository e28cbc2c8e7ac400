// Stand-in for Samsung's in-app purchase SDK (a billing service, not rebuilt here): a plain in-memory store. Its caller fills the catalogue;
// payments answer unpaid unless setPaying(true) is called (by a test); paid items stay owned until consumed.
// Every call fails while the store app is not installed.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.*;
import com.samsung.android.sdk.iap.lib.vo.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IapHelper {
    private static IapHelper instance;
    private final Context context;
    private final ArrayList<ProductVo> catalogue = new ArrayList<>();
    private final ArrayList<OwnedProductVo> owned = new ArrayList<>();
    private HelperDefine.OperationMode mode;
    private boolean paying;
    private int payments;

    private IapHelper(Context context) {
        this.context = context;
    }

    /** One store per application. */
    public static IapHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new IapHelper(context.getApplicationContext());
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    public HelperDefine.OperationMode getOperationMode() {
        return mode;
    }

    public void addProduct(ProductVo product) {
        catalogue.add(product);
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    private ErrorVo storeState() {
        return HelperUtil.checkAppsPackage(context) == 0 ? new ErrorVo(0, "") : new ErrorVo(-1001, "Galaxy Store is not installed");
    }

    public void getProductsDetails(String types, OnGetProductsDetailsListener listener) {
        ErrorVo error = storeState();
        // types is ignored and the whole catalogue is returned; the Samsung SDK's
        // getProductsDetails filters by the comma-separated ids it is given, with an empty string
        // meaning all.
        listener.onGetProducts(error, error.getErrorCode() == 0 ? new ArrayList<>(catalogue) : new ArrayList<>());
    }

    /**
     * No payment screen, and passThroughParam and showSuccessDialog go unused; the Samsung SDK
     * opens the store's payment screen and answers afterwards.
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        ErrorVo error = storeState();
        if (error.getErrorCode() != 0) {
            listener.onPayment(error, null);
            return;
        }
        for (ProductVo product : catalogue) {
            if (product.getItemId().equals(itemId)) {
                if (!paying) {
                    listener.onPayment(new ErrorVo(1, "Payment canceled"), new PurchaseVo(product, null, null));
                    return;
                }
                payments++;
                OwnedProductVo purchase = new OwnedProductVo(product, "payment" + payments, "purchase" + payments);
                owned.add(purchase);
                listener.onPayment(error, purchase);
                return;
            }
        }
        listener.onPayment(new ErrorVo(-1002, "Item not found: " + itemId), null);
    }

    public void getOwnedList(String type, OnGetOwnedListListener listener) {
        ErrorVo error = storeState();
        // type is ignored; the Samsung SDK filters owned items by "item", "subscription" or "all".
        listener.onGetOwnedProducts(error, error.getErrorCode() == 0 ? new ArrayList<>(owned) : new ArrayList<>());
    }

    /** Consumes the owned items whose item id is in the comma-separated list. */
    public void consumePurchasedItems(String itemIds, OnConsumePurchasedItemsListener listener) {
        List<String> ids = Arrays.asList(itemIds.split(","));
        ArrayList<ConsumeVo> consumed = new ArrayList<>();
        for (OwnedProductVo item : new ArrayList<>(owned)) {
            if (item.getIsConsumable() && ids.contains(item.getItemId())) {
                owned.remove(item);
                consumed.add(new ConsumeVo(item.getPurchaseId()));
            }
        }
        listener.onConsumePurchasedItems(consumed.isEmpty() ? new ErrorVo(-1003, "Nothing to consume: " + itemIds) : storeState(), consumed);
    }
}
