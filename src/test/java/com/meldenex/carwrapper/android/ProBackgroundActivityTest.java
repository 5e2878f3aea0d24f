/*
 * Checks that ProBackgroundActivity hands the tapped background back to its caller: a click at
 * grid position 2 must set RESULT_OK, put R.drawable.pro3 into the result extra and finish the
 * screen.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.meldenex.carwrapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProBackgroundActivityTest {

    @Test
    public void tappingABackgroundReturnsItToTheCaller() {
        ProBackgroundActivity activity = Robolectric.buildActivity(ProBackgroundActivity.class).setup().get();

        shadowOf((GridView) activity.findViewById(R.id.gridView_proBackgrounds)).performItemClick(2);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With -1 as the default, a missing extra shows up as -1 and fails the comparison.
        assertEquals(R.drawable.pro3, shadowOf(activity).getResultIntent().getIntExtra(ProBackgroundActivity.EXTRA_PRO_BACKGROUND_RESOURCE_ID, -1));
        assertEquals(true, activity.isFinishing());
    }
}
