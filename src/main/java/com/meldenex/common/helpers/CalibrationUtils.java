package com.meldenex.common.helpers;

/**
 * Display colour calibration: one gain per channel.
 */
public class CalibrationUtils {

    /**
     * Returns a new r, g, b array, each component times its gain in calibration and kept within 0
     * to 1. Without a calibration the components are returned unchanged.
     */
    public static float[] calibrate(float[] rgb, float[] calibration) {
        float[] result = rgb.clone();
        if (calibration != null) {
            for (int i = 0; i < 3; i++) {
                result[i] = Math.max(0f, Math.min(1f, rgb[i] * calibration[i]));
            }
        }
        return result;
    }

    private CalibrationUtils() {
    }
}
