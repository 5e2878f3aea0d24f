package com.meldenex.carwrapper.android.utils;

import java.nio.ByteBuffer;

/**
 * Vertex helpers implemented in the native library cwr.
 */
public class VertexUtils {

    static {
        // The library loads when the class initializes. If it is missing, the first use of the
        // class fails with UnsatisfiedLinkError.
        System.loadLibrary("cwr");
    }

    /**
     * Native conversion of vertex data from {@code src} into {@code dst}.
     */
    public static native void convertVertices(ByteBuffer src, ByteBuffer dst, int vertexCount,
                                       int dstStride, int srcStride, int targetOffset, float scale, float shift);

    private static native void nativeGetMinMaxVertex(ByteBuffer verts, int stride, int vertexCount, Point3D min, Point3D max);

    public static void getMinMaxVertex(ByteBuffer verts, int stride, Point3D min, Point3D max) {
        // stride is counted in floats of 4 bytes each
        nativeGetMinMaxVertex(verts, stride, verts.remaining() / (stride * 4), min, max);
    }

}
