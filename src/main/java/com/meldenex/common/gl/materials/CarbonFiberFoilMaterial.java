/*
 * A textured foil material. Subclasses add entries to texturesPaths; isReady checks the program id
 * and asks TextureCache for each texture, which loads it on first request;
 * bindMaterialSpecificShaderUniforms binds the colour and the environment through
 * MateColorFoilMaterial and then each texture in turn; unbind clears the same units in reverse
 * order. The fallback is a MateColorFoilMaterial built from the same card and size.
 */
package com.meldenex.common.gl.materials;

import android.net.Uri;
import android.opengl.GLES20;

import com.meldenex.common.R;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.core.GLTexture;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.ColourCard;

import java.util.Map;

/**
 * A carbon fibre foil: the card's colour times its weave texture. It is ready once its textures
 * have loaded; until then it draws as its fallback, the plain colour.
 */
public class CarbonFiberFoilMaterial extends BaseFoilMaterial {

    /**
     * These keys double as sampler uniform names and, with the USE_ prefix, as flag names, so
     * renaming one means renaming it in the shader too.
     */
    static final String TEXTURE_DIFFUSE = "TEXTURE_DIFFUSE";
    static final String TEXTURE_NORMAL = "TEXTURE_NORMAL";

    public CarbonFiberFoilMaterial(TextureCache textureCache, ShaderCache shaderCache, ColourCard colourCard,
                                   float width, float height, Uri weaveTexture) {
        this(textureCache, shaderCache, colourCard, width, height);
        texturesPaths.put(TEXTURE_DIFFUSE, weaveTexture);
    }

    /**
     * Subclasses put their textures into texturesPaths, keyed by the sampler that reads them.
     */
    CarbonFiberFoilMaterial(TextureCache textureCache, ShaderCache shaderCache, ColourCard colourCard,
                            float width, float height) {
        super(textureCache, shaderCache, colourCard, width, height);
        // A failed build leaves glslProgram at 0, which keeps isReady false.
        glslProgram = shaderCache.getProgram(R.raw.shader_vertex, R.raw.shader_fragment_texture);
        fallbackMaterial = new MateColorFoilMaterial(textureCache, shaderCache, colourCard, width, height);
    }

    @Override
    public boolean isReady() {
        if (glslProgram == 0) {
            return false;
        }
        for (Uri uri : texturesPaths.values()) {
            // The first call can block while the texture decodes; a texture that failed to load
            // stays not ready until the cache is cleared, so this material stays not ready as
            // well.
            if (!textureCache.getTexture(uri, true).ready) {
                return false;
            }
        }
        return true;
    }

    /**
     * Binds each texture, from unit 1 on, to the sampler of its key and sets that sampler's USE_
     * flag. A sampler this material has no texture for keeps its flag at 0.
     */
    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo environmentMap, TextureInfo perpetualTexture,
                                                   float environmentStrength) {
        MateColorFoilMaterial.bindColourAndEnvironment(glslProgram, diffuseColor, environmentMap);
        // Both flags are reset first because programs are shared through ShaderCache and uniforms
        // keep their values, so a flag left at 1 by another material would otherwise carry over.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "USE_" + TEXTURE_DIFFUSE), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "USE_" + TEXTURE_NORMAL), 0);
        // Unit 0 holds the environment cube map, so textures start at unit 1; with two textures
        // they get units 1 and 2.
        int unit = 1;
        for (Map.Entry<String, Uri> entry : texturesPaths.entrySet()) {
            GLTexture texture = textureCache.getTexture(entry.getValue(), true);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            // Reads the GL name from tex, so this should only be called once isReady has returned
            // true.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.tex.name.get(0));
            GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, entry.getKey()), unit);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "USE_" + entry.getKey()), 1);
            unit++;
        }
    }

    @Override
    public void unbindMaterialSpecificShaderUniforms() {
        // Walks from unit size down to unit 1, matching the units that bind used.
        for (int unit = texturesPaths.size(); unit >= 1; unit--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Ends with unit 0 active and its cube map cleared, undoing bindColourAndEnvironment.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
    }
}
