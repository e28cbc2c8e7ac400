/*
 * A HashMap from string keys to values that carries request and response parameters. It adds
 * key-value aliases, a lookup along a path of nested maps, and JSON output that toString also
 * uses.
 */
package ru.pelraro.mrgservice;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Словарь параметров запросов и ответов сервера; вложенные словари тоже MRGSMap
 */
public class MRGSMap extends HashMap<String, Object> {

    public void setObject(String key, Object value) {
        put(key, value);
    }

    public Object valueForKey(String key) {
        return get(key);
    }

    /**
     * Значение по пути вложенных словарей, null если какого-то уровня нет
     */
    public Object getFromPath(String... keys) {
        // Starts at this map, so an empty key list returns the map itself;
        // getFromPath("SENDING_PARAMS", "SEND_NOW") reads the inner map, then its value.
        Object value = this;
        for (String key : keys) {
            if (!(value instanceof MRGSMap))
                return null;
            value = ((MRGSMap) value).get(key);
        }
        return value;
    }

    public String asJsonString() {
        return new JSONObject(this).toString();
    }

    @Override
    public String toString() {
        return asJsonString();
    }
}
