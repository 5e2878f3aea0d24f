/*
 * Describes one colour card and turns it into display values: raw RGB channels pass through an
 * optional calibration array to give calibrated channels, a packed colour, a black-or-white font
 * colour and a fallback bitmap. createThumbnail loads the card's image file or falls back to a
 * solid swatch, masks it into a rounded square and keeps it in image, which recycle or close
 * frees. Shop links are stored as one string and parsed lazily into a per-language map that
 * setUrlShop invalidates. Every constructor funnels into the nine-argument one.
 */
package com.meldenex.common.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.R;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.helpers.CalibrationUtils;
import com.meldenex.common.utils.BitmapLoader;
import com.meldenex.common.utils.ColorManager;
import com.meldenex.common.utils.FileManager;

import java.io.Closeable;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ColourCard implements Closeable {
    public static final String NOT_AVAILABLE = "n/a";
    public static final String EMPTY = "empty";
    public static final String HEADER = "header";
    private static final String URL_SHOP_DELIMITER = "#lang=";
    private static final String URL_SHOP_KEY_DEFAULT = "default";

    private final static Logger LOG = Logger.getLogger(ColourCard.class.getName());

    /**
     * Supplies the colour-fan thumbnail setting that getBitmap uses to pick the image file.
     */
    IAppSettings appSettings;
    public long id;

    public long selectorId;
    public String defaultLanguage;
    /**
     * Raw, uncalibrated channels as fractions of 1; the public getters calibrate them and getColor
     * scales them by 255, so reads should go through the getters rather than these fields.
     */
    private float colorRed;
    private float colorGreen;
    private float colorBlue;
    public String title;
    public String name;
    public String brandName;
    public String code;
    public String pantone;
    public float colorLabL;
    public float colorLabA;
    public float colorLabB;
    public String ralCode;
    public MaterialType materialType;
    public long localizationFoilId;
    public List<LightData> lights;

    /**
     * Set by setCalibration and applied by the no-argument colour getters and getFontColor();
     * until set it stays null and is passed to CalibrationUtils as is.
     */
    private float[] calibration;


    public float glitterColourRed;
    public float glitterColourGreen;
    public float glitterColourBlue;


    public float metalizedStrength;
    public float metalizedDistortion;


    public int order;
    public boolean isInGamut;

    public boolean cannotBeDisplayed;

    /**
     * Fixed at construction from the material passed in; later assignments to materialType do not
     * change it.
     */
    public final boolean supportedMaterial;
    public Bitmap image;

    public Map<String, String> names;


    public String foilLang;
    public List<ColourCard> colorCards;
    public int bottomStripViewTag;

    public Map<String, String> textures;
    public Uri textureColorCardsThumbnailUri;
    public Uri textureColorsFanThumbnailUri;

    public String colorFanThumbnailBlobKey;
    public String seriesName;

    public Map<String, String> seriesSubcategory;
    public String localizedSeriesSubcategory;


    public int numberOfHeaders = 0;

    public int weatherResistant;

    /**
     * Cache of parseUrlShop's result; null means not parsed yet, and setUrlShop resets it.
     */
    private HashMap<String, String> shopUrlParts = null;

    public boolean calibratable;
    public String search;
    public String searchMagicWheel;

    public boolean isNew;
    public String localizedCustomInfo;
    public Map<String, String> customInfo;

    public Map<String, String> texturesNames;
    public int texturesCount;
    public String seriesDescription;
    public Map<String, String> checksums;
    public String type;


    /**
     * Last value chosen by getFontColor, overwritten on each call.
     */
    public int m_FontColor = Color.WHITE;

    private String urlShop;

    public List<Integer> foilCardCustomRowsOrder;

    public boolean glossy;
    public int getFontColor() {
        return getFontColor(calibration);
    }

    public ColourCard(IAppSettings appSettings) {
        this(appSettings, -1, 0, 0, 0, null, null, null, MaterialType.BasicColor);
    }

    /**
     * Builds a plain colour from channels in 0..1, scaled to 0..255 for the Lab conversion (0.5
     * becomes 127.5); the glitter and metalized fields then get fixed starting values.
     */
    public ColourCard(IAppSettings appSettings, ColorManager colorManager, float red, float green, float blue) {
        this(appSettings, -1, red, green, blue, null, null, null, MaterialType.BasicColor);
        final double[] lab = colorManager.rgb2lab(255 * red, 255 * green, 255 * blue);
        colorLabL = (float)lab[0];
        colorLabA = (float)lab[1];
        colorLabB = (float)lab[2];

        isInGamut = true;
        glitterColourRed = 1;
        glitterColourGreen = 1;
        glitterColourBlue = 1;
        metalizedStrength = 1;
        metalizedDistortion = -1;
    }

    public ColourCard(IAppSettings appSettings, float red, float green, float blue, String title, String code) {
        this(appSettings, -1, red, green, blue, title, code, null, MaterialType.BasicColor);
    }

    /**
     * Designated constructor; id -1 is what the shorter constructors pass when there is no id, and
     * lights and texturesNames start empty rather than null.
     */
    public ColourCard(IAppSettings appSettings, long id, float red, float green, float blue, String title, String code, String seriesDescription, MaterialType materialType) {
        super();
        this.appSettings = appSettings;
        this.id = id;
        this.colorRed = red;
        this.colorGreen = green;
        this.colorBlue = blue;
        this.title = title;
        this.code = code;
        this.materialType = materialType;
        this.texturesNames = new HashMap<>();
        this.seriesDescription = seriesDescription;
        lights = new ArrayList<>();

        cannotBeDisplayed = false;

        // materialType must not be null, since the enum switch in isSupportedMaterial throws on
        // null.
        supportedMaterial = isSupportedMaterial(materialType);
        this.image = null;
    }

    public void setColorRed(float colorRed) {
        this.colorRed = colorRed;
    }

    public void setColorGreen(float colorGreen) {
        this.colorGreen = colorGreen;
    }

    public void setColorBlue(float colorBlue) {
        this.colorBlue = colorBlue;
    }

    /**
     * Lists the materials this model can render; any other enum constant yields false.
     */
    private static boolean isSupportedMaterial(MaterialType materialType) {
        switch (materialType) {
            case BasicColor:
            case Carbon01:
            case Carbon02:
            case Bump:
            case Printed:
            case Glitter:
            case MattMetal:
            case BrushedMetal:
            case Metalized:
            case Iridescent:
                return true;
            default:
                return false;
        }
    }

    /**
     * Weighted brightness with weights summing to 1: pure white gives 255 and counts as bright,
     * pure red gives about 125 and does not, pure green about 212 and does; the cut-off is 150.
     */
    private boolean isBrightColor(int red, int green, int blue) {
        int rgb = (int) Math.sqrt(red * red * .241
                                + green * green * .691
                                + blue * blue * .068);

        return rgb >= 150;
    }

    /**
     * Each channel is calibrated, scaled to 0..255 and truncated, then bright colours get black
     * text and dark ones white; the result is also stored in m_FontColor.
     */
    public int getFontColor(float[] calibration) {

        if(isBrightColor((int) (getColorRed(calibration) * 255), (int) (getColorGreen(calibration) * 255), (int) (getColorBlue(calibration) * 255))) {
            m_FontColor = Color.BLACK;
        } else {
            m_FontColor = Color.WHITE;
        }
        return m_FontColor;
    }

    public void setCalibration(float[] calibration) {
        this.calibration = calibration;
    }

    public void initThumbnail() {

    }

    public void initTexturesPaths() {

    }

    /**
     * The thumbnail is the inner square inside the outline: a 48 px size with a 2 px outline gives
     * 44 px, and the corner radius shrinks by half the outline so the curve sits inside it.
     */
    public void createThumbnail(Context context) {
        final int size = Math.round(context.getResources().getDimensionPixelSize(R.dimen.foil_thumbnail_size) - context.getResources().getDimension(R.dimen.foil_thumbnail_outline_width) * 2);
        float corners = context.getResources().getDimension(R.dimen.foil_thumbnail_corners) - context.getResources().getDimension(R.dimen.foil_thumbnail_outline_width) / 2;

        // Loads the full-size image (isThumbnail false), or a solid swatch if none can be loaded.
        Bitmap b = getBitmap(context, false);
        try {
            image = getRoundedCornerBitmap(b, size, corners);
        } finally {
            if (b != null) {
                b.recycle();
            }
        }
    }

    public Bitmap getBitmap(Context context) {
        return getBitmap(context, true);
    }

    /**
     * Never returns null: a missing file or a BitmapLoadException, which is logged, falls back to
     * a 10x10 bitmap filled with the calibrated getColor().
     */
    public Bitmap getBitmap(Context context, boolean isThumbnail) {

        // The file depends on both selectorId and id, so both must be set before loading.
        File file = new FileManager(context).getFoilFile(selectorId, id, appSettings.getColorFanThumbnail());
        Bitmap b = null;
        if (file.exists()) {
            try {
                b = BitmapLoader.load(context, Uri.fromFile(file), isThumbnail);
            } catch (BitmapLoader.BitmapLoadException e) {
                LOG.log(Level.SEVERE, "Error loading foil bitmap: " + file, e);
            }
        }

        if (b == null) {
            b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            b.eraseColor(getColor());
        }
        return b;
    }

    public float getColorRed() {
        return getColorRed(calibration);
    }

    public float getColorGreen() {
        return getColorGreen(calibration);
    }

    public float getColorBlue() {

        return getColorBlue(calibration);
    }

    /**
     * Each single-channel getter runs the full three-channel calibration and keeps one component,
     * so reading all three channels calibrates three times.
     */
    private float getColorRed(float[] calibration) {
        return CalibrationUtils.calibrate(new float[] {colorRed, colorGreen, colorBlue}, calibration)[0];
    }

    private float getColorGreen(float[] calibration) {
        return CalibrationUtils.calibrate(new float[] {colorRed, colorGreen, colorBlue}, calibration)[1];
    }

    private float getColorBlue(float[] calibration) {
        return CalibrationUtils.calibrate(new float[] {colorRed, colorGreen, colorBlue}, calibration)[2];
    }

    /**
     * Rounds rather than truncates, so a channel of 0.5 becomes 128 here while getFontColor would
     * use 127.
     */
    public int getColor() {

        return Color.rgb(Math.round(getColorRed() * 255), Math.round(getColorGreen() * 255), Math.round(getColorBlue() * 255));
    }

    /**
     * Paints a black anti-aliased rounded square, then draws the source with SRC_IN so it shows
     * only where that square is opaque. The source rect is its top-left corner clipped to the
     * target size and is stretched over the whole output: a 10x10 swatch drawn at 44 px becomes a
     * 44x44 rounded tile. The input bitmap is left for the caller to recycle.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int widthAndHeight, float pixels) {
        Bitmap output = Bitmap.createBitmap(widthAndHeight, widthAndHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Rect rect = new Rect(0, 0, Math.min(widthAndHeight, bitmap.getWidth()), Math.min(widthAndHeight, bitmap.getHeight()));
        final RectF rectF = new RectF(0, 0, output.getWidth(), output.getHeight());

        final PorterDuffXfermode xfermodeColor = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        final Paint paintColor = new Paint();
        paintColor.setAntiAlias(true);
        paintColor.setColor(Color.BLACK);

        canvas.drawRoundRect(rectF, pixels, pixels, paintColor);

        paintColor.setXfermode(xfermodeColor);
        canvas.drawBitmap(bitmap, rect, rectF, paintColor);

        return output;
    }

    /**
     * Nulls image after recycling, so a second call, or close after recycle, does nothing.
     */
    public void recycle() {
        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    @Override
    public void close() {
        recycle();
    }

    public String getUrlShop() {
        return urlShop;
    }

    /**
     * Clearing the cache here keeps getUrlShop(language) from serving links parsed from the
     * previous string.
     */
    public void setUrlShop(final String urlShop) {
        this.urlShop = urlShop;
        shopUrlParts = null;
    }

    // Splits the shop URL into "language=url" entries keyed by language.
    private HashMap<String, String> parseUrlShop() {

        if (urlShop == null || urlShop.isEmpty()) {
            return new HashMap<>();
        }

        final HashMap<String, String> shopParts = new HashMap<>();
        // For "#lang=en=a%3Db#lang=default=c" the parts are "", "en=a%3Db" and "default=c"; in
        // each part the text before the first '=' becomes the key.
        for (String part : urlShop.split(URL_SHOP_DELIMITER)) {
            final String[] pairs = part.split("=");
            // A part made only of '=' signs splits to an empty array and is skipped.
            if (pairs.length == 0) {
                continue;
            }
            // Values may contain '=', so everything after the key is rejoined: "en=x=y" gives key
            // en and value x=y, which is then URL-decoded, turning %3D into '=' and '+' into a
            // space.
            final String[] value = Arrays.copyOfRange(pairs, 1, pairs.length);
            try {
                shopParts.put(pairs[0], URLDecoder.decode(TextUtils.join("=", value), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                ColourCard.LOG.log(Level.WARNING, "Can't decode url shop", e);
            }
        }
        return shopParts;
    }

    public String getUrlShop(final String language) {
        // Parsed on the first lookup and cached until setUrlShop gives another URL.
        if (shopUrlParts == null) {
            shopUrlParts = parseUrlShop();
        }

        // Exact language match first, then the default entry, else null; with only en and default
        // stored, "de" gets the default link.
        if (shopUrlParts.containsKey(language)) {
            return shopUrlParts.get(language);
        }

        if (shopUrlParts.containsKey(URL_SHOP_KEY_DEFAULT)) {
            return shopUrlParts.get(URL_SHOP_KEY_DEFAULT);
        }

        return null;
    }
}
