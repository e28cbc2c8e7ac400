// Stand-in for Samsung's in-app purchase SDK (a billing service, not rebuilt here).
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    /**
     * Only two modes here; the Samsung SDK also has OPERATION_MODE_TEST_FAILURE.
     */
    public enum OperationMode { OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST }
}
