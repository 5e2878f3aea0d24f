/*
 * Stand-in for Play services Vision's Barcode: one detected code and its text.
 * The barcode detector runs in Play services and the camera is a device, neither of which is here.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public int format;
    public String displayValue;

    public Barcode(int format, String displayValue) {
        this.format = format;
        this.displayValue = displayValue;
    }
}
