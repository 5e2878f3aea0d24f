/*
 * Declares the settings that shared code reads: API keys and URLs, app identity flags, stored user
 * login, default selector and car ids, badge ids and content language. It also declares values
 * callers can write: selected foils, the news timestamp, the unviewed news count, badges and the
 * last server update date.
 */
package com.meldenex.common;

import android.net.Uri;

import com.meldenex.common.utils.SelectedFoils;

import java.util.Date;
import java.util.List;

public interface IAppSettings {
    String getApiKey();

    String getApiSecretKey();

    String getApiUrl();

    String getV21ApiUrl(String selectedBrand);

    String getProURL();

    String getAppName();

    boolean isCarwrapper();

    boolean isUserLoggedIn();

    String getUserLogin();

    String getUserPassword();

    String getColorFanThumbnail();

    long[] getDefaultSelectors();

    long[] getDefaultCars();

    List<Long> getBadges();

    String getContentLanguage();

    Uri getProTrialURL();

    SelectedFoils getSelectedFoils();

    void setSelectedFoils(SelectedFoils selectedFoils);

    long getLastUpdatedNewsTime();

    void setLastUpdatedNewsTime(long lastUpdatedNewsTime);

    int getCountOfUnviewedNews();

    void setCountOfUnviewedNews(int count);

    /**
     * Only a setter is declared for the server update date; no getter for it is part of this
     * interface.
     */
    void setLastServerDataUpdateDate(Date lastServerDataUpdateDate);

    void setBadges(List<Long> badges);
}
