// Stand-in for Samsung's in-app purchase SDK (a billing service, not rebuilt here).
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.*;

import java.util.ArrayList;

public interface OnGetProductsDetailsListener {
    void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> products);
}
