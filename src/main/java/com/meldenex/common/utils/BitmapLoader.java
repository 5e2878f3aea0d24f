/*
 * Decodes an image behind a Uri into a Bitmap and reports each failure as the checked
 * BitmapLoadException. load opens the stream through StreamOpener, decodes it and closes it. By
 * default it then passes the result to stretchBitmap, which turns an exactly 512×512 image into a
 * 1024×1024 mirrored tile and returns any other size untouched.
 */
package com.meldenex.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class BitmapLoader {
    private static final Logger LOG = Logger.getLogger(BitmapLoader.class.getName());

    public static class BitmapLoadException extends IOException {
        public BitmapLoadException(String message) {
            super(message);
        }

        public BitmapLoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static Bitmap load(Context context, Uri bitmapUri) throws BitmapLoadException {
        // This overload always requests stretching.
        return load(context, bitmapUri, true);
    }

    public static Bitmap load(Context context, Uri bitmapUri, boolean stretch) throws BitmapLoadException {
        Bitmap bmp = null;
        InputStream is = null;
        try {
            is = StreamOpener.open(context, bitmapUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Disables density scaling, so the decoded size matches the file; the exact 512×512
            // test below relies on this.
            options.inScaled = false;
            bmp = BitmapFactory.decodeStream(is, null, options);
        } catch (OutOfMemoryError e) {
            throw new BitmapLoadException("Can't load bitmap from: " + bitmapUri, e);
        } catch (IOException e) {
            throw new BitmapLoadException("Can't load bitmap from: " + bitmapUri, e);
        } finally {
            // The stream is closed on success and on failure, and an error while closing is
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }

        // decodeStream returns null for data it cannot decode, and that case also becomes
        // BitmapLoadException.
        if (bmp == null) {
            throw new BitmapLoadException("Can't decode bitmap from: " + bitmapUri);
        }

        if (stretch) {
            bmp = stretchBitmap(bmp);
        }

        return bmp;
    }


    private static Bitmap stretchBitmap(Bitmap bitmap) {
        if (bitmap.getHeight() != 512 || bitmap.getWidth() != 512) {
            return bitmap;
        }

        Bitmap stretchedBitmap = Bitmap.createBitmap(bitmap.getWidth() * 2, bitmap.getHeight() * 2, bitmap.getConfig());
        Matrix original = new Matrix();
        Matrix vertical = new Matrix();
        Matrix horizontal = new Matrix();
        Matrix vertiHorizon = new Matrix();
        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();
        float scaleWidth = ((float) newWidth);
        float scaleHeight = ((float) newHeight);
        // The original fills the top-left quadrant. "vertical" mirrors x about 512 (x → 1024 − x)
        // into the right half, and "horizontal" mirrors y into the bottom half. vertiHorizon flips
        // both axes about 256 and then shifts by 512 into the bottom-right, so each seam meets its
        // mirror image.
        vertical.postScale(-1, 1, scaleWidth, scaleHeight / 2);
        horizontal.postScale(1, -1, scaleWidth / 2, scaleHeight);
        vertiHorizon.postScale(-1, -1, scaleWidth / 2, scaleHeight / 2);
        vertiHorizon.postTranslate(newWidth, newHeight);

        Canvas stretchedCanvas = new Canvas(stretchedBitmap);
        stretchedCanvas.drawBitmap(bitmap, original, null);
        stretchedCanvas.drawBitmap(bitmap, vertical, null);
        stretchedCanvas.drawBitmap(bitmap, horizontal, null);
        stretchedCanvas.drawBitmap(bitmap, vertiHorizon, null);

        return stretchedBitmap;
    }

    private BitmapLoader() {
        // NOP
    }
}
