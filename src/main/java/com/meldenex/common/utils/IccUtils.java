/*
 * Converts Lab to RGB in four steps. Lab becomes XYZ under a chosen white, that white is
 * optionally adapted to D65 with Bradford, a matrix gives linear sRGB, and the sRGB curve follows
 * with clipping. All members are static and hold no state.
 */
package com.meldenex.common.utils;

/**
 * Lab to RGB colour management in plain Java. sRGB is the only output profile the app ships, so
 * the profile named is taken to be sRGB; there is no ICC engine behind it.
 */
public class IccUtils {
    /**
     * The CIE Lab constants: below EPSILON the cube in labInverse is replaced by a straight line.
     */
    private static final double EPSILON = 216.0 / 24389;
    private static final double KAPPA = 24389.0 / 27;
    private static final double[] D65 = {0.95047, 1.0, 1.08883};
    private static final double[][] BRADFORD = {
            {0.8951, 0.2664, -0.1614},
            {-0.7502, 1.7135, 0.0367},
            {0.0389, -0.0685, 1.0296}};
    private static final double[][] BRADFORD_INVERSE = {
            {0.9869929, -0.1470543, 0.1599627},
            {0.4323053, 0.5183603, 0.0492912},
            {-0.0085287, 0.0400428, 0.9684867}};
    /**
     * Expects XYZ relative to D65, which is why other whites are adapted first.
     */
    private static final double[][] XYZ_TO_LINEAR_SRGB = {
            {3.2404542, -1.5371385, -0.4985314},
            {-0.9692660, 1.8760108, 0.0415560},
            {0.0556434, -0.2040259, 1.0572252}};

    /**
     * Converts lab {L, a, b} into destinationRgb as 0–255 (byteOutput) or 0–65535 values. With
     * adaptWhite the Lab white is daylight of the ambient temperature (4000–25000 K), adapted to
     * sRGB's D65 white (Bradford); otherwise the Lab white is D65. Channels outside the gamut are
     * clipped, and the result tells whether the colour was inside it.
     */
    public static boolean colorManageLittleCmsUnbounded(String profilesPath, String profileName, int[] destinationRgb,
                                                        double[] lab, boolean adaptWhite,
                                                        int ambientTemperature, boolean byteOutput) {
        double[] white = adaptWhite ? daylightWhite(ambientTemperature) : D65;
        // Without adaptation, L=100 and a=b=0 give fy=1, so xyz equals D65 and each channel is
        // about 1.0, i.e. 255. L=0 gives fy=16/116, which labInverse turns into 0, i.e. black.
        double fy = (lab[0] + 16) / 116;
        double[] xyz = {
                white[0] * labInverse(fy + lab[1] / 500),
                white[1] * labInverse(fy),
                white[2] * labInverse(fy - lab[2] / 200)};
        if (adaptWhite) {
            double[] source = multiply(BRADFORD, white);
            double[] target = multiply(BRADFORD, D65);
            double[] cone = multiply(BRADFORD, xyz);
            for (int i = 0; i < 3; i++) {
                // Scales each cone response by the target-to-source white ratio; when white equals
                // D65, every ratio is 1 and nothing changes.
                cone[i] *= target[i] / source[i];
            }
            xyz = multiply(BRADFORD_INVERSE, cone);
        }
        double[] linear = multiply(XYZ_TO_LINEAR_SRGB, xyz);
        double max = byteOutput ? 255 : 65535;
        boolean inGamut = true;
        for (int i = 0; i < 3; i++) {
            double value = linear[i] <= 0.0031308 ? 12.92 * linear[i] : 1.055 * Math.pow(linear[i], 1 / 2.4) - 0.055;
            // The 0.001 margin keeps rounding noise from marking a colour out of gamut.
            if (value < -0.001 || value > 1.001) {
                inGamut = false;
            }
            // Clamped to 0–1 before scaling, e.g. 0.5 in byte output gives 127.5, rounded to 128;
            // an out-of-gamut 1.2 gives 255.
            destinationRgb[i] = (int) Math.round(Math.max(0, Math.min(1, value)) * max);
        }
        return inGamut;
    }

    private static double labInverse(double t) {
        return t * t * t > EPSILON ? t * t * t : (116 * t - 16) / KAPPA;
    }

    /**
     * The CIE daylight white point {X, Y=1, Z} of a correlated colour temperature in kelvin.
     */
    private static double[] daylightWhite(int temperature) {
        double t = temperature;
        // CIE's daylight locus polynomials, split at 7000 K; y then follows from x on the same
        // locus.
        double x = t <= 7000
                ? -4.6070e9 / (t * t * t) + 2.9678e6 / (t * t) + 0.09911e3 / t + 0.244063
                : -2.0064e9 / (t * t * t) + 1.9018e6 / (t * t) + 0.24748e3 / t + 0.237040;
        double y = -3 * x * x + 2.87 * x - 0.275;
        return new double[]{x / y, 1, (1 - x - y) / y};
    }

    private static double[] multiply(double[][] matrix, double[] vector) {
        double[] result = new double[3];
        for (int i = 0; i < 3; i++) {
            result[i] = matrix[i][0] * vector[0] + matrix[i][1] * vector[1] + matrix[i][2] * vector[2];
        }
        return result;
    }

    private IccUtils() {
    }
}
