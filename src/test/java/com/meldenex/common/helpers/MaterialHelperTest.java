/*
 * Checks which foil material MaterialHelper.createMaterial builds for each material type of a
 * colour card, and what it falls back to when textures are absent or fail to load. card() builds a
 * foil of selector 7 that names a weave blob and a normal map blob. When asked, it also writes a
 * file at each texture's foil path so the foil counts as downloaded.
 */
package com.meldenex.common.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.meldenex.carwrapper.android.App;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.gl.materials.BumpFoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiber2FoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiberFoilMaterial;
import com.meldenex.common.gl.materials.MateColorFoilMaterial;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MaterialHelperTest {

    private App app;
    private MaterialHelper helper;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        app = App.get(context);
        helper = new MaterialHelper(context, app.getTextureCache("test"), app.getShaderCache("test"), app.getAppSettings());
    }

    /** A foil of the given type, with its weave and normal map downloaded when asked. */
    private ColourCard card(long id, MaterialType type, boolean downloaded) throws IOException {
        // Each test card uses its own id, so texture files written for one card never make another
        // look downloaded.
        ColourCard card = new ColourCard(app.getAppSettings(), id, 0.2f, 0.2f, 0.2f, "Foil", "F" + id, null, type);
        card.selectorId = 7;
        card.textures = new HashMap<>();
        for (String texture : new String[] {MaterialHelper.TEXTURE_WEAVE, MaterialHelper.TEXTURE_NORMAL_MAP}) {
            card.textures.put(texture, "blob-" + texture);
            if (downloaded) {
                // Only the file's existence is set up here; its content is a single byte.
                Files.write(new FileManager(app).getFoilFile(7, id, texture).toPath(), new byte[] {1});
            }
        }
        return card;
    }

    @Test
    public void eachMaterialTypeGetsItsMaterial() throws IOException {
        assertEquals(MateColorFoilMaterial.class, helper.createMaterial(card(1, MaterialType.BasicColor, true), 256, 256).getClass());
        assertEquals(CarbonFiberFoilMaterial.class, helper.createMaterial(card(2, MaterialType.Carbon01, true), 256, 256).getClass());
        assertEquals(CarbonFiber2FoilMaterial.class, helper.createMaterial(card(3, MaterialType.Carbon02, true), 256, 256).getClass());
        assertEquals(BumpFoilMaterial.class, helper.createMaterial(card(4, MaterialType.Bump, true), 256, 256).getClass());
        // Metalized gets the same plain colour material as BasicColor.
        assertEquals(MateColorFoilMaterial.class, helper.createMaterial(card(5, MaterialType.Metalized, true), 256, 256).getClass());
    }

    @Test
    public void texturedFoilWithoutItsTexturesIsPlainColour() throws IOException {
        // Without the texture files on disk, a Carbon02 foil is built as plain colour instead of
        // its textured class.
        assertEquals(MateColorFoilMaterial.class, helper.createMaterial(card(6, MaterialType.Carbon02, false), 256, 256).getClass());

        // A texture that doesn't load (here, with no GPU) leaves the foil not ready, so it draws as
        // its fallback.
        BaseFoilMaterial bump = helper.createMaterial(card(8, MaterialType.Bump, true), 256, 256);
        // The bump material is still created, but it is not ready and carries a plain colour
        // fallback.
        assertFalse(bump.isReady());
        assertSame(MateColorFoilMaterial.class, bump.fallbackMaterial.getClass());
    }
}
