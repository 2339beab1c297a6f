/*
 * Blank checks for strings. trim only strips characters up to U+0020, so a string of full-width
 * spaces counts as not blank.
 */
package com.garsavel.util;

/**
 * @description 字符串工具类.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @description 是否为 null、空串或仅含空白字符.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * @description 是否含有非空白字符.
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
