/*
 * Converts ints from 0 up to 46655 into short strings of digits and lowercase letters, and checks
 * ints against a fixed set of flagged values. toAlphaNumericString fills lengths in order: 0 to 35
 * give one character, 36 to 1331 give two, and 1332 to 46655 give three, so no two inputs share a
 * string. isBadWord is a separate lookup in a static set that is filled once when the class loads.
 */
package com.jalvoto.java.util;

import java.util.HashSet;

public class Base36Helper {

    /**
     * Each BAD_ value is an int key stored in BAD_WORDS; they are compared only as numbers and
     * never converted to text here.
     */
    private static final int BAD_APE = 15206;
    private static final int BAD_ASS = 15328;
    private static final int BAD_BUM = 16690;
    private static final int BAD_CUM = 17986;
    private static final int BAD_FAG = 21148;
    private static final int BAD_FAT = 21161;
    private static final int BAD_GAG = 22444;
    private static final int BAD_GAY = 22462;
    private static final int BAD_GOD = 22945;
    private static final int BAD_HIT = 24041;
    private static final int BAD_HIV = 24043;
    private static final int BAD_HOE = 24242;
    private static final int BAD_ICK = 25112;
    private static final int BAD_JAP = 26341;
    private static final int BAD_JEW = 26492;
    private static final int BAD_LUT = 29657;
    private static final int BAD_NAL = 31521;
    private static final int BAD_NIG = 31804;
    private static final int BAD_NIP = 31813;
    private static final int BAD_OCK = 32888;
    private static final int BAD_OOP = 33325;
    private static final int BAD_PIC = 34392;
    private static final int BAD_POO = 34620;
    private static final int BAD_RAP = 36709;
    private static final int BAD_SEX = 38157;
    private static final int BAD_SOB = 38495;
    private static final int BAD_SOW = 38516;
    private static final int BAD_TIT = 39593;
    private static final int BAD_UCK = 40664;
    private static final int BAD_UNT = 41069;
    private static final int BAD_VAG = 41884;
    private static final int BAD_WOP = 43693;

    /**
     * Place values of the base: 36, 1296 and 46656. BASE36_1000 is public and is the exclusive
     * upper bound for toAlphaNumericString.
     */
    private static final int BASE36_10 = 36;
    private static final int BASE36_100 = 36 * 36;
    public static final int BASE36_1000 = 36 * 36 * 36;

    /**
     * Digit table indexed by value 0 to 35, so index 10 yields 'a' and index 35 yields 'z'.
     */
    private static final char[] ZERO_THROUGH_ZED = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
            'v', 'w', 'x', 'y', 'z' };

    /**
     * Filled once by the static block below and afterwards only read, by isBadWord.
     */
    private static final HashSet<Integer> BAD_WORDS = new HashSet<Integer>();
    static {
        BAD_WORDS.add(BAD_APE);
        BAD_WORDS.add(BAD_ASS);
        BAD_WORDS.add(BAD_BUM);
        BAD_WORDS.add(BAD_CUM);
        BAD_WORDS.add(BAD_FAG);
        BAD_WORDS.add(BAD_FAT);
        BAD_WORDS.add(BAD_GAG);
        BAD_WORDS.add(BAD_GAY);
        BAD_WORDS.add(BAD_GOD);
        BAD_WORDS.add(BAD_HIT);
        BAD_WORDS.add(BAD_HIV);
        BAD_WORDS.add(BAD_HOE);
        BAD_WORDS.add(BAD_ICK);
        BAD_WORDS.add(BAD_JAP);
        BAD_WORDS.add(BAD_JEW);
        BAD_WORDS.add(BAD_LUT);
        BAD_WORDS.add(BAD_NAL);
        BAD_WORDS.add(BAD_NIG);
        BAD_WORDS.add(BAD_NIP);
        BAD_WORDS.add(BAD_OCK);
        BAD_WORDS.add(BAD_OOP);
        BAD_WORDS.add(BAD_PIC);
        BAD_WORDS.add(BAD_POO);
        BAD_WORDS.add(BAD_RAP);
        BAD_WORDS.add(BAD_SEX);
        BAD_WORDS.add(BAD_SOB);
        BAD_WORDS.add(BAD_SOW);
        BAD_WORDS.add(BAD_TIT);
        BAD_WORDS.add(BAD_UCK);
        BAD_WORDS.add(BAD_UNT);
        BAD_WORDS.add(BAD_VAG);
        BAD_WORDS.add(BAD_WOP);
    }

    /**
     * Matches the exact int, not a string; the argument is boxed so the set compares it by value.
     */
    public static boolean isBadWord(int toTest) {
        return BAD_WORDS.contains(Integer.valueOf(toTest));
    }

    /**
     * Worked examples: 7 gives "7", 100 gives "1s" (100/36 = 2, minus one is index 1; 100%36 = 28
     * is 's'), and the largest allowed input, 46655, gives "yyz".
     */
    public static String toAlphaNumericString(int i) {
        if (i < 0) {
            throw new IllegalArgumentException("parameter must not be negative.");
        }

        if (i >= BASE36_1000) {
            throw new IllegalArgumentException("parameter must be less than " + BASE36_1000 + '.');
        }

        StringBuilder toReturn = new StringBuilder();

        int n = i;

        // Two characters cover 36 ("00") to 1331 ("zz"), so three start at 1332 ("000"), and the
        // middle position is always written then.
        if (n >= BASE36_100 + BASE36_10) {
            // Subtracting 36 before dividing by 1296 puts 1332 at top index 0. For 46655, n
            // becomes 46619 and 46619/1296 = 35, so the top index is 34 ('y').
            n = n - BASE36_10;
            toReturn.append(ZERO_THROUGH_ZED[(n / BASE36_100) - 1]);
            // Adding 36 back keeps n at 36 or more, which the next branch needs. For 46619 the
            // remainder 1259 becomes 1295, which yields 'y' and then 'z'.
            n = n % BASE36_100 + BASE36_10;
        }
        if (n >= BASE36_10) {
            // Minus one because two-character values start at 36, so 36/36 = 1 maps to index 0
            // ('0').
            toReturn.append(ZERO_THROUGH_ZED[(n / BASE36_10) - 1]);
            n = n % BASE36_10;
        }

        // What remains, 0 to 35, is always the last character.
        toReturn.append(ZERO_THROUGH_ZED[n]);

        return toReturn.toString();
    }
}
