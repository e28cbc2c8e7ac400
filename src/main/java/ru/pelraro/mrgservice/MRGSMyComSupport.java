/*
 * Collects string settings in a package-visible map, where setParam overwrites any earlier value
 * for the same key.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Настройки поддержки из Bundle "MyComSupport"
 */
public class MRGSMyComSupport {

    final Map<String, String> params = new HashMap<>();

    public String getSdkName() {
        return "MyComSupport";
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }
}
