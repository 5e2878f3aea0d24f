/*
 * Holds app-wide constants: timing values, subscription product identifiers and web page
 * addresses, default database versions and default id arrays, and layout sizes and colors. It has
 * no behaviour or state of its own, and every member is public static final. The array fields are
 * final references only, so code that reads them can still change their elements.
 */
package com.meldenex.carwrapper.android;

public class Consts {

    public static final int TIMEOUT_INTERVAL = 40;
    public static final boolean IS_FPS_HIDDEN = true;

    public static final float HUD_DELAY = 0.75f;

    /**
     * Declared double but initialized from a float literal; 4.0 is exactly representable as a
     * float, so no precision is lost in the widening.
     */
    public static final double HUD_INFO_TIME_DELAY = 4.0f;

    public static final int TRIAL_PRO_SUBSCRIPTION_LENGTH_IN_DAYS = 30;
    
    /**
     * The highlighted and normal colors are split into separate red, green and blue float
     * components, each within 0.0 to 1.0 here; the normal color has all three components at 1.0.
     */
    public static final float MAGIC_WHEEL_SEARCH_BTN_COLOR_HIGHLIGHTED_R = 0.29803923f;
    public static final float MAGIC_WHEEL_SEARCH_BTN_COLOR_HIGHLIGHTED_G = 0.57254905f;
    public static final float MAGIC_WHEEL_SEARCH_BTN_COLOR_HIGHLIGHTED_B = 1.0f;
    public static final float MAGIC_WHEEL_SEARCH_BTN_COLOR_NORMAL_R = 1.0f;
    public static final float MAGIC_WHEEL_SEARCH_BTN_COLOR_NORMAL_G = 1.0f;
    public static final float MAGIC_WHEEL_SEARCH_BTN_COLOR_NORMAL_B = 1.0f;


    // subscription product ids and web pages
    public static final String BECOME_PRO_SUBSCRIPTION_MONTHLY_CAR_WRAPPER = "com.meldenex.nriap2.month.carwrapper";
    public static final String BECOME_PRO_SUBSCRIPTION_YEARLY_CAR_WRAPPER = "com.meldenex.nriap2.year.carwrapper";
    public static final String PRO_URL_CAR_WRAPPER = "http://portal.example/login/pro/";
    public static final String PRO_URL_CAR_WRAPPER_TRIAL = "http://portal.example/login/pro/trial/";
    public static final String PRIVACY_POLICY_URL = "http://www.vendor.example/privacy-policy";
    public static final String TERMS_OF_SERVICE_URL = "http://www.vendor.example/terms-of-service";

    public static final float NEGATIVE_SPACER_FOR_NAVIGATION_BAR = -11.0f;

    public static final long DEFAULT_CAR_DB_VERSION = 11;
    public static final long DEFAULT_SELECTOR_DB_VERSION = 90;

    /**
     * Both arrays hold a single identifier, and the L suffix is required because each value is far
     * beyond the int range of about 2.1 billion.
     */
    public static final long[] DEFAULT_SELECTORS = new long[] {
            5668254768955392L
    };
    public static final long[] DEFAULT_CARS = new long[] {
            5752959711313920L
    };

    /**
     * Allocates five elements that Java initializes to zero; nothing here assigns other values.
     */
    public static final int[] DEFAULT_FOILS_IN_FOIL_BAR_FOR_DEFAULT_FIRST_SELECTOR = new int[5];
    public static final int NUMBER_OF_FAVOURIT_SELECTORS = 3;
    public static final float STATUSBAR_MAIN_TEXT_SIZE = 19.0f;
    public static final float STATUSBAR_SECONDARY_TEXT_SIZE = 13.0f;
    public static final float STATUSBAR_R_SYMBOL_TEXT_SIZE = 12.0f;

    public static final float SCROLLER_HEIGHT_IPHONE_5 = 404.0f;
    public static final float SCROLLER_WINDOW_KERNING = 4.0f;

    public static final float COLOR_FAN_CENTER_OFFSET_X = 20.0f;
    public static final float COLOR_FAN_CENTER_OFFSET_Y = 20.0f;

    public static final float THUMB_OFFSET_X = 0.0f;
    public static final int THUMB_OFFSET_Y = 26;

    public static final int DRAG_VIEW_WIDTH = 40;
    public static final int DRAG_VIEW_HEIGHT = 40;

    /**
     * Larger counterparts of the drag view width and height declared just above.
     */
    public static final int DRAG_VIEW_WIDTH_IPAD = 76;
    public static final int DRAG_VIEW_HEIGHT_IPAD = 76;
    public static final float CALIBRATOR_STARTING_BRIGHTNESS = 0.75f;

    public static final float DESIGN_SWITCHER_DUE_TO_SIZE = 600.0f;

    public static final float SHOW_RELOAD_SELECTORS_AFTER_TIME = 0.3f;

    public static final int NUMBER_OF_SCROLLABLE_RINGS = 5;
    public static final int DOWNLOAD_RESUME_AFTER_NETWORK_CONNECTED_AFTER_DISCONNECT = 3;

    /**
     * The general actualization period is 30 days, while selectors below use a shorter period of 3
     * days.
     */
    public static final int AUTOMATIC_ACTUALIZATION_PERIOD_IN_DAYS = 30;

    public static final int AUTOMATIC_SELECTORS_ACTUALIZATION_PERIOD_IN_DAYS = 3;


    public static final float SEPARATOR_VIEW_LINE_WIDTH = 0.5f;
    public static final int WILL_EXPIRE_DAYS_BEFORE_THRESHOLD = 1;

    public static final String COLOR_FAN_THUMBNAIL = "color_fan_thumbnail";
}
