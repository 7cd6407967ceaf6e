package com.dranenix.acmn.utils.java;

public class NumUtil {
    private NumUtil() {
    }

    /** The number in str, or 0 when str is null, empty or not a number. */
    public static double parseDouble(String str) {
        if (str == null)
            return 0;
        try {
            return Double.parseDouble(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The number in str, or 0 when str is null, empty or not a number. */
    public static float parseFloat(String str) {
        return (float) parseDouble(str);
    }
}
