package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.meldenex.carwrapper.R;
import com.meldenex.common.gl.SingleFoilSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class SingleFoilActivityTest {

    static SingleFoilActivity open(Intent intent) throws InterruptedException {
        SingleFoilActivity activity = Robolectric.buildActivity(SingleFoilActivity.class, intent).setup().get();
        MainThread.runUntil("the foil loaded", () -> activity.findViewById(R.id.progress_bar).getVisibility() == android.view.View.GONE);
        // The GL surface is the device's: here the test tells the renderer the size of its surface
        SingleFoilSurfaceView surface = activity.findViewById(R.id.foilSurfaceView);
        surface.getRenderer().onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
        return activity;
    }

    static String text(SingleFoilActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SingleFoilActivity openOnRed() throws InterruptedException {
        return open(new Intent(RuntimeEnvironment.getApplication(), SingleFoilActivity.class)
                .putExtra(SingleFoilActivity.SELECTOR_ID, FoilsListActivityTest.SELECTOR)
                .putExtra(SingleFoilActivity.SELECTED_FOIL_ID, FoilsListActivityTest.RED));
    }

    @Test
    public void swipingShowsTheNextFoilWithItsTitleCodeBrandAndSeries() throws Exception {
        SingleFoilActivity activity = openOnRed();
        SingleFoilSurfaceView surface = activity.findViewById(R.id.foilSurfaceView);

        // Dark foils have their texts in white
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.topTextView)).getCurrentTextColor());

        Ui.drag(activity, surface, surface.getWidth() * 0.8f, surface.getWidth() * 0.2f);
        Ui.frames(activity, 40);

        assertEquals("Ocean Blue", text(activity, R.id.topTextView));
        assertEquals("CW-104", text(activity, R.id.middleTextView));
        assertEquals("5017", text(activity, R.id.bottomTextView));
        assertEquals("Car Wrapper", text(activity, R.id.brandTextView));
        assertEquals("Starter Colours", text(activity, R.id.seriesTextView));
    }

    @Test
    public void theToolbarsArrowAndTitleShowLightEvenOverAWhiteFoil() throws Exception {
        assertTrue(Ui.showsLight(openOnRed().findViewById(R.id.toolBar), Color.WHITE));
    }

    @Test
    public void tappingTogglesTheOverlay() throws Exception {
        SingleFoilActivity activity = openOnRed();
        SingleFoilSurfaceView surface = activity.findViewById(R.id.foilSurfaceView);

        Ui.touch(surface);
        Ui.settle();
        assertEquals(0f, activity.findViewById(R.id.infoLayout).getAlpha(), 0);

        Ui.touch(surface);
        Ui.settle();
        assertEquals(1f, activity.findViewById(R.id.infoLayout).getAlpha(), 0);
        assertEquals("Racing Red", text(activity, R.id.topTextView));
    }
}
