// Stand-in for Samsung's in-app purchase SDK (a billing service, not rebuilt here).
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int code;
    private final String string;

    public ErrorVo(int code, String string) {
        this.code = code;
        this.string = string;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorString() {
        return string;
    }
}
