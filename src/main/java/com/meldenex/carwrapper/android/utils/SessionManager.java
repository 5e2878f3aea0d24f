/*
 * Holds the signed-in account in memory, mirrored in Prefs, and ties login state to the locally
 * stored distributors, selectors and cars. The account is read from Prefs once at construction;
 * save and savePassword write it back, and logout clears it together with the DAO data.
 */
package com.meldenex.carwrapper.android.utils;

import android.content.Context;

import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.Consts;
import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.dao.CarDao;
import com.meldenex.common.model.dao.DistributorDao;
import com.meldenex.common.model.dao.SelectorDao;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SessionManager {

    private Prefs prefs;
    private AccountData accountData;
    private DistributorDao distributorDao;
    private CarDao carsDao;
    private SelectorDao selectorDao;

    public SessionManager(Context context) {
        prefs = Prefs.get(context);
        accountData = prefs.getAccountData();
        distributorDao = App.get(context).getDao().getDistributorDao();
        carsDao = App.get(context).getDao().getCarDao();
        selectorDao = App.get(context).getDao().getSelectorDao();
    }

    /**
     * True when Prefs held an account at construction or one was saved since.
     */
    public boolean isUserLoggedIn() {
        return accountData != null;
    }

    /**
     * Null and zero both mean no premium date and give null; Math.abs makes a negative stored
     * value format as the same day as its positive, in day. month. year form.
     */
    public String premiumUntil() {
        if (accountData != null && accountData.premiumAccountUntil != null && accountData.premiumAccountUntil != 0)
            return new SimpleDateFormat("dd. MM. yyyy").format(new Date(Math.abs(accountData.premiumAccountUntil)));
        return null;
    }

    public long premiumUntilMillis() {
        // Unlike premiumUntil, the stored value is returned with its sign; 0 means none.
        if (accountData != null && accountData.premiumAccountUntil != null && accountData.premiumAccountUntil != 0)
            return accountData.premiumAccountUntil;
        return 0;
    }

    public String getLogin() {
        return accountData == null ? null : accountData.login;
    }

    public Long getId() {
        // Reads accountData without a null check, so call it only when isUserLoggedIn is true.
        return accountData.serverId;
    }

    public String getPassword() {
        return accountData == null ? null : accountData.password;
    }

    /**
     * Prefs are written before the account's distributors are stored, with isLoggedIn passed
     * through to the DAO.
     */
    public void save(AccountData accountData, boolean isLoggedIn) {
        this.accountData = accountData;
        prefs.setAccountData(this.accountData);
        distributorDao.saveDistributors(this.accountData.distArray, isLoggedIn);
    }

    public void logout() {
        accountData = null;
        prefs.setAccountData(null);
        distributorDao.removeDistributors();
        // Removal calls receive the first entry of Consts.DEFAULT_SELECTORS and of
        // Consts.DEFAULT_CARS, the car one as a string.
        selectorDao.removeAllSelectors(Consts.DEFAULT_SELECTORS[0]);
        carsDao.removeAllCars(String.valueOf(Consts.DEFAULT_CARS[0]));
    }

    public void savePassword(String password) {
        // Needs a current account; the password is changed in place and the whole account is
        // written back to Prefs.
        accountData.password = password;
        prefs.setAccountData(accountData);
    }
}
