/*
 * Shadows GLES20 for the designer tests. A test sets partUnderPoint before a pick, then reads
 * readX and readY, and may read elementDraws. All fields are static, so their values carry across
 * activities and tests until a test sets them again.
 */
package com.meldenex.carwrapper.android;

import android.opengl.GLES20;

import com.meldenex.common.gl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * The host's GPU as far as the tests need it: the pixel read back from the picking frame holds the
 * picking colour of the car part that the test puts under it, linked programs and buffers have
 * names, and it counts what is drawn by elements.
 */
@Implements(GLES20.class)
public class HostGpu extends ShadowGLES20 {

    /** The 1-based index of the part under every point, 0 for none. */
    static int partUnderPoint;
    static int readX;
    static int readY;
    public static int elementDraws;
    private static int buffers;

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        // Kept so a test can check how a window point was turned into GL coordinates, whose y runs
        // up from the bottom.
        readX = x;
        readY = y;
        float[] rgb = new float[4];
        // Encoded by GLUtils.encodeNumber into 0..1 floats. Each of the first three is rounded
        // from x*255 into a byte at index 0, 1 and 2, and the fourth byte is left as it was.
        GLUtils.encodeNumber(partUnderPoint, rgb);
        ((ByteBuffer) pixels).put(0, (byte) Math.round(rgb[0] * 255)).put(1, (byte) Math.round(rgb[1] * 255)).put(2, (byte) Math.round(rgb[2] * 255));
    }

    @Implementation
    protected static boolean glIsProgram(int program) {
        // Zero is GL's name for no program; any other name counts as linked.
        return program != 0;
    }

    @Implementation
    protected static void glGenBuffers(int n, IntBuffer names) {
        // Names start at 1 and keep rising, because buffers is never reset. Each name is written
        // at the buffer's position without moving it.
        names.put(names.position(), ++buffers);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        elementDraws++;
    }
}
