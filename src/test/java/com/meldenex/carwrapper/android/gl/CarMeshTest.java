/*
 * Loads car models into CarMesh, either the bundled default model or a one-triangle file built
 * byte by byte, and checks their parts, sizes and draw count, and the designer's undo of wraps.
 * Loading is asynchronous. load() and awaitLoaded() first wait for the load's completion signal
 * and then drain the GL thread's queue, so any work the load posted there has run before an
 * assertion. The undo test goes through DesignerSurfaceView, whose setMaterial and undoCommand
 * also take effect on the GL thread, so each batch of commands is followed by awaitGlThread().
 */
package com.meldenex.carwrapper.android.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.HostGpu;
import com.meldenex.carwrapper.android.MainThread;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.gl.materials.MateColorFoilMaterial;
import com.meldenex.common.model.ColourCard;
import com.meldenex.server.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The designer's car under Robolectric: no GPU, so the GL thread runs queued events but never gets
 * a surface. The test stands in for the host by telling the renderer its surface exists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGpu.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarMeshTest {

    /**
     * Default car model file in the API server's data directory; the first two tests load it
     * directly or through the surface view.
     */
    private static final File MODEL = new File(ApiServer.DEFAULT_DATA, "blobs/default-car-model");

    private Context context;
    private DesignerSurfaceView surface;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A fresh surface view per test. The undo test reaches into its renderer, and its
        // queueEvent is the GL queue that awaitGlThread drains.
        surface = new DesignerSurfaceView(context);
    }

    @Test
    public void loadsThePlaceholderCarWithItsPartsAndSize() throws Exception {
        CarMesh car = load(MODEL);

        List<CarMesh> parts = car.getAllMeshes();
        // Six parts in file order; the wrappable array below is indexed the same way.
        assertEquals(6, parts.size());
        // body, roof and chrome grille can be wrapped; the translucent window and the "x" wheels
        // can't.
        boolean[] wrappable = {true, true, false, false, false, true};
        for (int i = 0; i < parts.size(); i++) {
            assertEquals("part " + i, wrappable[i], parts.get(i).canBeWrapped());
        }
        // Length, width and height come from the whole model's extent and are compared to within
        // 0.001.
        assertEquals(404, car.getSize().getLength(), 1e-3);
        assertEquals(190, car.getSize().getWidth(), 1e-3);
        // The next check sums only the wrappable parts' areas: 72000 + 28800 + 3000 = 103800, so
        // the window and the wheels add nothing.
        assertEquals(140, car.getSize().getHeight(), 1e-3);
        // body 400 x 180, roof 180 x 160 and grille 100 x 30
        assertEquals(72000 + 28800 + 3000, car.getSurfaceSize(), 1e-3);
        assertFalse(car.isLoading());
    }

    @Test
    public void undoRestoresTheWrapOfUpToFiveStepsBack() throws Exception {
        GLRenderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
        // Set before loadCar so the renderer handles the load as it would with a real surface.
        ReflectionHelpers.setField(renderer, "surfaceCreated", true);
        surface.loadCar(MODEL);
        // The renderer's car object is read once, and the assertions below keep using this
        // instance and its part list.
        CarMesh car = ReflectionHelpers.getField(renderer, "mCar");
        awaitLoaded(() -> !renderer.isLoading());
        App app = App.get(context);
        ColourCard card = new ColourCard(app.getAppSettings(), 0.1f, 0.2f, 0.9f, "Blue", "B1");
        BaseFoilMaterial first = new MateColorFoilMaterial(app.getShaderCache(surface.getGLCacheId()), 0, 0, 1, 1);
        BaseFoilMaterial later = new MateColorFoilMaterial(app.getShaderCache(surface.getGLCacheId()), 0, 1, 0, 1);

        // setMaterial wraps the car's parts with the material and records one undo step.
        surface.setMaterial(first, card);
        CarMesh body = car.getAllMeshes().get(0);
        assertSame(first, body.customMaterial);
        // Wrapping the whole car leaves out the wheels and the "q" chrome grille.
        assertNull(car.getAllMeshes().get(3).customMaterial);
        assertNull(car.getAllMeshes().get(5).customMaterial);
        // One undo removes the wrap again. The check waits for the GL thread to drain because the
        // undo is applied there.
        surface.undoCommand();
        awaitGlThread();
        assertNull(body.customMaterial);

        surface.setMaterial(first, card);
        // Worked trace: one wrap with first plus five with later makes six steps. With five kept,
        // five undos take the body back to first, and the sixth has nothing left to undo.
        for (int i = 0; i < 5; i++) {
            surface.setMaterial(later, card);
        }
        for (int i = 0; i < 6; i++) {
            surface.undoCommand();
        }
        awaitGlThread();
        // Six wraps, but only five undo steps are kept: the first wrap stays.
        assertSame(first, body.customMaterial);
        // The colour card stored with the wrap comes back with it.
        assertNotNull(body.customMaterialsColourCard);
    }

    @Test
    public void aPartAsOpaqueAsTheTransparencyThresholdIsDrawnOnce() throws Exception {
        // A single-part model whose file alpha is 0.1; the check below expects it drawn in only
        // one of the two passes.
        CarMesh car = load(triangle(0.1f));
        float[] matrix = new float[16];
        // The counter is static and other tests in the same process may have raised it, so only
        // the difference is checked.
        int drawn = HostGpu.elementDraws;

        // Two renders that differ only in the boolean flag. Together they must add exactly one
        // element draw.
        car.render(null, matrix, matrix, matrix, new float[4], false, -1, -1);
        car.render(null, matrix, matrix, matrix, new float[4], true, -1, -1);

        assertTrue(car.getAllMeshes().get(0).canBeWrapped());
        assertEquals(drawn + 1, HostGpu.elementDraws);
    }

    @Test
    public void aModelThatLiesBelowZeroHasItsOwnHeight() throws Exception {
        // The triangle spans z -50 to -10 while x and y span only 10, so its height is 50 - 10 =
        // 40. Measuring from zero would give 50.
        assertEquals(40, load(triangle(0)).getSize().getHeight(), 1e-3);
    }

    private CarMesh load(File model) throws InterruptedException {
        // Each call builds a CarMesh of its own on the test's surface, separate from the
        // renderer's car.
        CarMesh car = new CarMesh(context, surface);
        AtomicBoolean loaded = new AtomicBoolean();
        // The callback only flips the flag; awaitLoaded then waits for it and drains the GL queue.
        car.loadModel(model, () -> loaded.set(true));
        awaitLoaded(loaded::get);
        return car;
    }

    /**
     * A CW3D model of one triangle from z -50 to -10, whose material has the file's inverted alpha
     * given.
     */
    private File triangle(float fileAlpha) throws Exception {
        // Sized to fit exactly: 12 header bytes, 48 bytes around the colour and alpha, 30 further
        // bytes, three 48-byte vertices and three 2-byte indices, so 12 + 48 + 30 + 144 + 6 = 240.
        ByteBuffer out = ByteBuffer.allocate(240).order(ByteOrder.LITTLE_ENDIAN);
        out.put("CW3D".getBytes()).putShort((short) 1).putShort((short) 0xafff).putInt(1);
        out.put(new byte[16]).putFloat(0.5f).putFloat(0.5f).putFloat(0.5f).putFloat(fileAlpha).put(new byte[16]);
        out.putShort((short) 0x4000).putInt(1).put(new byte[16]).putShort((short) 3).putShort((short) 1).putInt(0);
        // Each vertex is 12 floats: the position, then 36 zero bytes for the other nine. This is
        // the same 48-byte layout VertexUtilsTest feeds the converter.
        for (float[] corner : new float[][]{{0, 0, -50}, {10, 0, -10}, {0, 10, -10}}) {
            out.putFloat(corner[0]).putFloat(corner[1]).putFloat(corner[2]).put(new byte[36]);
        }
        // One triangle through the three vertices in order.
        out.putShort((short) 0).putShort((short) 1).putShort((short) 2);
        File file = new File(context.getFilesDir(), "triangle.cw3d");
        // The whole array is written, and since the buffer was filled exactly, no stray trailing
        // bytes reach the file.
        Files.write(file.toPath(), out.array());
        return file;
    }

    private void awaitLoaded(BooleanSupplier done) throws InterruptedException {
        // Waits until the condition holds, then drains the GL queue so events the load queued
        // there have run.
        MainThread.runUntil("the model loaded", done);
        awaitGlThread();
    }

    /** Returns once the GL thread has run every event queued before. */
    private void awaitGlThread() throws InterruptedException {
        // The latch is queued behind everything already on the GL queue, so its countdown proves
        // those events ran. Ten seconds without it fails the test.
        CountDownLatch latch = new CountDownLatch(1);
        surface.queueEvent(latch::countDown);
        assertTrue("the GL thread's events not run in ten seconds", latch.await(10, TimeUnit.SECONDS));
    }
}
