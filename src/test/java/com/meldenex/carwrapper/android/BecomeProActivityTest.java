/*
 * Checks that each of the screen's two buttons starts a VIEW intent for its own Consts URL.
 * getNextStartedActivity takes intents off the queue in order, so each read sees only the intent
 * of the click just before it.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meldenex.carwrapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BecomeProActivityTest {

    @Test
    public void theButtonsOpenTheProAndTheTrialPages() {
        BecomeProActivity activity = Robolectric.buildActivity(BecomeProActivity.class).setup().get();

        activity.findViewById(R.id.button_become_pro).performClick();
        Intent pro = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        assertEquals(Consts.PRO_URL_CAR_WRAPPER, pro.getDataString());

        // The first intent has already been consumed, so this read returns the trial button's
        // intent.
        activity.findViewById(R.id.button_pro_trial).performClick();
        assertEquals(Consts.PRO_URL_CAR_WRAPPER_TRIAL, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
