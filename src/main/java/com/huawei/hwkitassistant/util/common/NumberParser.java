package com.huawei.hwkitassistant.util.common;

/**
 * Parse int string
 *
 */
public final class NumberParser {
    // for some error, input return 1
    private static final int DEFAULT_VALUE = 1;

    /**
     * transfer string to the int value
     *
     * @param data string value
     * @return int value
     */
    public static int parseInt(String data) {
        int res;

        try {
            // Integer.parseInt also throws NumberFormatException for null, so null input lands in
            // the catch.
            res = Integer.parseInt(data);
        } catch (NumberFormatException e) {
            // Any unparsable input yields 1, so a failure cannot be told apart from a real "1".
            res = DEFAULT_VALUE;
        }

        return res;
    }
}
