/*
 * Has two textures where the first carbon foil has one, and reuses all of its shader, readiness
 * and binding logic.
 */
package com.meldenex.common.gl.materials;

import android.net.Uri;

import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.ColourCard;

/**
 * The second carbon fibre foil: a weave texture with a normal map that gives it relief.
 */
public class CarbonFiber2FoilMaterial extends CarbonFiberFoilMaterial {

    public CarbonFiber2FoilMaterial(TextureCache textureCache, ShaderCache shaderCache, ColourCard colourCard,
                                    float width, float height, Uri weaveTexture, Uri normalTexture) {
        super(textureCache, shaderCache, colourCard, width, height);
        // With two entries, binding uses units 1 and 2 and unbinding clears both; which texture
        // gets which unit follows the iteration order of texturesPaths.
        texturesPaths.put(TEXTURE_DIFFUSE, weaveTexture);
        texturesPaths.put(TEXTURE_NORMAL, normalTexture);
    }
}
