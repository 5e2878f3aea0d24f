/*
 * Checks the native vertex helpers on two hand-written 12-float vertices. It covers the per-axis
 * bounds of their positions and their packing into 16 shorts per vertex, with each float group
 * padded to four shorts.
 */
package com.meldenex.carwrapper.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A JVM loads the native library into one class loader only, so this test runs in the Robolectric
 * sandbox, of native graphics, that the designer's and CarMesh's tests load it in too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VertexUtilsTest {

    /** Two model vertices of 12 floats: position, normal, normal map, texture coordinates. */
    private static ByteBuffer vertices() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(2 * 48).order(ByteOrder.nativeOrder());
        buffer.asFloatBuffer().put(new float[] {
                1.5f, -2f, 100f, 0, 0, 1, 1, 0, 0, 1, 0.25f, -0.5f,
                -30f, 4f, -0.4f, 0, -1, 0, 0, 0.5f, 0, -1, 1, 0});
        return buffer;
    }

    @Test
    public void boundsSpanNegativeAndPositiveCoordinates() {
        // Bounds use only the first three floats of each vertex. The min (-30, -2, -0.4) takes
        // each axis from whichever vertex is lower.
        Point3D min = new Point3D();
        Point3D max = new Point3D();
        VertexUtils.getMinMaxVertex(vertices(), 12, min, max);
        assertArrayEquals(new float[] {-30f, -2f, -0.4f}, new float[] {min.x, min.y, min.z}, 0f);
        assertArrayEquals(new float[] {1.5f, 4f, 100f}, new float[] {max.x, max.y, max.z}, 0f);
    }

    @Test
    public void convertedVerticesAreScaledShortsInFourShortSlots() {
        ByteBuffer converted = ByteBuffer.allocateDirect(2 * 32).order(ByteOrder.nativeOrder());
        // The arguments CarMesh passes: 32-byte packed vertex, 12 floats a model vertex, second
        // slot pair at byte 16, positions times 13 and texture coordinates times 3200.
        VertexUtils.convertVertices(vertices(), converted, 2, 32, 12, 16, 13f, 3200f);
        // Worked trace for the first vertex: 1.5 × 13 = 19.5 rounds to 20, 100 × 13 = 1300, a unit
        // normal component becomes 32767, and 0.25 × 3200 = 800, with each group padded with zeros
        // to four shorts.
        short[] shorts = new short[32];
        converted.asShortBuffer().get(shorts);
        // In the second vertex, -0.4 × 13 = -5.2 becomes -5, and 0.5 × 32767 = 16383.5 becomes
        // 16384.
        assertArrayEquals(new short[] {
                20, -26, 1300, 0, 0, 0, 32767, 0, 32767, 0, 0, 32767, 800, -1600, 0, 0,
                -390, 52, -5, 0, 0, -32767, 0, 0, 0, 16384, 0, -32767, 3200, 0, 0, 0}, shorts);
        // The conversion leaves the target buffer's position at zero, so it can be read from the
        // start without a rewind.
        assertEquals(0, converted.position());
    }
}
