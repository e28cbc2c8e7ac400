// Stand-in for Samsung's in-app purchase SDK (a billing service, not rebuilt here).
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends PurchaseVo {
    public OwnedProductVo(ProductVo product, String paymentId, String purchaseId) {
        super(product, paymentId, purchaseId);
    }
}
