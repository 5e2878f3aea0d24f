/*
 * Feeds FoilsParser.parseFoils hand-written JSON and checks the ColourCard fields it fills:
 * material type, lights, thumbnail key and search string. foil builds one foil's JSON from an id,
 * a material type code and the inner text of its lights array, and LIGHT is one light.
 */
package com.meldenex.common.model.parsers;

import static org.junit.Assert.assertEquals;

import com.meldenex.carwrapper.android.App;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.LightData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoilsParserTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    private static String foil(long id, int materialType, String lights) {
        // The id also makes the name "Foil id", the code "Cid" and the order, so foil 1 has code
        // C1.
        return "{\"id\":" + id + ",\"names\":{\"en\":\"Foil " + id + "\"},\"code\":\"C" + id + "\",\"ralCode\":\"9010\","
                + "\"materialType\":" + materialType + ",\"order\":" + id + ",\"diffuseColorLab_L\":\"50\","
                + "\"diffuseColorLab_a\":\"10\",\"diffuseColorLab_b\":\"-20\",\"seriesSubcategory\":{\"en\":\"Gloss\"},"
                + "\"defaultLanguage\":\"en\",\"textures\":{\"color_fan_thumbnail\":\"blob" + id + "\"},\"checksums\":{},"
                + "\"customInfo\":{},\"sceneParameters\":{\"lights\":[" + lights + "]}}";
    }

    private static final String LIGHT = "{\"diffuseColour\":[255,128,0],\"specularColour\":[255,255,255],\"specularExponent\":\"30\"}";

    /**
     * Foil 1 has type code 1 and two lights; foil 2 has type code 9 and an empty lights array.
     */
    private final String json = "[" + foil(1, 1, LIGHT + "," + LIGHT) + "," + foil(2, 9, "") + "]";

    @Test
    public void foilsComeWithTheirMaterialTypesAndLights() throws Exception {
        List<ColourCard> foils = FoilsParser.parseFoils(app.getAppSettings(), json, 4L);

        assertEquals(MaterialType.BasicColor, foils.get(0).materialType);
        assertEquals(MaterialType.Metalized, foils.get(1).materialType);
        // The second light (index 1) is expected to carry name 1.
        LightData light = foils.get(0).lights.get(1);
        assertEquals(1, light.name);
        // Colour channels from 0 to 255 become fractions: 128 gives 128 / 255, about 0.502.
        assertEquals(128 / 255f, light.diffuseGreen, 1e-6);
        assertEquals(30f, light.specularExponent, 0);
        assertEquals(0, foils.get(1).lights.size());
        assertEquals("blob1", foils.get(0).colorFanThumbnailBlobKey);
        // The search text is the lower-cased code, RAL code and name, each followed by a comma
        // after a leading one: C1, 9010 and Foil 1 give ",c1,9010,foil 1,".
        assertEquals(",c1,9010,foil 1,", foils.get(0).search);
        // Without materialParameters the metalized values are absent
        assertEquals(-1f, foils.get(0).metalizedDistortion, 0);
    }

    @Test
    public void aFoilWithoutNamesIsFoundByItsCodes() throws Exception {
        String unnamed = foil(3, 1, "").replace("\"names\":{\"en\":\"Foil 3\"},", "");

        List<ColourCard> foils = FoilsParser.parseFoils(app.getAppSettings(), "[" + unnamed + "]", 4L);

        // With no names, nothing is added after the RAL code, not even an empty slot.
        assertEquals(",c3,9010,", foils.get(0).search);
    }

}
