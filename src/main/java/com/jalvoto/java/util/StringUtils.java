package com.jalvoto.java.util;

/**
 * Static string checks that take null; the class cannot be instantiated.
 */
public final class StringUtils {

    private StringUtils() {
        // prevents instantiation
    }

    /**
     * Null and "" are empty; whitespace is not.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Null, "" and whitespace-only strings are blank.
     */
    public static boolean isBlank(String s) {
        // trim strips only characters up to U+0020, so other Unicode spaces make a string not
        // blank.
        return s == null || s.trim().isEmpty();
    }
}
