/*
 * Holds the size of a texture together with a holder that its GL name is written into.
 */
package com.meldenex.common.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * A GL texture: its pixel size and a one-entry buffer for its GL name (0 until generated).
 */
public class TextureInfo {
    public final int width;
    public final int height;
    /**
     * A direct, native-order buffer of one int, the form that GLES20 calls taking an IntBuffer can
     * write the name into.
     */
    public final IntBuffer name = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();

    public TextureInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
