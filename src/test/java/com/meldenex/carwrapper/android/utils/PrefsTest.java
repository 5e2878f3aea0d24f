package com.meldenex.carwrapper.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldenex.carwrapper.android.Consts;
import com.meldenex.common.model.AccountData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private final Prefs prefs = Prefs.get(RuntimeEnvironment.getApplication());

    @Test
    public void defaultsTheCallersDependOn() {
        assertEquals("", prefs.getSettingsPin());
        assertTrue(prefs.getPushTopics().isEmpty());
        assertNotNull(prefs.getAppLanguage());
        assertNotNull(prefs.getContentLanguage());
        assertNull(prefs.getAccountData());
        assertEquals(Units.METRIC, prefs.getUnits());
        assertEquals(Consts.DEFAULT_CARS[0], prefs.getCurrentCarId());
        assertEquals(Consts.DEFAULT_SELECTORS[0], prefs.getSelectedSelector());
    }

    @Test
    public void clearedValuesFallBackToTheirDefaults() {
        prefs.setSettingsPin("1234");
        prefs.removePin();
        prefs.setPushTopics(new HashSet<>(Collections.singleton("news")));
        prefs.setPushTopics(null);

        assertEquals("", prefs.getSettingsPin());
        assertTrue(prefs.getPushTopics().isEmpty());
    }

    @Test
    public void accountDataKeepsItsFieldsAndLogsOut() {
        AccountData account = new AccountData();
        account.login = "anna@example.com";
        account.password = "secret";
        account.premiumAccountUntil = 1700000000000L;

        prefs.setAccountData(account);
        AccountData stored = prefs.getAccountData();
        prefs.setAccountData(null);

        assertEquals("anna@example.com", stored.login);
        assertEquals("secret", stored.password);
        assertEquals(Long.valueOf(1700000000000L), stored.premiumAccountUntil);
        assertNull(prefs.getAccountData());
    }
}
