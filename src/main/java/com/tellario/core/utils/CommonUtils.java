/*
 * Concatenates any values through StringBuilder.append, so a null part appears as "null" and no
 * separator is added.
 */
package com.tellario.core.utils;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static String strcat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
