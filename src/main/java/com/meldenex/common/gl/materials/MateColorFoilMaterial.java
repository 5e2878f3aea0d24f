/*
 * A plain-colour material. It keeps a copy of its starting colour so that calibrateMaterial can
 * recompute diffuseColor from that copy; binding sets the colour uniform and the environment cube
 * map on unit 0 through bindColourAndEnvironment, which the carbon material calls too.
 */
package com.meldenex.common.gl.materials;

import android.opengl.GLES20;

import com.meldenex.common.R;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.helpers.CalibrationUtils;
import com.meldenex.common.model.ColourCard;

/**
 * A plain colour foil. It needs no texture, so it is always ready.
 */
public class MateColorFoilMaterial extends BaseFoilMaterial {

    /**
     * The colour before calibration; diffuseColor is always rewritten from this copy.
     */
    private final float[] uncalibratedColor;

    /**
     * A colour alone, such as a car part's own: r, g, b and alpha from 0 to 1.
     */
    public MateColorFoilMaterial(ShaderCache shaderCache, float red, float green, float blue, float alpha) {
        // Uses another BaseFoilMaterial constructor, with no texture cache and no colour card.
        super(null, shaderCache, 0, 0);
        diffuseColor = new float[]{red, green, blue, alpha};
        // A clone, so that calibration writing into diffuseColor leaves the saved copy unchanged.
        uncalibratedColor = diffuseColor.clone();
        glslProgram = shaderCache.getProgram(R.raw.shader_vertex, R.raw.shader_fragment);
    }

    public MateColorFoilMaterial(TextureCache textureCache, ShaderCache shaderCache, ColourCard colourCard,
                                 float width, float height) {
        super(textureCache, shaderCache, colourCard, width, height);
        // Here diffuseColor was set by the base constructor, so the copy can only be taken after
        // super returns.
        uncalibratedColor = diffuseColor.clone();
        glslProgram = shaderCache.getProgram(R.raw.shader_vertex, R.raw.shader_fragment);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Sets the colour from the colour this material was made with, so calling it again doesn't add
     * up.
     */
    public void calibrateMaterial(float[] calibration) {
        // Only r, g and b are copied, so alpha keeps its value. With red 0.5 and gain 1.5 the
        // result is 0.75, and a second call gives 0.75 again rather than 1.125 clamped to 1; a
        // null calibration restores the starting colour.
        System.arraycopy(CalibrationUtils.calibrate(uncalibratedColor, calibration), 0, diffuseColor, 0, 3);
    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo environmentMap, TextureInfo perpetualTexture,
                                                   float environmentStrength) {
        bindColourAndEnvironment(glslProgram, diffuseColor, environmentMap);
    }

    @Override
    public void unbindMaterialSpecificShaderUniforms() {
        // Clears the cube map that bind left on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
    }

    /**
     * Sets MATERIAL_COLOR_DIFFUSE and binds the environment cube map, where there is one, to unit 0
     * for ENVIRONMENT_MAP.
     */
    static void bindColourAndEnvironment(int program, float[] colour, TextureInfo environmentMap) {
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "MATERIAL_COLOR_DIFFUSE"), 1, colour, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Without an environment map, name 0 is bound, which unbinds any cube map left on unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, environmentMap == null ? 0 : environmentMap.name.get(0));
        // The sampler reads unit 0, the unit made active just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "ENVIRONMENT_MAP"), 0);
    }
}
