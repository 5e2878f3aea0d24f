/*
 * Robolectric tests of the single-foil screen under native graphics, with the HostGpu shadow
 * taking the GL calls. open builds the activity from an intent, waits until the progress bar is
 * gone, and then hands the renderer its surface size itself. The tests drive the screen through
 * Ui's drags, taps and frames, or by calling the renderer directly. They check the foil texts
 * after a swipe and after a reload, the bent drawing, the device tilt, the toolbar contrast and
 * the overlay toggle.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The fixed screen qualifiers give the views real sizes, and native graphics gives real drawn
 * pixels. HostGpu keeps the elementDraws count that one test reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = HostGpu.class)
public class SingleFoilActivityTest {

    static SingleFoilActivity open(Intent intent) throws InterruptedException {
        SingleFoilActivity activity = Robolectric.buildActivity(SingleFoilActivity.class, intent).setup().get();
        // The foil's data counts as loaded once the progress bar is GONE; only then are the texts
        // and the surface size read.
        MainThread.runUntil("the foil loaded", () -> activity.findViewById(R.id.progress_bar).getVisibility() == android.view.View.GONE);
        // The GL surface is the device's: here the test tells the renderer the size of its surface
        SingleFoilSurfaceView surface = activity.findViewById(R.id.foilSurfaceView);
        surface.getRenderer().onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
        return activity;
    }

    static String text(SingleFoilActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens on the selector and foil ids declared in FoilsListActivityTest. The tests below expect
     * its top text to read Racing Red.
     */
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

        // Drags from 80% to 20% of the width, moving right to left. Forty frames of 16 ms then
        // give 640 ms of looper time for the swipe to end before the texts are read.
        Ui.drag(activity, surface, surface.getWidth() * 0.8f, surface.getWidth() * 0.2f);
        Ui.frames(activity, 40);

        // One swipe from the red foil shows the next foil's title, code, number, brand and series
        // in the five text views.
        assertEquals("Ocean Blue", text(activity, R.id.topTextView));
        assertEquals("CW-104", text(activity, R.id.middleTextView));
        assertEquals("5017", text(activity, R.id.bottomTextView));
        assertEquals("Car Wrapper", text(activity, R.id.brandTextView));
        assertEquals("Starter Colours", text(activity, R.id.seriesTextView));
    }

    @Test
    public void foilsLoadedAgainShowTheSelectedFoilAndASwipeGoesOnFromIt() throws Exception {
        SingleFoilActivity activity = openOnRed();
        SingleFoilSurfaceView surface = activity.findViewById(R.id.foilSurfaceView);
        Ui.drag(activity, surface, surface.getWidth() * 0.8f, surface.getWidth() * 0.2f);
        Ui.frames(activity, 40);

        // The selector's foils change and load again, back on the selected foil
        activity.getSupportLoaderManager().getLoader(0).onContentChanged();
        // Loading again puts the screen back on the selected foil, so the top text returns to the
        // red one.
        MainThread.runUntil("the foils loaded again", () -> "Racing Red".equals(text(activity, R.id.topTextView)));
        CountDownLatch set = new CountDownLatch(1);
        // queueEvent runs its tasks on the GL thread in order. Once this latch counts down,
        // everything queued before it by the reload has run, so the next swipe starts from the
        // reloaded state.
        surface.queueEvent(set::countDown);
        assertTrue(set.await(10, TimeUnit.SECONDS));
        Ui.drag(activity, surface, surface.getWidth() * 0.8f, surface.getWidth() * 0.2f);
        Ui.frames(activity, 40);

        // A swipe after the reload reaches the same next foil as the swipe before it.
        assertEquals("Ocean Blue", text(activity, R.id.topTextView));
    }

    @Test
    public void withEnvironmentMappingTheFoilIsDrawnBent() throws Exception {
        SingleFoilSurfaceView surface = openOnRed().findViewById(R.id.foilSurfaceView);
        // Counts the element draws before mapping is switched on, so only the two frames below can
        // add to the count.
        int drawn = HostGpu.elementDraws;

        surface.setActiveEnvironmentMapping(true);
        // As the host's GL thread does: the first frame takes the foils up, the next draws them
        surface.getRenderer().onDrawFrame(null);
        surface.getRenderer().onDrawFrame(null);

        // The bent grid is drawn by its elements, the flat foil by its four corners
        assertTrue(HostGpu.elementDraws > drawn);
    }

    @Test
    public void theFoilStaysUntiltedWhileTheDeviceIsHeldStill() throws Exception {
        // The rotation-vector sensor is registered before the activity opens, so the screen finds
        // a sensor to listen to.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(rotation);
        SingleFoilSurfaceView surface = openOnRed().findViewById(R.id.foilSurfaceView);

        // The same pose is sent twice, as from a device that has not moved between readings.
        SensorEvent pose = SensorEventBuilder.newBuilder(rotation, new float[]{0.1f, 0.2f, 0.3f}).build();
        shadowOf(sensors).sendSensorEventToListeners(pose);
        shadowOf(sensors).sendSensorEventToListeners(pose);

        // A still device leaves the first nine values of the renderer's matrix at identity, within
        // 1e-5, whatever the absolute pose of the readings.
        float[] identity = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        assertArrayEquals(identity, Arrays.copyOf(surface.getRenderer().deviceOrientationMatrix, 9), 1e-5f);
    }

    @Test
    public void theToolbarsArrowAndTitleShowLightEvenOverAWhiteFoil() throws Exception {
        // Draws the toolbar over white and checks that its arrow and title are clearly lighter
        // than its own background.
        assertTrue(Ui.showsLight(openOnRed().findViewById(R.id.toolBar), Color.WHITE));
    }

    @Test
    public void tappingTogglesTheOverlay() throws Exception {
        SingleFoilActivity activity = openOnRed();
        SingleFoilSurfaceView surface = activity.findViewById(R.id.foilSurfaceView);

        // Each tap is a down and an up 50 ms apart at the centre. settle runs about a second of
        // looper time so the overlay's change is finished before its alpha is read.
        Ui.touch(surface);
        Ui.settle();
        assertEquals(0f, activity.findViewById(R.id.infoLayout).getAlpha(), 0);

        Ui.touch(surface);
        Ui.settle();
        assertEquals(1f, activity.findViewById(R.id.infoLayout).getAlpha(), 0);
        // The second tap brings the overlay back on the same foil, so tapping did not switch
        // foils.
        assertEquals("Racing Red", text(activity, R.id.topTextView));
    }
}
