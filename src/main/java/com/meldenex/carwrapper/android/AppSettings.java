/*
 * Answers the shared code's IAppSettings questions for the car wrapper from three sources: string
 * resources for the API key, secret, URLs and app name; Consts for the pro links, color fan
 * thumbnail and default selectors and cars; and Prefs for the account, badges, language, selected
 * foils and news counters. Every account answer comes from Prefs.getAccountData, so once that
 * entry is cleared they all turn null or false. Nothing is cached here; each call reads its source
 * again.
 */
package com.meldenex.carwrapper.android;

import android.content.Context;
import android.net.Uri;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.AccountData;
import com.meldenex.common.utils.SelectedFoils;

import java.util.Date;
import java.util.List;

/**
 * The car wrapper's settings for the shared code: the API server comes from resource settings,
 * product values from Consts, and what changes is kept in Prefs.
 */
public class AppSettings implements IAppSettings {

    private final Context context;
    private final Prefs prefs;

    /**
     * Takes the App so that it can share App's single Prefs; App.getAppSettings is the one that
     * builds it.
     */
    public AppSettings(App app) {
        context = app;
        prefs = app.getPrefs();
    }

    @Override
    public String getApiKey() {
        return context.getString(R.string.apiKey);
    }

    @Override
    public String getApiSecretKey() {
        return context.getString(R.string.apiSecretKey);
    }

    @Override
    public String getApiUrl() {
        return context.getString(R.string.apiUrl);
    }

    @Override
    public String getV21ApiUrl(String path) {
        // The base and the path are joined as they are, with no separator added, so they must
        // already fit together.
        return context.getString(R.string.apiV21Url) + path;
    }

    @Override
    public String getProURL() {
        return Consts.PRO_URL_CAR_WRAPPER;
    }

    @Override
    public Uri getProTrialURL() {
        // The trial link comes back parsed as a Uri, while getProURL returns a plain string that
        // callers parse.
        return Uri.parse(Consts.PRO_URL_CAR_WRAPPER_TRIAL);
    }

    @Override
    public String getAppName() {
        return context.getString(R.string.app_name);
    }

    @Override
    public boolean isCarwrapper() {
        return true;
    }

    @Override
    public boolean isUserLoggedIn() {
        // Logged in only means an account is stored locally; the server is not asked.
        return prefs.getAccountData() != null;
    }

    @Override
    public String getUserLogin() {
        AccountData accountData = prefs.getAccountData();
        // Returns null when logged out instead of failing.
        return accountData == null ? null : accountData.login;
    }

    @Override
    public String getUserPassword() {
        AccountData accountData = prefs.getAccountData();
        // This is the password that was typed at login and kept with the account.
        return accountData == null ? null : accountData.password;
    }

    @Override
    public String getColorFanThumbnail() {
        return Consts.COLOR_FAN_THUMBNAIL;
    }

    @Override
    public long[] getDefaultSelectors() {
        return Consts.DEFAULT_SELECTORS;
    }

    @Override
    public long[] getDefaultCars() {
        return Consts.DEFAULT_CARS;
    }

    @Override
    public List<Long> getBadges() {
        return prefs.getBadges();
    }

    @Override
    public void setBadges(List<Long> badges) {
        prefs.setBadges(badges);
    }

    @Override
    public String getContentLanguage() {
        return prefs.getContentLanguage();
    }

    @Override
    public SelectedFoils getSelectedFoils() {
        // A new SelectedFoils is built on every call from the stored string and is given the Dao;
        // changes to it last only if they are passed to setSelectedFoils.
        SelectedFoils selectedFoils = new SelectedFoils(App.get(context).getDao());
        selectedFoils.readFromString(context, prefs.getSelectedFoils());
        return selectedFoils;
    }

    @Override
    public void setSelectedFoils(SelectedFoils selectedFoils) {
        // Stores the writeToString form, which getSelectedFoils later hands to readFromString.
        prefs.setSelectedFoils(selectedFoils.writeToString());
    }

    @Override
    public long getLastUpdatedNewsTime() {
        return prefs.getLastUpdatedNewsTime();
    }

    @Override
    public void setLastUpdatedNewsTime(long lastUpdatedNewsTime) {
        prefs.setLastUpdatedNewsTime(lastUpdatedNewsTime);
    }

    @Override
    public int getCountOfUnviewedNews() {
        return prefs.getCountOfUnviewedNews();
    }

    @Override
    public void setCountOfUnviewedNews(int count) {
        prefs.setCountOfUnviewedNews(count);
    }

    @Override
    public void setLastServerDataUpdateDate(Date lastServerDataUpdateDate) {
        // A null date is stored as 0; any other date is stored as its millisecond time.
        prefs.setLastServerDataUpdateDate(lastServerDataUpdateDate == null ? 0 : lastServerDataUpdateDate.getTime());
    }
}
