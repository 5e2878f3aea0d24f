/*
 * Renders a car model on a GLSurfaceView and maps touch gestures onto a camera that orbits it. The
 * surface callbacks set up GL state, shaders and a cube-map environment. Each frame then clears
 * the screen, draws the background, draws the car in an opaque pass and a blended pass, and
 * advances auto-rotation and zoom by the time that has passed. Pan, pinch and move calls only
 * change camera fields, and renderModel turns those fields into the view matrix on the next frame.
 * Touch picking draws the same view into an offscreen framebuffer and reads back one pixel to find
 * the sub-mesh under a finger, while screenshot sharing reads the on-screen frame back into a PNG.
 */
package com.meldenex.carwrapper.android.gl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.core.TextureLoader;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.helpers.TextResourceReader;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.BitmapLoader;
import com.meldenex.common.utils.Size3D;
import com.meldenex.common.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class GLRenderer implements GLSurfaceView.Renderer {
    private static final Logger LOG = Logger.getLogger(GLRenderer.class.getName());

    // NV coverage buffer bit, cleared additionally when multisampling
    private static final int GL_COVERAGE_BUFFER_BIT_NV = 0x8000;

    /**
     * Degrees of auto-rotation per 500 ms. With autoRotate at 1 and a 16 ms frame, rotationZ grows
     * by 15 * 16 / 500 = 0.48 degrees, which is 30 degrees a second.
     */
    private static final float AUTO_ROTATE_VELOCITY = 15;
    /**
     * A fling passed to setPan must be faster than this, in either direction, to start
     * auto-rotation. A release at 800 starts it and one at 400 stops it.
     */
    private static final float AUTO_ROTATE_TRIGGER_VELOCITY_THRESHOLD = 500.0f;

    /**
     * Scales finger movement into camera pan. A 100-pixel drag at pinch scale 1 moves the camera
     * 25 units, and at pinch scale 2 it moves 12.5.
     */
    private static final float CAMERA_MOVE_SENSITIVITY_X = 0.25f;
    private static final float CAMERA_MOVE_SENSITIVITY_Y = 0.25f;
    /**
     * Pan limits: cameraMoveX stays in -300..300 and cameraMoveY in -200..200.
     */
    private static final float CAMERA_MOVE_MAX_X = 300.0f;
    private static final float CAMERA_MOVE_MAX_Y = 200.0f;

    /**
     * Degrees of orbit per unit of drag, so a drag of 100 turns the camera 7 degrees. The Z
     * rotation uses the same factor.
     */
    private static final float CAMERA_ROTATION_SENSITIVITY_X = 0.07f;

    private static final float CAMERA_ROTATION_SENSITIVITY_Z = CAMERA_ROTATION_SENSITIVITY_X;
    /**
     * Range of the camera tilt in degrees. renderModel rotates by the angle minus 90, so 10 gives
     * -80 and 85 gives -5.
     */
    private static final float CAMERA_ROTATION_MIN_X = 10;
    private static final float CAMERA_ROTATION_MAX_X = 85;

    /**
     * Every camera reset uses the default of 450, and both the pinch and the zoom animation keep
     * the distance within 160..600.
     */
    private static final float CAMERA_DISTANCE_MIN = 160;
    private static final float CAMERA_DISTANCE_MAX = 600;
    private static final float CAMERA_DISTANCE_DEFAULT = 450;
    /**
     * Zoom animation speed per 500 ms, which is 300 units a second.
     */
    private static final float CAMERA_DISTANCE_VELOCITY = 150f;

    /**
     * Multiplies the model length into the zoom target that is set after loading. A length of 400
     * gives about 404.25, which lies inside 160..600 and is kept, while 700 gives about 707 and is
     * clamped to 600.
     */
    private static final float CAMERA_DISTANCE_VS_CAR_LENGTH_FACTOR = 1.0106356f;
    /**
     * This translation comes last in the view matrix, so a model point with Z of 70 lands where
     * the origin would, and the orbit centres there.
     */
    private static final float CAMERA_OFFSET_Z = -70f;

    private final Context mContext;
    private final DesignerSurfaceView parent;
    private CarMesh mCar;
    /**
     * Clear colour as RGBA floats, filled once from the bg_model colour resource.
     */
    private final float bgColor[] = new float[4];
    /**
     * Orbit angles in degrees and pan offsets. renderModel adds the Delta fields, but setPan folds
     * them into the base angles and zeroes them again within the same call.
     */
    private float cameraRotationX, cameraRotationZ, cameraMoveX, cameraMoveY;
    /**
     * cameraDistanceTarget is 0 when no zoom animation is running. A positive value makes each
     * frame step cameraDistance towards it.
     */
    private float cameraDistance, cameraDistanceTarget;
    private float cameraRotationXDelta, cameraRotationZDelta;
    /**
     * Auto-rotation direction: -1, 0 or 1, set when a pan ends.
     */
    private float autoRotate;
    /**
     * Accumulated auto-rotation in degrees. It is kept apart from cameraRotationZ, added to it in
     * renderModel and not wrapped into 0..360.
     */
    private float rotationZ;
    /**
     * Light position in model space, set in onSurfaceCreated. Each frame it is carried into eye
     * space in the Transformed array.
     */
    private float[] light0Position = new float[4];
    private float[] light0PositionTransformed = new float[4];
    /**
     * Factor of the pinch in progress. renderModel divides the distance by it, so a pinch of 2 at
     * distance 450 shows the model from 225, and the factor returns to 1 when the pinch ends.
     */
    private float cameraCurrentPinchGestureScale;
    private float[] matrixProjection = new float[16];
    private float[] matrixView = new float[16];
    private float[] matrixModel = new float[16];
    /**
     * Scratch matrices reused each frame for the rotation product, so renderModel allocates
     * nothing.
     */
    private float[] rotationMatrix = new float[16];
    private float[] tempMatrix = new float[16];
    private float[] tempMatrix2 = new float[16];
    private int glslProgram = 0;
    private int width, height;
    private TextureInfo environmentCubeMap;
    private boolean isEnvironmentMappingEnabled = true;

    /**
     * Direct 4-byte buffers, each holding one GL object name for the offscreen picking target. A
     * name of 0 means the object has not been created.
     */
    private final IntBuffer pickingFbo;
    private final IntBuffer pickingColorRenderBuffer;
    private final IntBuffer pickingDepthRenderBuffer;

    private BackgroundMash backgroundMash;
    private boolean isMultisampling, surfaceCreated;

    /**
     * Kept so that onSurfaceCreated can load the model once the surface exists or after it has
     * been recreated.
     */
    private File modelFile;
    /**
     * Applied to each new CarMesh in loadCar, so a pause also holds for a model loaded later.
     */
    private boolean loadingPaused;

    /**
     * Cumulative drawing step passed to every render. -1 means off and 0 means just enabled;
     * positive values grow in renderModel until the mode switches itself off.
     */
    private int cumulativeCount = -1;

    /**
     * Time of the previous continuous frame in ms. A value of 0 means there was none, which gives
     * the next frame a time delta of 0.
     */
    private long lastFrameTime;

    public GLRenderer(final Context context, final DesignerSurfaceView parent, final boolean multisampledBufferSupported) {
        mContext = context;
        this.parent = parent;
        isMultisampling = multisampledBufferSupported;
        GLUtils.encodeNumber(ContextCompat.getColor(mContext, R.color.bg_model), bgColor);
        // Alpha is forced to 1 after the colour is converted, so every clear is opaque.
        bgColor[3] = 1.0f;

        // The GLES20 gen and delete calls take object names in direct, native-order buffers.
        pickingFbo = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        pickingColorRenderBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        pickingDepthRenderBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }

    /**
     * Frees only the picking framebuffer. GL calls need their context to be current, so this has
     * to run on the GL thread.
     */
    public void releaseResources() {
        releasePickingFbo();
    }


    /**
     * True only while a model exists and is still loading, so false before any loadCar.
     */
    public boolean isLoading() {
        return mCar != null && mCar.isLoading();
    }


    public void pauseLoading() {
        loadingPaused = true;

        if (mCar != null) {
            mCar.pauseLoading();
        }
    }


    public void resumeLoading() {
        loadingPaused = false;

        if (mCar != null) {
            mCar.resumeLoading();
        }
    }


    public void cancelLoading() {
        if (mCar != null) {
            mCar.cancelLoading();
        }
    }

    /**
     * Enabling sets the counter to 0. renderModel then advances it by itself through 1, 8, 64 and
     * 512 before setting it back to -1.
     */
    public void setDrawCumulative(final boolean isEnabled)
    {
        cumulativeCount = isEnabled ? 0 : -1;
        LOG.info("Cumulative drawing set to " + isEnabled);
    }

    /**
     * Replaces the model: loading of the previous one is cancelled, a fresh CarMesh is created and
     * the camera is reset before anything loads.
     */
    public void loadCar(final File modelFile) {
        if (mCar != null) {
            mCar.cancelLoading();
        }

        mCar = new CarMesh(mContext, parent);
        resetCameraToInitialCarPosition();

        // Keeps a pause that was requested before this model existed.
        if (loadingPaused) {
            mCar.pauseLoading();
        }

        this.modelFile = modelFile;

        // Loading needs the GL surface. Until it exists the file is only stored, and
        // onSurfaceCreated calls back into this method.
        if (surfaceCreated) {
            mCar.loadModel(modelFile, () -> {
                // Once the model has loaded, the zoom target is set from its length and continuous
                // rendering starts. updateAnimationsWithTimeDelta then animates towards the target
                // and turns continuous rendering off on arrival.
                cameraDistanceTarget = Math.max(CAMERA_DISTANCE_MIN,
                        Math.min(CAMERA_DISTANCE_MAX, mCar.getSize().getLength() * CAMERA_DISTANCE_VS_CAR_LENGTH_FACTOR));
                parent.setRenderContinuously(true);
            });
        }
    }

    public void setupBackground(final Bitmap backgroundBitmap) {
        setupBackground(backgroundBitmap, 1);
    }

    /**
     * Fits the bitmap to the view width and centres it vertically. While the surface has no size
     * yet it retries every 500 ms. depth counts attempts, and the call with depth 11 gives up
     * without retrying, so ten retries span about five seconds.
     */
    private void setupBackground(final Bitmap backgroundBitmap, final int depth) {
        final boolean contextInvalid = 0 == width | 0 == height;
        if (contextInvalid) {
            if (depth <= 10) {
                parent.postDelayed(() -> setupBackground(backgroundBitmap, depth + 1), 500);
            }
            return;
        }
        // Drawing and the upload run on the GL thread, where backgroundMash exists once
        // onSurfaceCreated has run.
        parent.queueEvent(() -> {
            final Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final float origImageWidth = backgroundBitmap.getWidth(), origImageHeight = backgroundBitmap.getHeight();
            // Example: a 1000x500 bitmap on a 1080x1920 view gives scale 1.08, a scaled height of
            // 540 and translationY (1920 - 540) / 2 = 690. An image taller than the view gives a
            // negative offset and is cropped at top and bottom.
            final float scale = width / origImageWidth;
            final float translationY = (height - origImageHeight * scale) / 2;
            final Matrix transformation = new Matrix();
            transformation.postTranslate(0, translationY);
            // Because preScale comes after postTranslate, the scale acts on the bitmap first and
            // the translation second, so translationY is in view pixels.
            transformation.preScale(scale, scale);
            final Paint paint = new Paint();
            paint.setFilterBitmap(true);
            final Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(backgroundBitmap, transformation, paint);
            backgroundMash.setupBackground(resultBitmap);
            parent.requestRenderIfNeeded();
        });
    }

    /**
     * Reads the current frame on the GL thread, stamps a logo on it and writes it as a PNG to the
     * app's files directory. It then starts an ACTION_SEND intent on the UI thread and hides the
     * progress bar there.
     */
    public void shareScreenshot(final Activity activity, final ContentLoadingProgressBar bar, final String filename) {
        bar.setVisibility(View.VISIBLE);
        parent.queueEvent(() -> {
            if (0 == width || 0 == height)
                return;
            // Four bytes per pixel for RGBA, so 1080x1920 needs 8,294,400 bytes.
            final ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
            pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
            glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixelBuffer);
            GLUtils.checkGlErrorWithComment("glReadPixels");
            pixelBuffer.rewind();
            final Bitmap rawImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            rawImage.copyPixelsFromBuffer(pixelBuffer);
            LOG.fine("Saved " + width + "x" + height + " frame as Bitmap");
            final Matrix flip = new Matrix();
            // glReadPixels returns the bottom row first, so the image is mirrored vertically to
            // come out upright.
            flip.preScale(1.0f, -1.0f);
            final Bitmap flippedImage = Bitmap.createBitmap(rawImage, 0, 0, width, height, flip, false);
            if (null == flippedImage) {
                return;
            }
            final Canvas imageCanvas = new Canvas(flippedImage);

            final File customLogoFile = App.get(activity).getFileManager().getFileForCustomLogo();
            if (customLogoFile.exists()) {
                // A saved custom logo is cut to a 300x300 thumbnail and drawn from (10, 10). Its
                // far corner is the thumbnail size divided by the view aspect ratio: at 1080x1920
                // the ratio is 0.5625, which puts the corner at (533, 533).
                final Bitmap thumb = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(customLogoFile.getPath()), 300, 300);
                final float ratio = (float) width / height;
                imageCanvas.drawBitmap(thumb, null, new Rect(10, 10, (int) (thumb.getWidth() / ratio), (int) (thumb.getHeight() / ratio)), null);
            } else {
                final Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.watermark);
                // Without a custom logo, the bundled watermark is drawn at its own size, 10 pixels
                // in from the top-left corner.
                imageCanvas.drawBitmap(thumb, null, new Rect(10, 10, thumb.getWidth() + 10, thumb.getHeight() + 10), null);
            }

            try {
                final File file = new File(activity.getFilesDir(), filename);
                final FileOutputStream fos = new FileOutputStream(file);
                flippedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the file through the FileProvider
                // content URI. The authority string has to match the provider declared for the
                // app.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(activity, "com.meldenex.carwrapper.FileProvider", file));
                shareIntent.setType("image/png");
                // Views and activity starts belong on the UI thread, not on the GL thread this
                // code runs on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bar.setVisibility(View.GONE);
                        activity.startActivity(shareIntent);
                    }
                });
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Can't share image", ex);
            }
        });
    }

    /**
     * Camera state for a new model: azimuth 62 degrees, the lowest tilt, the default distance, no
     * pinch, no deltas or auto-rotation, and an identity model matrix. Pan offsets and the zoom
     * target are not touched.
     */
    private void resetCameraToInitialCarPosition() {
        cameraRotationZ = 62.0f;
        cameraRotationX = CAMERA_ROTATION_MIN_X;
        cameraDistance = CAMERA_DISTANCE_DEFAULT;
        cameraCurrentPinchGestureScale = 1.0f;
        cameraRotationZDelta = cameraRotationXDelta = rotationZ = autoRotate = 0.0f;
        android.opengl.Matrix.setIdentityM(matrixModel, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LOG.info("GL surface created");
        ImageSizeUtils.computeMinImageSampleSize(new ImageSize(0, 0));
        // The caches for this view's GL cache id are emptied so that shaders and textures are
        // built again in the new context.
        App.get(mContext).getShaderCache(parent.getGLCacheId()).clearCache();
        App.get(mContext).getTextureCache(parent.getGLCacheId()).clearCache();

        loadEnvironmentMaps();
        GLUtils.checkGlErrorWithComment("set depth and stencil bit precision");
        resetCameraToInitialCarPosition();
        // Light at (0, 0, 500) in model space; w = 1 marks it as a point rather than a direction.
        light0Position[0] = light0Position[1] = 0.0f;
        light0Position[2] = 500.0f;
        light0Position[3] = 1.0f;
        this.glslProgram = GLUtils.createProgramFromShadersFile(mContext, R.raw.shader_vertex,
                R.raw.shader_fragment);

        // Must be set before the deferred loadCar below, or that call would only store the file
        // again.
        surfaceCreated = true;

        if (modelFile != null) {
            loadCar(modelFile);
        }

        backgroundMash = new BackgroundMash(mContext);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LOG.info("GL surface changed: width=" + width + ", height=" + height);
        // The stored size feeds the projection, background fitting, screenshots and picking. It
        // stays 0 until the first call.
        this.width = width;
        this.height = height;

        // GL init:
        glEnable(GL_CULL_FACE);
        // These settings persist in the context for every later frame. renderModel only toggles
        // culling, blending and depth writes on top of them.
        glFrontFace(GL_CCW);
        glCullFace(GL_BACK);
        glDepthFunc(GL_LESS);
        glClear(GL_DEPTH_BUFFER_BIT);
        glEnable(GL_DEPTH_TEST);
        glStencilMask(0x0);
        glClearStencil(0);
        glClearColor(bgColor[0], bgColor[1], bgColor[2], bgColor[3]);
        glStencilMask(0x1);
        glColorMask(true, true, true, true);
        glDepthMask(true);
        glStencilMask(0x0);

        glViewport(0, 0, width, height);
        GLUtils.checkGlErrorWithComment("onSurfaceChanged initialization");
        // 45-degree vertical field of view with the surface aspect ratio, e.g. 1080 / 1920 =
        // 0.5625. The far plane at 800 lies beyond the 600 maximum camera distance.
        android.opengl.Matrix.perspectiveM(matrixProjection, 0, 45, ((float) width / height), 0.1f, 800.0f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Set again every frame because picking clears to white.
        glClearColor(bgColor[0], bgColor[1], bgColor[2], bgColor[3]);
        // The coverage bit is added only when multisampling was reported at construction.
        glClear((isMultisampling ? GL_COVERAGE_BUFFER_BIT_NV : 0) | GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT | GL_STENCIL_BUFFER_BIT);

        final long newTime = System.currentTimeMillis();
        if (lastFrameTime == 0)
        {
            lastFrameTime = newTime;
        }

        // Zero on the first frame and after any frame drawn on request.
        final long timeDelta = newTime - lastFrameTime;
        backgroundMash.draw();
        // Animations advance after drawing, so their change shows on the next frame.
        renderModel(false);
        updateAnimationsWithTimeDelta(timeDelta);
        // Only continuous frames carry the time on; after frames drawn on request, which may lie
        // far apart, the next frame starts the animations afresh.
        lastFrameTime = parent.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY ? newTime : 0;
    }

    /**
     * Builds the view matrix from the camera fields and draws the car. With picking true only the
     * opaque pass runs, with 0 instead of -1 as its picking argument, and the cumulative counter
     * is left unchanged.
     */
    private void renderModel(boolean picking) {
        // The distance is divided by the live pinch factor and then clamped: a pinch of 4 at 450
        // gives 112.5, which is raised to 160.
        float currentCameraDistance = Math.max(CAMERA_DISTANCE_MIN, Math.min(CAMERA_DISTANCE_MAX, cameraDistance / cameraCurrentPinchGestureScale));
        final float polarAngle = Math.max(CAMERA_ROTATION_MIN_X, Math.min(CAMERA_ROTATION_MAX_X, cameraRotationX + cameraRotationXDelta));

        android.opengl.Matrix.setIdentityM(matrixView, 0);
        android.opengl.Matrix.translateM(matrixView, 0, 0.0f, 0.0f, -currentCameraDistance);
        android.opengl.Matrix.translateM(matrixView, 0, cameraMoveX, cameraMoveY, 0.0f);
        // The result is view * Rx * Rz, so the model spins about its own Z axis and the camera
        // tilts over it. The copies into the temp arrays keep multiplyMM from writing into an
        // array it is also reading.
        android.opengl.Matrix.setRotateM(rotationMatrix, 0, polarAngle - 90.0f, 1.0f, 0.0f, 0.0f);

        System.arraycopy(rotationMatrix, 0, tempMatrix, 0, rotationMatrix.length);
        android.opengl.Matrix.setRotateM(rotationMatrix, 0, cameraRotationZ + cameraRotationZDelta + rotationZ, 0.0f, 0.0f, 1.0f);
        android.opengl.Matrix.multiplyMM(tempMatrix2, 0, tempMatrix, 0, rotationMatrix, 0);
        System.arraycopy(matrixView, 0, tempMatrix, 0, matrixView.length);
        android.opengl.Matrix.multiplyMM(matrixView, 0, tempMatrix, 0, tempMatrix2, 0);

        android.opengl.Matrix.translateM(matrixView, 0, 0.0f, 0.0f, CAMERA_OFFSET_Z);

        // The light stays at a fixed point in the scene and reaches the shader in eye coordinates.
        android.opengl.Matrix.multiplyMV(light0PositionTransformed, 0, matrixView, 0, light0Position, 0);

        if (mCar != null) {
            mCar.setGlslProgram(glslProgram);
            glEnable(GL_CULL_FACE);
            glDisable(GL_BLEND);
            glDepthMask(true);

            // Opaque pass with depth writes on, so the nearest surfaces fill the depth buffer.
            mCar.render(isEnvironmentMappingEnabled ? environmentCubeMap : null, matrixProjection, matrixView, matrixModel, light0PositionTransformed, false, picking ? 0 : -1, cumulativeCount);

            // The blended pass still tests depth but does not write it. Transparent parts behind
            // other transparent parts are therefore still drawn, while opaque surfaces in front
            // still hide them.
            if (!picking) {
                glEnable(GL_CULL_FACE);
                glEnable(GL_BLEND);
                glDepthMask(false);
                glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
                mCar.render(isEnvironmentMappingEnabled ? environmentCubeMap : null, matrixProjection, matrixView, matrixModel, light0PositionTransformed, true, -1, cumulativeCount);

                // Counter steps: 0 becomes 1, then 1, 8, 64 and 512 are each multiplied by 8, and
                // 512 becomes 4096, which is over 1000 and turns the mode off. Each step before
                // that requests another frame.
                if (cumulativeCount == 0)
                {
                    cumulativeCount = 1;
                    parent.requestRenderIfNeeded();
                }
                else if (cumulativeCount > 0)
                {
                    cumulativeCount *= 8;
                    if (cumulativeCount > 1000)
                    {
                        LOG.info("Cumulative drawing disabled automatically");
                        cumulativeCount = -1;
                    }
                    else
                    {
                        parent.requestRenderIfNeeded();
                    }
                }
                // Depth writes are restored because glClear only clears the depth buffer while the
                // depth mask is on.
                glDepthMask(true);
            }
        }
    }


    /**
     * Compiles one shader from a raw text resource. Returns its name, or deletes it and returns 0
     * when compilation fails.
     */
    public static int loadShader(Context context, int type, int resourceId) {
        final int shader = glCreateShader(type);
        glShaderSource(shader, TextResourceReader.readTextFileFromResource(context, resourceId));
        glCompileShader(shader);
        final int[] compileStatus = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, compileStatus, 0);
        if (0 == compileStatus[0]) {
            LOG.severe("shader compilation error");
            glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Example: distance 450, target 404.25 and dt 16 ms give a step of 150 * 16 / 500 = 4.8. Nine
     * frames reach 406.8, and the tenth would reach 402, so it snaps to 404.25 instead.
     */
    private void updateAnimationsWithTimeDelta(long dt) {
        rotationZ += AUTO_ROTATE_VELOCITY * autoRotate * dt / 500.0f;
        // Because of the snap, the frame after arrival finds the values equal, clears the target
        // and stops continuous rendering.
        if (cameraDistanceTarget > 0 && cameraDistanceTarget == cameraDistance) {
            cameraDistanceTarget = 0;
            parent.setRenderContinuously(false);
            LOG.finer("Turning off continuous rendering after model zoomed");
        } else if (cameraDistanceTarget > 0) {
            int zoomDirection = (int) Math.signum(cameraDistanceTarget - cameraDistance);
            cameraDistance = cameraDistance + zoomDirection * CAMERA_DISTANCE_VELOCITY * dt / 500.0f;
            // An overshoot flips the sign, so the distance is set to the target rather than
            // swinging around it.
            if ((int) Math.signum(cameraDistanceTarget - cameraDistance) != zoomDirection) {
                cameraDistance = cameraDistanceTarget;
            }
        }
    }

    public void moveCamera(float deltaX, float deltaY) {
        cameraMoveX += deltaX / cameraCurrentPinchGestureScale * CAMERA_MOVE_SENSITIVITY_X;
        // Subtracted because screen y grows downwards while view y grows upwards.
        cameraMoveY -= deltaY / cameraCurrentPinchGestureScale * CAMERA_MOVE_SENSITIVITY_Y;
        cameraMoveX = Math.max(Math.min(cameraMoveX, CAMERA_MOVE_MAX_X), -CAMERA_MOVE_MAX_X);
        cameraMoveY = Math.max(Math.min(cameraMoveY, CAMERA_MOVE_MAX_Y), -CAMERA_MOVE_MAX_Y);
    }

    /**
     * While the finger moves, the drag rotates the camera directly and stops auto-rotation. On
     * release, only the horizontal velocity decides the auto-rotation direction. Returns whether
     * auto-rotation is now on.
     */
    public boolean setPan(float deltaX, float deltaY, float velocityX, boolean ended) {
        if (!ended) {
            autoRotate = 0.0f;
            cameraRotationZDelta = CAMERA_ROTATION_SENSITIVITY_Z * deltaX;
            cameraRotationXDelta = CAMERA_ROTATION_SENSITIVITY_X * deltaY;
            cameraRotationZ += cameraRotationZDelta;
            // The azimuth wraps by one turn, e.g. 355 + 7 = 362 becomes 2.
            if (cameraRotationZ < 0) {
                cameraRotationZ += 360;
            } else if (cameraRotationZ >= 360) {
                cameraRotationZ -= 360;
            }
            cameraRotationX = Math.max(CAMERA_ROTATION_MIN_X, Math.min(CAMERA_ROTATION_MAX_X, cameraRotationX + cameraRotationXDelta));
            cameraRotationZDelta = 0.0f;
            cameraRotationXDelta = 0.0f;
        } else {
            if (velocityX > AUTO_ROTATE_TRIGGER_VELOCITY_THRESHOLD) {
                autoRotate = 1.0f;
            } else if (velocityX < -AUTO_ROTATE_TRIGGER_VELOCITY_THRESHOLD) {
                autoRotate = -1.0f;
            } else {
                autoRotate = 0.0f;
            }
        }
        return autoRotate != 0;
    }

    /**
     * Each reported factor is pulled 1 percent towards 1 and never past it: 1.5 becomes 1.485, 0.5
     * becomes 0.505 and 1.005 becomes 1. During the gesture the factors multiply into the live
     * scale. At the end the distance is divided by that scale and clamped, and the scale returns
     * to 1.
     */
    public void setScale(float scale, boolean isScalingFinished) {
        if (scale > 1) {
            scale = Math.max(1, scale * 0.99f);
        } else if (scale < 1) {
            scale = Math.min(1, scale * 1.01f);
        }
        if (!isScalingFinished) {
            cameraCurrentPinchGestureScale *= scale;
        } else {
            if (cameraCurrentPinchGestureScale != 1) {
                cameraCurrentPinchGestureScale *= scale;
                cameraDistance = Math.max(CAMERA_DISTANCE_MIN, Math.min(CAMERA_DISTANCE_MAX, cameraDistance / cameraCurrentPinchGestureScale));
                cameraCurrentPinchGestureScale = 1;
            }
        }
    }

    /**
     * Returns a new empty list rather than null when no model is loaded.
     */
    public List<CarMesh> getMeshes() {
        if (mCar != null) {
            return mCar.getMeshes();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Needs a loaded model. Each given mesh is paired with the model's mesh at the same index,
     * which takes its custom foil material and colour card. A missing material or colour restores
     * the original material instead.
     */
    public void applyMeshes(List<CarMesh> meshes) {
        final List<CarMesh> allMeshes = mCar.getAllMeshes();
        for (int i = 0; i < meshes.size(); i++) {
            final CarMesh mesh = allMeshes.get(i);
            final BaseFoilMaterial foilMaterial = meshes.get(i).customMaterial;
            final ColourCard foilColour = meshes.get(i).customMaterialsColourCard;
            if (foilMaterial == null || foilColour == null) {
                mesh.removeCustomMaterial(false);
            } else {
                mesh.setCustomMaterial(foilMaterial, foilColour, false);
            }
        }
    }

    /**
     * Finds the sub-mesh under the screen point through getMeshAtPosition, so it issues GL calls.
     * Returns false when nothing wrappable is there.
     */
    public boolean setMaterialToSubMesh(BaseFoilMaterial material, ColourCard colour, float x, float y) {
        final CarMesh meshAtPosition = getMeshAtPosition(x, y);
        if (meshAtPosition != null) {
            meshAtPosition.setCustomMaterial(material, colour, false);
            return true;
        }
        return false;
    }

    public void setMaterialToWholeMesh(BaseFoilMaterial material, ColourCard colour) {
        if (mCar != null) {
            mCar.setCustomMaterial(material, colour, true);
        }
    }

    public void setOriginalMaterialToWholeMesh() {
        if (mCar != null) {
            mCar.removeCustomMaterial(true);
        }
    }

    /**
     * Loads the six showroom faces into one cube map in +X, -X, +Y, -Y, +Z, -Z order. Edge
     * clamping keeps samples near a face border from wrapping to the opposite side. A load failure
     * is only logged and rendering carries on.
     */
    private void loadEnvironmentMaps() {
        final String envDir = "textures/environment/showroom";
        final Uri mapDirs[] = new Uri[]{Util.getAssetUri(envDir, "posx.png"),
                Util.getAssetUri(envDir, "negx.png"),
                Util.getAssetUri(envDir, "posy.png"),
                Util.getAssetUri(envDir, "negy.png"),
                Util.getAssetUri(envDir, "posz.png"),
                Util.getAssetUri(envDir, "negz.png")};
        try {
            this.environmentCubeMap = TextureLoader.cubeMapWithContentsOfUris(this.mContext, mapDirs);
            if (glIsTexture(environmentCubeMap.name.get(0))) {
                glBindTexture(GL_TEXTURE_CUBE_MAP, environmentCubeMap.name.get(0));
                glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
                GLUtils.checkGlErrorWithComment("environment cube map");
            }
        } catch (BitmapLoader.BitmapLoadException ex) {
            LOG.log(Level.SEVERE, "Can't load cube textures", ex);
        }
    }

    /**
     * Builds the offscreen picking target at the current surface size, with an RGBA8 colour
     * renderbuffer and a 16-bit depth renderbuffer, and leaves it bound. Returns the completeness
     * status; an incomplete target is released so the next pick tries again.
     */
    private int createPickingFbo() {
        glGenFramebuffers(1, pickingFbo);
        glGenRenderbuffers(1, pickingColorRenderBuffer);
        glGenRenderbuffers(1, pickingDepthRenderBuffer);
        GLUtils.checkGlErrorThrowWithComment("Error gen frame buffer");
        glBindFramebuffer(GL_FRAMEBUFFER, pickingFbo.get(0));
        GLUtils.checkGlErrorThrowWithComment("Error bind frame buffer");
        glBindRenderbuffer(GL_RENDERBUFFER, pickingColorRenderBuffer.get(0));
        glRenderbufferStorage(GL_RENDERBUFFER, GLES11Ext.GL_RGBA8_OES, width, height);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, pickingColorRenderBuffer.get(0));
        GLUtils.checkGlErrorThrowWithComment("Error bind color frame buffer");
        glBindRenderbuffer(GL_RENDERBUFFER, pickingDepthRenderBuffer.get(0));
        glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, pickingDepthRenderBuffer.get(0));
        GLUtils.checkGlErrorThrowWithComment("Error bind depth frame buffer");
        final int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            LOG.severe("Framebuffer status: " + status);
            releasePickingFbo(); // in the case that the FBO was created but not completed correctly...
        }
        return status;
    }

    /**
     * Names are zeroed after deletion so that glIsFramebuffer reports false and the next pick
     * rebuilds the target. A name of 0 means there is nothing to delete.
     */
    private void releasePickingFbo() {
        if (pickingFbo.get(0) == 0) {
            return;
        }
        glDeleteRenderbuffers(1, pickingColorRenderBuffer);
        glDeleteRenderbuffers(1, pickingDepthRenderBuffer);
        glDeleteFramebuffers(1, pickingFbo);
        pickingFbo.put(0, 0);
        pickingColorRenderBuffer.put(0, 0);
        pickingDepthRenderBuffer.put(0, 0);
    }

    /**
     * Draws the picking pass offscreen and reads the single pixel under the touch, whose colour
     * decodes to a sub-mesh index. Returns null when there is no model, the target is incomplete,
     * no sub-mesh has that index, or the sub-mesh can't be wrapped.
     */
    public CarMesh getMeshAtPosition(float x, float y) {
        if (mCar == null) {
            return null;
        }
        if (glIsFramebuffer(pickingFbo.get(0))) {
            glBindFramebuffer(GL_FRAMEBUFFER, pickingFbo.get(0));
        } else {
            final int bufferStatus = createPickingFbo();
            if (bufferStatus != GL_FRAMEBUFFER_COMPLETE) {
                return null;
            }
        }
        try {
            // White is the clear colour for pixels that no mesh covers.
            glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            renderModel(true);
            final ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            // Touch y counts from the top and GL rows from the bottom, so y = 100 on a 1920-high
            // surface reads row 1820.
            glReadPixels((int) x, (int) (height - y), 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
            int meshIndex = GLUtils.decodeNumber(buffer.get(0), buffer.get(1), buffer.get(2));
            LOG.fine("Mesh index: " + meshIndex);
            final CarMesh subMesh = mCar.getSubMesh(meshIndex);
            if (null == subMesh) {
                return null;
            }
            if (!subMesh.canBeWrapped()) {
                return null;
            }
            return subMesh;
        } finally {
            // Restores on-screen drawing even when picking throws.
            glBindFramebuffer(GL_FRAMEBUFFER, 0); // bind default framebuffer
        }
    }

    /**
     * Empty while loading, so no cards come from a half-loaded model.
     */
    List<ColourCard> getColourCardsOfModel() {
        if (mCar == null || isLoading()) {
            return new ArrayList<>();
        } else {
            return mCar.getUsedColourCards();
        }
    }

    /**
     * Each dimension is divided by 1000 * length / scale. The length itself therefore maps to
     * scale / 1000, e.g. 0.024 for scale 24, and width and height keep their proportion to it.
     */
    Size3D getModelSize(int scale) {
        if (mCar != null) {
            return new Size3D(
                    (float) applyCarLengthRatio(mCar.getSize().getWidth(), mCar.getSize().getLength(), scale, false),
                    (float) applyCarLengthRatio(mCar.getSize().getHeight(), mCar.getSize().getLength(), scale, false),
                    (float) applyCarLengthRatio(mCar.getSize().getLength(), mCar.getSize().getLength(), scale, false)
            );
        } else {
            return new Size3D();
        }
    }

    /**
     * The surface area is divided by the square of that same length, matching how area grows with
     * size.
     */
    double getModelSurface(int scale) {
        if (mCar != null) {
            return applyCarLengthRatio(mCar.getSurfaceSize(), mCar.getSize().getLength(), scale, true);
        } else {
            return 0;
        }
    }

    /**
     * Example: modelLengthMm 4000 and scale 20 give desiredLengthMm 200000. A value of 2000
     * becomes 0.01, and with square set the divisor is 4e10.
     */
    private double applyCarLengthRatio(double value, float modelLengthMm, int desiredScale, boolean square) {
        final double desiredLengthMm = 1000d * modelLengthMm / desiredScale;
        return value / (square ? desiredLengthMm * desiredLengthMm : desiredLengthMm);
    }
}
