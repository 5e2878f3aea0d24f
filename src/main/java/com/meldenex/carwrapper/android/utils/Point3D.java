/*
 * A mutable point of three public floats that are written directly by field name.
 */
package com.meldenex.carwrapper.android.utils;

/**
 * A point in model space. The native library writes x, y and z by name.
 */
public class Point3D {
    public float x;
    public float y;
    public float z;

    /**
     * Sets all three coordinates to one value; for example, set(0) puts the point at the origin.
     */
    public void set(float value) {
        x = y = z = value;
    }
}
