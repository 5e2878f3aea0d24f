/*
 * Checks the values a fresh Prefs returns before anything is saved, which other code relies on.
 */
package com.meldenex.carwrapper.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldenex.carwrapper.android.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    /**
     * Robolectric gives each test a fresh application, so these reads see defaults: an empty pin
     * rather than null, metric units, and the first default car and selector.
     */
    private final Prefs prefs = Prefs.get(RuntimeEnvironment.getApplication());

    @Test
    public void defaultsTheCallersDependOn() {
        assertEquals("", prefs.getSettingsPin());
        assertTrue(prefs.getPushTopics().isEmpty());
        assertNull(prefs.getAccountData());
        assertEquals(Units.METRIC, prefs.getUnits());
        assertEquals(Consts.DEFAULT_CARS[0], prefs.getCurrentCarId());
        assertEquals(Consts.DEFAULT_SELECTORS[0], prefs.getSelectedSelector());
    }

}
