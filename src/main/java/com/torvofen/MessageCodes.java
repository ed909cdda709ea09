/*
 * Converts between 1-based codes and 0-based list positions.
 */
package com.torvofen;

/**
 * UI message and control command codes count from 1; their place in a list of codes counts from 0.
 */
final class MessageCodes {

    /** The place of a code in its list (code - 1). */
    static int ordinal(int code) {
        return code - 1;
    }

    /** The codes of a list with n entries: {1..n}. */
    static int[] values(int n) {
        // Example: values(3) gives {1, 2, 3}, ordinal(3) maps the last code back to 2, and n of 0
        // gives an empty array.
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
