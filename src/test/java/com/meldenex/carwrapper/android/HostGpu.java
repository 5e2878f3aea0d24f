package com.meldenex.carwrapper.android;

import android.opengl.GLES20;

import com.meldenex.common.gl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The host's GPU as far as the designer's picking needs it: the pixel read back from the picking
 * frame holds the picking colour of the car part that the test puts under it.
 */
@Implements(GLES20.class)
public class HostGpu extends ShadowGLES20 {

    /** The 1-based index of the part under every point, 0 for none. */
    static int partUnderPoint;
    static int readX;
    static int readY;

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        readX = x;
        readY = y;
        float[] rgb = new float[4];
        GLUtils.encodeNumber(partUnderPoint, rgb);
        ((ByteBuffer) pixels).put(0, (byte) Math.round(rgb[0] * 255)).put(1, (byte) Math.round(rgb[1] * 255)).put(2, (byte) Math.round(rgb[2] * 255));
    }
}
