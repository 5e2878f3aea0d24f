/*
 * Holds a foil material together with a four-float colour array.
 */
package com.meldenex.carwrapper.android.gl;

import com.meldenex.common.gl.materials.BaseFoilMaterial;

public class CarMaterial {

    BaseFoilMaterial material;

    float[] colour = new float[4];
}
