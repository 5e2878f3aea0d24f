/*
 * Wraps one private SharedPreferences file named "prefs" with typed getters and setters, where
 * each pair shares a key constant. Every setter uses apply, so a new value can be read back at
 * once while the disk write happens in the background. Some defaults chain: content language falls
 * back to app language, which falls back to the device language, and the last selected car falls
 * back to the current car, which falls back to the first default car. Objects are kept as JSON,
 * AccountData through its own methods and the rest through Gson. Callers usually reach App's
 * single instance through Prefs.get.
 */
package com.meldenex.carwrapper.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.Consts;
import com.meldenex.carwrapper.android.MainMenuActivity;
import com.meldenex.carwrapper.android.CustomizeSettingsCarsActivity;
import com.meldenex.carwrapper.android.CustomizeSettingsSelectorsActivity;
import com.meldenex.common.model.AccountData;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The app's stored settings, in one SharedPreferences file. Lists and sets are kept as JSON.
 */
public class Prefs {

    /**
     * These strings are the names the values are stored under; changing one drops whatever was
     * saved under the old name.
     */
    private static final String APP_LANGUAGE = "appLanguage";
    private static final String CONTENT_LANGUAGE = "contentLanguage";
    private static final String PRO = "pro";
    private static final String ACCOUNT_DATA = "accountData";
    private static final String BADGES = "badges";
    private static final String CURRENT_CAR_ID = "currentCarId";
    private static final String SELECTED_SELECTOR = "selectedSelector";
    private static final String SHOW_MY_SELECTORS = "showMySelectors";
    private static final String UNITS = "units";
    private static final String GCWA_USER_ACCESS_TOKEN = "gcwaUserAccessToken";
    private static final String PUSH_MESSAGES = "pushMessages";
    private static final String PUSH_TOPICS = "pushTopics";
    private static final String SETTINGS_PIN = "settingsPin";
    /**
     * A prefix; the menu item's name is appended to make one key per item.
     */
    private static final String CUSTOM_SETTINGS_ITEM = "customSettingsItem.";
    private static final String ON_BOARDING_SHOWN = "onBoardingShown";
    private static final String SELECTED_FOILS = "selectedFoils";
    private static final String LAST_UPDATED_NEWS_TIME = "lastUpdatedNewsTime";
    private static final String COUNT_OF_UNVIEWED_NEWS = "countOfUnviewedNews";
    private static final String LAST_SERVER_DATA_UPDATE_DATE = "lastServerDataUpdateDate";
    private static final String VISIBLE_CAR_BRANDS = "visibleCarBrands";
    private static final String LAST_SELECTED_CAR_IN_CAR_LIST = "lastSelectedCarInCarList";
    private static final String VISIBLE_SELECTORS = "visibleSelectors";

    private final SharedPreferences preferences;

    public Prefs(Context context) {
        // The file name is fixed, so every Prefs object reads and writes the same store;
        // MODE_PRIVATE keeps it to this app.
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static Prefs get(Context context) {
        // Returns App's shared instance instead of building a new one.
        return App.get(context).getPrefs();
    }

    public String getAppLanguage() {
        // The default is the device locale's language code, read on each call, so until a value is
        // stored it follows locale changes.
        return preferences.getString(APP_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public void setAppLanguage(String language) {
        preferences.edit().putString(APP_LANGUAGE, language).apply();
    }

    public String getContentLanguage() {
        // Falls back to getAppLanguage, so content follows the app language until a content
        // language is set.
        return preferences.getString(CONTENT_LANGUAGE, getAppLanguage());
    }

    public void setContentLanguage(String language) {
        preferences.edit().putString(CONTENT_LANGUAGE, language).apply();
    }

    public boolean getPro() {
        return preferences.getBoolean(PRO, false);
    }

    public void setIsPro(boolean pro) {
        preferences.edit().putBoolean(PRO, pro).apply();
    }

    /**
     * The logged-in account, or null when logged out.
     */
    public AccountData getAccountData() {
        String json = preferences.getString(ACCOUNT_DATA, null);
        // A missing key means logged out, and gives null without calling fromJson.
        return json == null ? null : AccountData.fromJson(json);
    }

    public void setAccountData(AccountData accountData) {
        // Passing null to putString removes the key, so getAccountData gives null afterwards; this
        // is how logout clears the account.
        preferences.edit().putString(ACCOUNT_DATA, accountData == null ? null : accountData.toJson()).apply();
    }

    /**
     * The server ids of the news items already read; null until the first one is stored.
     */
    public List<Long> getBadges() {
        // The TypeToken keeps the element type, so numbers come back as Long rather than as Gson's
        // default Double.
        return new Gson().fromJson(preferences.getString(BADGES, null), new TypeToken<List<Long>>() {}.getType());
    }

    public void setBadges(List<Long> badges) {
        // A null list is written as the JSON text "null", which reads back as null.
        preferences.edit().putString(BADGES, new Gson().toJson(badges)).apply();
    }

    public long getCurrentCarId() {
        // The default takes the first entry of DEFAULT_CARS, so that array must not be empty.
        return preferences.getLong(CURRENT_CAR_ID, Consts.DEFAULT_CARS[0]);
    }

    public void setCurrentCarId(long carId) {
        preferences.edit().putLong(CURRENT_CAR_ID, carId).apply();
    }

    public long getSelectedSelector() {
        // The default takes the first entry of DEFAULT_SELECTORS, so that array must not be empty
        // either.
        return preferences.getLong(SELECTED_SELECTOR, Consts.DEFAULT_SELECTORS[0]);
    }

    public void setSelectedSelector(long selectorId) {
        preferences.edit().putLong(SELECTED_SELECTOR, selectorId).apply();
    }

    public boolean showMySelectors() {
        return preferences.getBoolean(SHOW_MY_SELECTORS, false);
    }

    public void setShowMySelectors(boolean show) {
        preferences.edit().putBoolean(SHOW_MY_SELECTORS, show).apply();
    }

    public Units getUnits() {
        // Stored as the enum's int code, metric by default, and turned back into Units through
        // fromCode.
        return Units.fromCode(preferences.getInt(UNITS, Units.METRIC.getCode()));
    }

    public void setUnits(Units units) {
        preferences.edit().putInt(UNITS, units.getCode()).apply();
    }

    public String getGCWAUserAccessToken() {
        return preferences.getString(GCWA_USER_ACCESS_TOKEN, null);
    }

    public void setGCWAUserAccessToken(String token) {
        preferences.edit().putString(GCWA_USER_ACCESS_TOKEN, token).apply();
    }

    public boolean getPushMessages() {
        // Push messages are on until they are turned off.
        return preferences.getBoolean(PUSH_MESSAGES, true);
    }

    public void setPushMessages(boolean enabled) {
        preferences.edit().putBoolean(PUSH_MESSAGES, enabled).apply();
    }

    /**
     * The subscribed push topics; empty, never null, when none are stored.
     */
    public HashSet<String> getPushTopics() {
        // The copy can be changed freely, while the set that getStringSet returns must not be
        // modified.
        return new HashSet<>(preferences.getStringSet(PUSH_TOPICS, new HashSet<>()));
    }

    public void setPushTopics(HashSet<String> topics) {
        preferences.edit().putStringSet(PUSH_TOPICS, topics).apply();
    }

    /**
     * The settings PIN, "" when none is set.
     */
    public String getSettingsPin() {
        return preferences.getString(SETTINGS_PIN, "");
    }

    public void setSettingsPin(String pin) {
        preferences.edit().putString(SETTINGS_PIN, pin).apply();
    }

    public void removePin() {
        // After removal getSettingsPin returns its "" default again.
        preferences.edit().remove(SETTINGS_PIN).apply();
    }

    /**
     * Whether a pro user sees the menu item; every item shows until it is turned off.
     */
    public boolean getCustomSettingsItem(MainMenuActivity.CWRMenuItem item) {
        // For an item named X the key is "customSettingsItem.X", so renaming an enum constant
        // resets that item to visible.
        return preferences.getBoolean(CUSTOM_SETTINGS_ITEM + item.name(), true);
    }

    public void setCustomSettingsItem(MainMenuActivity.CWRMenuItem item, boolean visible) {
        preferences.edit().putBoolean(CUSTOM_SETTINGS_ITEM + item.name(), visible).apply();
    }

    public boolean wasOnBoardingShown() {
        // False until something stores true, so a fresh install reads it as not yet shown.
        return preferences.getBoolean(ON_BOARDING_SHOWN, false);
    }

    public void setOnBoardingShown(boolean shown) {
        preferences.edit().putBoolean(ON_BOARDING_SHOWN, shown).apply();
    }

    /**
     * The foil bar's slots, as SelectedFoils.writeToString writes them; "" when none are stored.
     */
    public String getSelectedFoils() {
        return preferences.getString(SELECTED_FOILS, "");
    }

    public void setSelectedFoils(String foilIds) {
        preferences.edit().putString(SELECTED_FOILS, foilIds).apply();
    }

    public long getLastUpdatedNewsTime() {
        // 0 means the time was never stored.
        return preferences.getLong(LAST_UPDATED_NEWS_TIME, 0);
    }

    public void setLastUpdatedNewsTime(long time) {
        preferences.edit().putLong(LAST_UPDATED_NEWS_TIME, time).apply();
    }

    public int getCountOfUnviewedNews() {
        // 0 until a count is stored.
        return preferences.getInt(COUNT_OF_UNVIEWED_NEWS, 0);
    }

    public void setCountOfUnviewedNews(int count) {
        preferences.edit().putInt(COUNT_OF_UNVIEWED_NEWS, count).apply();
    }

    public void setLastServerDataUpdateDate(long time) {
        // A millisecond time; AppSettings writes 0 for a null date.
        preferences.edit().putLong(LAST_SERVER_DATA_UPDATE_DATE, time).apply();
    }

    /**
     * The car brands chosen to be shown; its items are null until a choice is stored.
     */
    public CustomizeSettingsCarsActivity.InvisibleCarBrands getVisibleCarBrands() {
        String json = preferences.getString(VISIBLE_CAR_BRANDS, null);
        // A missing key gives an object whose items are null rather than a null object, so callers
        // can test items directly.
        return json == null ? new CustomizeSettingsCarsActivity.InvisibleCarBrands(null)
                : new Gson().fromJson(json, CustomizeSettingsCarsActivity.InvisibleCarBrands.class);
    }

    public void setVisibleCarBrands(CustomizeSettingsCarsActivity.InvisibleCarBrands visibleCarBrands) {
        // Gson writes the object by its field names, which must stay stable for
        // getVisibleCarBrands to read it back.
        preferences.edit().putString(VISIBLE_CAR_BRANDS, new Gson().toJson(visibleCarBrands)).apply();
    }

    /**
     * The car last shown in the car store's detail pane; the current car until one is selected.
     */
    public long getLastSelectedCarInCarList() {
        // The default is read on each call, so until a car is stored this follows the current car.
        return preferences.getLong(LAST_SELECTED_CAR_IN_CAR_LIST, getCurrentCarId());
    }

    public void setLastSelectedCarInCarList(long carId) {
        preferences.edit().putLong(LAST_SELECTED_CAR_IN_CAR_LIST, carId).apply();
    }

    /**
     * The selectors chosen to be shown; its items are null until a choice is stored.
     */
    public CustomizeSettingsSelectorsActivity.VisibleSelectors getVisibleSelectors() {
        String json = preferences.getString(VISIBLE_SELECTORS, null);
        // Gson fills the items field from the stored JSON; a missing key gives the null-items
        // object that means "show all".
        return json == null ? new CustomizeSettingsSelectorsActivity.VisibleSelectors(null)
                : new Gson().fromJson(json, CustomizeSettingsSelectorsActivity.VisibleSelectors.class);
    }

    public void setVisibleSelectors(CustomizeSettingsSelectorsActivity.VisibleSelectors visibleSelectors) {
        // Checked ids {3, 7} are written as {"items":[3,7]}. Gson skips null fields by default, so
        // null items are written as {}, which reads back with items null again.
        preferences.edit().putString(VISIBLE_SELECTORS, new Gson().toJson(visibleSelectors)).apply();
    }
}
