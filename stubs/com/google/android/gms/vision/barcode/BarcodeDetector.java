/*
 * Stand-in for Play services Vision's BarcodeDetector: it keeps its processor, and a caller hands
 * detected barcodes to that processor.
 * The barcode detector runs in Play services and the camera is a device, neither of which is here.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * Ignored, so no formats are filtered here, unlike the real builder.
         */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
