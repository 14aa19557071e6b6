/*
 * One shared Random serves all callers, and each method holds the class lock while drawing.
 */
package com.jalvoto.java.util;

import java.util.Random;

public final class RandomNumberGenerator {

    private static final Random R = new Random();

    private RandomNumberGenerator() {
        // prevents instantiation
    }

    public static synchronized int nextInt() {
        return R.nextInt();
    }

    public static synchronized int nextInt(int upper) {
        // The result lies in 0 to upper-1, and upper must be positive.
        return R.nextInt(upper);
    }
}
