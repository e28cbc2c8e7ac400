// Stand-in for Samsung's in-app purchase SDK (a billing service, not rebuilt here).
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {
    private final String purchaseId;

    public ConsumeVo(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public String dump() {
        return "purchaseId: " + purchaseId;
    }
}
