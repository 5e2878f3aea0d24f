/*
 * Stateless helpers; calibrate always returns a fresh array, so callers may write into the result.
 */
package com.meldenex.common.helpers;

/**
 * Applies a display calibration to a colour. A calibration holds one gain per channel; null means
 * an uncalibrated display and leaves the colour as it is.
 */
public class CalibrationUtils {

    /**
     * Returns a new {red, green, blue}, each channel times its gain and kept within 0–1.
     */
    public static float[] calibrate(float[] rgb, float[] calibration) {
        if (calibration == null) {
            // The clone copies every element, so a four-element input comes back with four here
            // but with three on the calibrated path.
            return rgb.clone();
        }
        float[] result = new float[3];
        for (int i = 0; i < 3; i++) {
            // E.g. 0.8 with a gain of 1.5 gives 1.2, which is clamped to 1; a negative gain gives
            // 0. Only the first three entries of each array are read.
            result[i] = Math.max(0f, Math.min(1f, rgb[i] * calibration[i]));
        }
        return result;
    }

    private CalibrationUtils() {
    }
}
