/*
 * True for null or zero-length text; whitespace counts as content.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
