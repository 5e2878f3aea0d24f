/*
 * Index arithmetic for an interleaved vertex layout: each getter returns where one component of
 * vertex n sits in a flat float array, so callers need no hard-coded offsets. The class can't be
 * instantiated.
 */
package com.meldenex.common.gl;

/**
 * Indices into a float array of full vertices, 11 floats each: position x, y, z, normal x, y, z,
 * texture u, v and tangent x, y, z.
 */
public final class VertexFull {
    /**
     * The stride; every offset below assumes all eleven components, so changing the layout means
     * changing the stride and the getters together.
     */
    private static final int FLOATS = 11;

    public static int getX(int vertex) {
        // Vertex 2 starts at 2 * 11 = 22; its v is at 22 + 7 = 29 and its tangent z at 22 + 10 =
        // 32.
        return vertex * FLOATS;
    }

    public static int getY(int vertex) {
        return vertex * FLOATS + 1;
    }

    public static int getZ(int vertex) {
        return vertex * FLOATS + 2;
    }

    public static int getNX(int vertex) {
        return vertex * FLOATS + 3;
    }

    public static int getNY(int vertex) {
        return vertex * FLOATS + 4;
    }

    public static int getNZ(int vertex) {
        return vertex * FLOATS + 5;
    }

    public static int getU(int vertex) {
        return vertex * FLOATS + 6;
    }

    public static int getV(int vertex) {
        return vertex * FLOATS + 7;
    }

    public static int getTX(int vertex) {
        return vertex * FLOATS + 8;
    }

    public static int getTY(int vertex) {
        return vertex * FLOATS + 9;
    }

    public static int getTZ(int vertex) {
        return vertex * FLOATS + 10;
    }

    /**
     * A private constructor, since the class has only static methods.
     */
    private VertexFull() {
    }
}
