/*
 * Selects between metric and imperial display, stored as an int code: fromCode and getCode
 * translate to and from 0 and 1, and getEither picks whichever of two values matches the current
 * system.
 */
package com.meldenex.carwrapper.android.utils;

public enum Units {
    METRIC(0),
    IMPERIAL(1);

    private final int code;

    Units(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns its argument unchanged, e.g. IMPERIAL.getEither("km", "mi") gives "mi".
     */
    public <T> T getEither(T metric, T imperial) {
        switch (this) {
            case METRIC:
                return metric;
            case IMPERIAL:
                return imperial;
        }
        throw new RuntimeException("Unsupported unit: " + this);
    }

    public static Units fromCode(int code) {
        // Any code other than 0 or 1 throws IllegalArgumentException rather than defaulting.
        if (code == METRIC.code)
            return METRIC;
        else if (code == IMPERIAL.code)
            return IMPERIAL;
        else
            throw new IllegalArgumentException("Invalid code: " + code);
    }
}
