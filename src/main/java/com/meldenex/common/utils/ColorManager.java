/*
 * Converts colours between CIE L*a*b* and RGB and compares RGB colours. The int-array
 * convertLab2RGB passes Lab values to IccUtils together with an ICC profile path, a profile name
 * and an ambient illuminant temperature. Those three settings live in static fields, so all
 * instances share and change the same values. The float-array convertLab2RGB and rgb2lab use fixed
 * D65 sRGB formulas, and colorsWithinDeltaE tests a weighted RGB distance against a threshold.
 */
package com.meldenex.common.utils;

import com.meldenex.common.model.ColourCard;

import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

public class ColorManager {
    private static final Logger LOG = Logger.getLogger(ColorManager.class.getName());
    
    /**
     * The path and profile start null and get defaults on the first ICC conversion; the
     * temperature starts at 5000.
     */
    private static String ICC_PROFILES_BASE_PATH;
    private static String ACTIVE_ICC_PROFILE;
    private static int ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE = 5000;

    @Deprecated
    public ColorManager() {
    }

    /**
     * Fills only fields that are still null, so values already present are kept.
     */
    private void checkAndSetDefaultValues() {
        if (ICC_PROFILES_BASE_PATH == null) {
            ICC_PROFILES_BASE_PATH = "/icc/profiles/";
        }

        if (ACTIVE_ICC_PROFILE == null) {
            ACTIVE_ICC_PROFILE = "sRGB_v4.icc";
        }
    }

    public void setActiveIccProfile(String profileFilename) {
    }

    public void setActiveAmbientIlluminantTemperature(int ambientIlluminantTemperature) {
    }

    public List topSimilarColorsFromArray(List colorsCards, ColourCard activeColorsCard, float filter, int maxMatches){
        return null;
    }

    public boolean convertLab2RGB(double L, double a, double b, int[] destinationRgbArray, boolean byteOutput) {
        checkAndSetDefaultValues();

        Objects.requireNonNull(destinationRgbArray, "destination RGB array cannot be NULL");

        double[] labConvertInput = {L, a, b};

        if (ACTIVE_ICC_PROFILE == null) {
            ACTIVE_ICC_PROFILE = "sRGB_v4.icc";
        }

        // Clamps the temperature to 4000–25000 and writes it back to the static field, so 3000
        // becomes 4000 for this call and every later one.
        if (ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE < 4000) {
            ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE = 4000;
        } else if (ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE > 25000) {
            ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE = 25000;
        }

        return IccUtils.colorManageLittleCmsUnbounded(
                ICC_PROFILES_BASE_PATH,
                ACTIVE_ICC_PROFILE,
                destinationRgbArray,
                labConvertInput,
                true,
                ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE,
                byteOutput
        );
    }

    public boolean convertLab2sRGB(double L, double a, double b, int[] destinationRgbArray) {
        return false;
    }

    public boolean recalculateAllColours() {
        return false;
    }

    /**
     * Converts Lab to XYZ against a D65 white, then applies a linear matrix to sRGB, gamma
     * encoding and clamping to 0–1. For example, L=100, a=b=0 gives x=y=z=1 before white scaling
     * and about (1, 1, 1) out, while L=0 gives (0, 0, 0). destinationRgbArray needs at least three
     * elements.
     */
    public boolean convertLab2RGB(double L, double a, double b, float[] destinationRgbArray) throws Exception {
        // Convert to Y / Yw
        double y = (L + 16) / 116;
        double x = a / 500 + y;
        double z = y - b / 200;

        // Each value is cubed above the 0.008856 threshold and otherwise mapped through the linear
        // segment. At L=0, y is 16/116, and the linear branch returns 0.
        if (Math.pow(y, 3) > 0.008856) {
             y = Math.pow(y, 3);
        } else {
            y = (y - 16.0 / 116) / 7.787;
        }

        if (Math.pow(x, 3) > 0.008856) {
            x = Math.pow(x, 3);
        } else {
            x = (x - 16.0 / 116) / 7.787;
        }

        if (Math.pow(z, 3) > 0.008856) {
            z = Math.pow(z, 3);
        } else {
            z = (z - 16.0 / 116) / 7.787;
        }

        x = x * 95.047 / 100;
        y = y * 100 / 100;
        z = z * 108.883 / 100;

        double var_R = 3.2406 * x + (-1.5372) * y + (-0.4986) * z;
        double var_G =  (-0.9689) * x + 1.8758 * y + 0.0415 * z;
        double var_B = 0.0557 * x + (-0.2040) * y + 1.0570 * z;

        // sRGB encoding uses a power curve above 0.0031308 and a linear 12.92 slope below it.
        if (var_R > 0.0031308) {
            var_R = 1.055 * (Math.pow(var_R, ( 1.0 / 2.4 ))) - 0.055;
        } else {
            var_R = 12.92 * var_R;
        }

        if (var_G > 0.0031308) {
            var_G = 1.055 * ( Math.pow(var_G, ( 1.0 / 2.4 ))) - 0.055;
        } else {
            var_G = 12.92 * var_G;
        }

        if (var_B > 0.0031308) {
            var_B = 1.055 * ( Math.pow(var_B, ( 1.0 / 2.4 )) ) - 0.055;
        } else {
            var_B = 12.92 * var_B;
        }

        // Out-of-gamut results are clamped: negatives to 0 here and values above 1 to 1 below.
        if (var_R < 0.0) {
            var_R = 0;
        }

        if (var_G < 0.0) {
            var_G = 0;
        }

        if (var_B < 0.0) {
            var_B = 0;
        }

        float computedRed = (float) (var_R > 1.0 ? 1.0 : var_R);
        float computedGreen = (float) (var_G > 1.0 ? 1.0 : var_G);
        float computedBlue = (float) (var_B > 1.0 ? 1.0 : var_B);

        // Store computed values in resulting array
        destinationRgbArray[0] = computedRed;
        destinationRgbArray[1] = computedGreen;
        destinationRgbArray[2] = computedBlue;

        return true;
    }

    /**
     * Expects 0–255 channels and weights the squared differences: red by 2 + meanRed/256, green by
     * 4 and blue by 2 + (255 − meanRed)/256. A match needs a distance strictly below deltaE. For
     * example, (255,0,0) against (250,0,0) gives meanRed 252.5, a red weight of about 2.99 and a
     * distance of about 8.64, so deltaE 10 matches and 8 does not.
     */
    public boolean colorsWithinDeltaE(double deltaE, double R1, double G1, double B1, double R2, double G2, double B2) {
        // weighted ("redmean") RGB distance
        double meanRed = (R1 + R2) / 2;

        // Each difference is truncated toward zero, so 0.9 counts as 0.
        double deltaR = (int)(R1 - R2);
        double deltaG = (int)(G1 - G2);
        double deltaB = (int)(B1 - B2);

        double distance = Math.sqrt((meanRed / 256 + 2) * deltaR * deltaR
                + 4 * deltaG * deltaG
                + ((255 - meanRed) / 256 + 2) * deltaB * deltaB);

        // Match if distance is below a specific value
        return distance < deltaE;
    }

    /**
     * Expects 0–255 channels. It linearizes sRGB, maps to XYZ, divides by the D65 white and
     * applies the Lab f function. For example, (255,255,255) gives L=100 with a and b near 0, and
     * (0,0,0) gives L=0, a=0, b=0.
     */
    public double[] rgb2lab(double R, double G, double B) {
        double r, g, b, X, Y, Z, fx, fy, fz, xr, yr, zr;
        double var_R, var_G, var_B;
        double Ls, as, bs;
        double eps = 0.008856;
        double k = 7.787037;  // slope of the linear segment

        // using white Illuminant D65
        double Xr = 0.95047;  // reference white
        double Yr = 1.0; // reference white
        double Zr = 1.08883; // reference white

        r = R/255.0; //R 0..1
        g = G/255.0; //G 0..1
        b = B/255.0; //B 0..1

        // assuming sRGB (D65)
        var_R = ( r <= 0.04045 ) ? r/12.92 : Math.pow((r+0.055)/1.055, 2.4);
        var_G = ( g <= 0.04045 ) ? g/12.92 : Math.pow((g+0.055)/1.055, 2.4);
        var_B = ( b <= 0.04045 ) ? b/12.92 : Math.pow((b+0.055)/1.055, 2.4);

        X = 0.4124564 * var_R + 0.3575761 * var_G + 0.1804375 * var_B;
        Y = 0.2126729 * var_R + 0.7151522 * var_G + 0.0721750 * var_B;
        Z = 0.0193339 * var_R + 0.1191920 * var_G + 0.9503041 * var_B;

        xr = X/Xr;
        yr = Y/Yr;
        zr = Z/Zr;

        fx =  ( xr > eps ) ?  Math.pow(xr, 1.0 / 3.0) : k * xr + 16.0 / 116.0 ;
        fy =  ( yr > eps ) ?  Math.pow(yr, 1.0 / 3.0) : k * yr + 16.0 / 116.0 ;
        fz =  ( zr > eps ) ?  Math.pow(zr, 1.0 / 3.0) : k * zr + 16.0 / 116.0 ;

        Ls = ( 116.0 * fy ) - 16.0;
        as = 500 * ( fx - fy );
        bs = 200 * ( fy - fz );

        double[] result = { Ls, as, bs };

        return result;
    }
}
