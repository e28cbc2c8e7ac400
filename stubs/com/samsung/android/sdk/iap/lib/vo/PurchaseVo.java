// Stand-in for Samsung's in-app purchase SDK (a billing service, not rebuilt here).
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo extends ProductVo {
    private final String paymentId, purchaseId;

    public PurchaseVo(ProductVo product, String paymentId, String purchaseId) {
        super(product);
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    /** This store has no receipt-verifying server of its own. */
    public String getVerifyUrl() {
        return null;
    }
}
