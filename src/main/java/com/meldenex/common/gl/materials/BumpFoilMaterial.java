/*
 * Reuses the carbon material's shader and binding, adding only a normal map; with no diffuse
 * entry, USE_TEXTURE_DIFFUSE stays 0 and the card's colour is drawn untextured.
 */
package com.meldenex.common.gl.materials;

import android.net.Uri;

import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.ColourCard;

/**
 * A structured foil: the card's colour on a surface bent by a normal map. It loads and binds its
 * texture like the carbon foils.
 */
public class BumpFoilMaterial extends CarbonFiberFoilMaterial {

    public BumpFoilMaterial(TextureCache textureCache, ShaderCache shaderCache, ColourCard colourCard,
                            float width, float height, Uri normalTexture) {
        super(textureCache, shaderCache, colourCard, width, height);
        // This goes through the package-private constructor, so no weave texture is registered.
        texturesPaths.put(TEXTURE_NORMAL, normalTexture);
    }
}
