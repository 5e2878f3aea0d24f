/*
 * Picks and builds the GL material that draws a foil from its colour card. createMaterial first
 * looks up the weave and the normal map through getTexture, which yields a file Uri only when the
 * card lists that texture and the file already exists on disk under the card's selector id and id.
 * The card's materialType then chooses a textured material, each taking both caches. Any case
 * whose textures are missing falls through to the plain colour material.
 */
package com.meldenex.common.helpers;

import android.content.Context;
import android.net.Uri;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.gl.materials.BumpFoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiber2FoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiberFoilMaterial;
import com.meldenex.common.gl.materials.MateColorFoilMaterial;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.FileManager;

import java.io.File;

/**
 * Makes the GL material for a foil. Must run on the thread of the caches' GL context.
 */
public class MaterialHelper {

    /**
     * The names, among a foil's textures, of a carbon weave and of a normal map.
     */
    public static final String TEXTURE_WEAVE = "weave";
    public static final String TEXTURE_NORMAL_MAP = "normal_map";

    private final TextureCache textureCache;
    private final ShaderCache shaderCache;
    private final FileManager fileManager;

    public MaterialHelper(Context context, TextureCache textureCache, ShaderCache shaderCache,
                          IAppSettings appSettings) {
        this.textureCache = textureCache;
        this.shaderCache = shaderCache;
        this.fileManager = new FileManager(context);
    }

    /**
     * Carbon01 takes the weave, Carbon02 the weave and the normal map, and Bump the normal map.
     * Every other type, and one whose textures aren't downloaded, is a plain colour.
     */
    public BaseFoilMaterial createMaterial(ColourCard colourCard, float width, float height) {
        // Both textures are looked up before the switch whatever the type, so a plain-colour card
        // also checks the disk twice.
        Uri weave = getTexture(colourCard, TEXTURE_WEAVE);
        Uri normalMap = getTexture(colourCard, TEXTURE_NORMAL_MAP);
        switch (colourCard.materialType) {
            case Carbon01:
                if (weave != null) {
                    return new CarbonFiberFoilMaterial(textureCache, shaderCache, colourCard, width, height, weave);
                }
                // break, not return: a Carbon01 card whose weave file is absent ends at the plain
                // colour material below.
                break;
            case Carbon02:
                // Carbon02 needs both textures; with only one of them present it is drawn as a
                // plain colour.
                if (weave != null && normalMap != null) {
                    return new CarbonFiber2FoilMaterial(textureCache, shaderCache, colourCard, width, height,
                            weave, normalMap);
                }
                break;
            case Bump:
                if (normalMap != null) {
                    return new BumpFoilMaterial(textureCache, shaderCache, colourCard, width, height, normalMap);
                }
                break;
            default:
                break;
        }
        return new MateColorFoilMaterial(textureCache, shaderCache, colourCard, width, height);
    }

    private Uri getTexture(ColourCard colourCard, String name) {
        // A card with no texture map, or one that doesn't list this name, gets null without
        // touching the disk.
        if (colourCard.textures == null || !colourCard.textures.containsKey(name)) {
            return null;
        }
        File file = fileManager.getFoilFile(colourCard.selectorId, colourCard.id, name);
        // A listed texture still counts as absent until its file exists.
        return file.exists() ? Uri.fromFile(file) : null;
    }
}
