/*
 * Stores string settings and reads two of them: enable counts only as exactly "true", and the mode
 * falls back to production.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Настройки Samsung биллинга из Bundle "SamsungBilling": "enable" и "mode" ("test" или "production")
 */
class MRGSSamsungSDK {

    private final Map<String, String> params = new HashMap<>();

    String getSdkName() {
        return "SamsungBilling";
    }

    void setParam(String key, String value) {
        params.put(key, value);
    }

    boolean isEnable() {
        return "true".equals(params.get("enable"));
    }

    String getOperationMode() {
        // A key stored with a null value returns null here, not the default.
        return params.containsKey("mode") ? params.get("mode") : "production";
    }
}
