/*
 * Turns server JSON text into MRGSMap through org.json. mapWithString logs failures and returns
 * null, while toMap walks the keys and recurses into nested objects.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Разбор JSON ответов сервера
 */
public class MRGSJson {

    /**
     * JSON-объект в MRGSMap (вложенные объекты тоже MRGSMap), null если текст не JSON-объект
     */
    public static MRGSMap mapWithString(String text) {
        try {
            return toMap(new JSONObject(text));
        } catch (JSONException | NullPointerException e) {
            MRGSLog.error("MRGSJson bad json: " + text);
            return null;
        }
    }

    private static MRGSMap toMap(JSONObject json) throws JSONException {
        MRGSMap map = new MRGSMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            // Only objects are converted, so arrays stay JSONArray and JSON null stays
            // JSONObject.NULL, and getFromPath cannot descend into them.
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }
}
