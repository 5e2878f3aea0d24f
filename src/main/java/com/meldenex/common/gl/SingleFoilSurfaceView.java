/*
 * A GLSurfaceView that shows a row of foils side by side, one view width each, and tilts them with
 * the device. Touch goes through CustomGestureDetector into an OverScroller, and computeScroll
 * copies the scroller's x into positionX and hands it, negated, to the GLSingleFoilRenderer. When
 * no finger is down, it snaps to the nearest foil. Rotation vector sensor samples become a tilt
 * matrix relative to the first sample, and that matrix is written to the renderer's
 * deviceOrientationMatrix. Call setTextureCache and setShaderCache before init, and init before
 * setFoils or startSensors, since those use the renderer and sensor manager that init creates.
 */
package com.meldenex.common.gl;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.gl.core.GLCacheIdSupplier;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.helpers.CustomEdgeEffect;
import com.meldenex.common.helpers.CustomGestureDetector;
import com.meldenex.common.helpers.FoilInterface;
import com.meldenex.common.model.ColourCard;

import java.util.List;
import java.util.logging.Logger;

public class SingleFoilSurfaceView extends GLSurfaceView implements SensorEventListener, CustomGestureDetector.OnGestureListener, GLCacheIdSupplier {

    private static final Logger LOG = Logger.getLogger(SingleFoilSurfaceView.class.getName());
    private GLSingleFoilRenderer mRenderer;
    /**
     * Horizontal scroll in pixels. Foil i starts at i * getWidth(), and at rest the value lies
     * between 0 and getMaxHorizontal().
     */
    private int positionX = 0;
    private int positionY = 0;
    private SensorManager mSensorManager;
    private OverScroller mScroller;
    private CustomEdgeEffect mEdgeEffectLeft, mEdgeEffectRight;
    /**
     * When false, onScroll ignores drags and computeScroll does nothing, so the current position
     * stays frozen.
     */
    private boolean isScrollAllowed = true;
    /**
     * Set by setFoils. Until then the layout listener in init does not jump to the active foil.
     */
    private boolean loaded = false;
    /**
     * False until the first rotation sample arrives. That sample becomes the reference pose that
     * later samples are measured against.
     */
    private boolean rotationMatrixSet = false;
    /**
     * True from onDown until resetScrollWithAnimation. While true, computeScroll does not snap to
     * a foil.
     */
    private boolean isDown = false;
    private float[] initialPositionRotationMatrix = new float[9];
    private float[] positionRotationMatrix = new float[9];
    private TextureCache textureCache;
    private ShaderCache shaderCache;

    public void setTextureCache(TextureCache textureCache) {
        this.textureCache = textureCache;
    }

    public void setShaderCache(ShaderCache shaderCache) {
        this.shaderCache = shaderCache;
    }

    @Override
    public String getGLCacheId() {
        // The id is the class name, so every instance of this view reports the same cache id.
        return this.getClass().getName();
    }

    private CustomGestureDetector detector;
    private FoilInterface foilInterface;

    /**
     * Set when an edge effect is pulled or absorbs a fling. They keep computeScroll from absorbing
     * again at the same edge until releaseEdgeEffects clears them.
     */
    private boolean mEdgeEffectRightActive;
    private boolean mEdgeEffectLeftActive;
    private int activeIndex;
    private int numberOfFoils;
    private boolean isPhone = false;

    public SingleFoilSurfaceView(Context context) {
        super(context);
    }

    public SingleFoilSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Context context, IAppSettings iAppSettings) {
        // Without this, onDraw would not run, and the edge effects drawn there would never appear.
        setWillNotDraw(false);
        detector = new CustomGestureDetector(context, this);
        setEGLContextClientVersion(2);
        // The EGL config asks for 8 bits each of red, green, blue and alpha, a 24-bit depth buffer
        // and an 8-bit stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 24, 8);
        setPreserveEGLContextOnPause(true);
        // The caches are read here, so they must already be set. Setting them after init does not
        // reach the renderer.
        mRenderer = new GLSingleFoilRenderer(context, this, false, textureCache, shaderCache, iAppSettings);
        setRenderer(mRenderer);
        // The renderer redraws every frame, so scroll and orientation values written from touch
        // and sensor callbacks show up without calling requestRender.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mScroller = new OverScroller(context);
        mEdgeEffectLeft = new CustomEdgeEffect(context);
        mEdgeEffectRight = new CustomEdgeEffect(context);
        final SurfaceView view = this;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs only after setFoils has set loaded. The listener removes itself, so the
                // jump to the active foil happens once. Duration 0 makes it instant, e.g. index 2
                // at width 1000 jumps to x 2000 from wherever the scroll stands.
                if (loaded) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mScroller.startScroll(positionX, positionY, activeIndex * getWidth() - positionX, 0, 0);
                    ViewCompat.postInvalidateOnAnimation(view);
                    computeScroll();
                }
            }
        });
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Samples from any sensor other than the rotation vector are ignored.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float rotationMatrix[] = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);

            if (!rotationMatrixSet) {
                rotationMatrixSet = true;
                // The reference and every later sample go through the same remap, so their angle
                // difference is measured in one frame of reference.
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, initialPositionRotationMatrix);
                mRenderer.deviceOrientationMatrix = new float[]{1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
            } else {
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, positionRotationMatrix);

                float difference[] = new float[3];
                float[] mRotationM = new float[16];

                // getAngleChange returns the change from the reference in radians. It is converted
                // to degrees because Matrix.rotateM expects degrees, and the third component is
                // negated.
                SensorManager.getAngleChange(difference, positionRotationMatrix, initialPositionRotationMatrix);
                difference[0] = (float) Math.toDegrees(difference[0]);
                difference[1] = (float) Math.toDegrees(difference[1]);
                difference[2] = (float) Math.toDegrees(-difference[2]);
                Matrix.setIdentityM(mRotationM, 0);
                // The rotations are applied about X, then Y, then Z. Changing this order changes
                // the resulting tilt. At the reference pose all three angles are 0, which gives the
                // identity the first sample set.
                Matrix.rotateM(mRotationM, 0, difference[1], 1, 0, 0);
                Matrix.rotateM(mRotationM, 0, difference[2], 0, 1, 0);
                Matrix.rotateM(mRotationM, 0, difference[0], 0, 0, 1);

                // First three components of each column of the 4x4 rotation matrix
                float rotationM[] = new float[12];
                rotationM[0] = mRotationM[0];
                rotationM[1] = mRotationM[1];
                rotationM[2] = mRotationM[2];
                rotationM[3] = mRotationM[4];
                rotationM[4] = mRotationM[5];
                rotationM[5] = mRotationM[6];
                rotationM[6] = mRotationM[8];
                rotationM[7] = mRotationM[9];
                rotationM[8] = mRotationM[10];
                rotationM[9] = mRotationM[12];
                rotationM[10] = mRotationM[13];
                rotationM[11] = mRotationM[14];
                // Each sample builds a new array and replaces the field reference, so an array
                // already handed to the renderer is never altered afterwards.
                mRenderer.deviceOrientationMatrix = new float[]{rotationM[0], rotationM[1], rotationM[2], rotationM[3], rotationM[4], rotationM[5], rotationM[6], rotationM[7], rotationM[8], rotationM[9], rotationM[10], rotationM[11]};
            }
        }
    }

    public GLSingleFoilRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * Registers for every rotation vector sensor found, at game rate. With none present, no tilt
     * updates arrive. rotationMatrixSet is not cleared, so the reference pose survives a stop and
     * a later start.
     */
    public void startSensors() {
        //Get rotation matrix sensors
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        if (deviceSensors.size() > 0) {
            for (int i = 0; i < deviceSensors.size(); i++) {
                Sensor sensor = deviceSensors.get(i);
                switch (sensor.getType()) {
                    //Register for the rotation vector sensor
                    case Sensor.TYPE_ROTATION_VECTOR:
                        mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                        break;
                }
            }
        }
    }

    public void stopSensors() {
        mSensorManager.unregisterListener(this);
    }

    public void setActiveEnvironmentMapping(boolean isActive) {
        mRenderer.setActiveEnvironmentMapping(isActive);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector. Returning true keeps the rest of the gesture coming to
        // this view.
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Stops any fling or snap in place and marks the finger as down, so computeScroll holds
        // the position instead of snapping.
        isDown = true;
        releaseEdgeEffects();
        mScroller.forceFinished(true);
        ViewCompat.postInvalidateOnAnimation(this);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if (foilInterface != null) {
            // The listener is optional. Without one, a tap only ends the scroll state.
            foilInterface.foilWasTapped();
        }
        resetScrollWithAnimation();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!isScrollAllowed) {
            return false;
        }

        mScroller.forceFinished(true);
        // Worked example at width 1000 with 3 foils (max 2000): from x 1950 a drag of 100 targets
        // 2050, pulls the right edge by 0.1 and trims the distance to 50, so x stops at 2000. From
        // x 20 a drag of -50 targets -30 and trims to -20, stopping at 0.
        int distance = (int) distanceX;
        int targetPosition = positionX + distance;
        if (targetPosition < 0) {
            mEdgeEffectLeft.onPull((float) distance / (float) getWidth());
            mEdgeEffectLeftActive = true;
            distance = distance - (targetPosition);

        } else if (targetPosition > getMaxHorizontal()) {
            mEdgeEffectRight.onPull((float) distance / (float) getWidth());
            mEdgeEffectRightActive = true;
            distance = distance - (targetPosition - getMaxHorizontal());
        }
        // A zero-length animation. computeScroll picks up the new x on the next frame and passes
        // it to the renderer.
        mScroller.startScroll(positionX, positionY, distance, 0, 0);

        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

        resetScrollWithAnimation();
        // Foil index is the whole number of widths in x. For example, x 2500 at width 1000 gives
        // foil 2.
        int position = (Math.abs(mScroller.getCurrX()) / getWidth());

        if (foilInterface != null) {
            foilInterface.foilLongPressed(position);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        resetScrollWithAnimation();
        int position = (Math.abs(mScroller.getCurrX()) / getWidth());
        if(position < numberOfFoils - 1) {
            // The fling's x bounds are the current foil and the next one, so one fling moves at
            // most one foil forward. Velocities are negated because scroll x runs opposite to
            // finger motion. On the last foil no fling starts, and the snap settles the position.
            mScroller.fling(positionX, positionY, (int) -(velocityX), (int) -(velocityY), (position) * getWidth(), (position + 1) * getWidth(), 0, getHeight());
        }
        return true;
    }

    @Override
    public boolean onUp(MotionEvent motionEvent) {
        // Ends the gesture. The invalidate makes computeScroll run with isDown false, which snaps
        // to the nearest foil.
        resetScrollWithAnimation();
        return true;
    }

    /**
     * forceFinished stops the scroller where it currently is. It does not jump to the animation's
     * end.
     */
    private void resetScrollWithAnimation() {
        isDown = false;
        releaseEdgeEffects();
        mScroller.forceFinished(true);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Before the first layout getWidth() is 0, so showFoilAtPosition leaves x at 0. Once loaded is
     * set, the global layout listener repeats the jump with the real width.
     */
    public void setFoils(List<ColourCard> colourCards, int activeIndex, FoilInterface foilInterface) {
        this.activeIndex = activeIndex;
        this.numberOfFoils = colourCards.size();
        this.foilInterface = foilInterface;
        mRenderer.resetMagicValues();
        mRenderer.setSelectedFoils(colourCards, activeIndex, foilInterface);
        this.loaded = true;
        showFoilAtPosition(activeIndex);
    }

    public void showFoilAtPosition(int activeIndex) {
        this.activeIndex = activeIndex;
        // The stored scroll moves there too, so the next drag or snap starts from this foil.
        mScroller.startScroll(positionX, positionY, activeIndex * getWidth() - positionX, 0, 0);
        // positionX is set directly as well as through the zero-length scroll, so the position is
        // right even if computeScroll returns early.
        positionX = activeIndex * getWidth();
        // The renderer takes the negated offset together with the foil width, the same pair that
        // computeScroll passes.
        mRenderer.setScroll(-activeIndex * (getWidth()), getWidth());
    }

    public void setAllowedScroll(boolean isScrollAllowed) {
        this.isScrollAllowed = isScrollAllowed;
    }

    @Override
    public void computeScroll() {

        if (!isScrollAllowed) {
            return;
        }
        // With no foils there is nothing to scroll or snap between.
        if (numberOfFoils == 0) {
            return;
        }

        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            positionX = mScroller.getCurrX();
            positionY = mScroller.getCurrY();
            mRenderer.setScroll(-positionX, getWidth());
            // When a running animation reaches either end, the edge effect absorbs the current
            // velocity once. The active flag blocks a repeat until release.
            if (positionX <= 0 && mEdgeEffectLeft.isFinished() && !mEdgeEffectLeftActive) {
                mEdgeEffectLeft.onAbsorb((int) mScroller.getCurrVelocity());
                mEdgeEffectLeftActive = true;
            } else if (positionX >= getMaxHorizontal() && mEdgeEffectRight.isFinished() && !mEdgeEffectRightActive) {
                mEdgeEffectRight.onAbsorb((int) mScroller.getCurrVelocity());
                mEdgeEffectRightActive = true;
            }
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            mScroller.springBack(positionX, positionY, 0, getMaxHorizontal(), 0, getHeight());
            mScroller.forceFinished(true);
            positionX = mScroller.getCurrX();
            if (!isDown) {
                // Snap to the nearest foil
                int mod = positionX - getWidth() * (Math.abs(positionX) / getWidth());

                if (mod > getWidth() * 0.5f) {
                    mScroller.startScroll(positionX, mScroller.getCurrY(), getWidth() - mod, 0, 300);
                    ViewCompat.postInvalidateOnAnimation(this);
                } else if (mod <= getWidth() * 0.5f && mod > 0) {
                    mScroller.startScroll(positionX, mScroller.getCurrY(), -mod, 0, 300);
                    ViewCompat.postInvalidateOnAnimation(this);
                }
            }
        }


    }

    private int getMaxHorizontal() {
        // The start of the last foil. For example, 3 foils at width 1000 give 2000.
        return Math.abs((numberOfFoils - 1) * (getWidth()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawEdgeEffectsUnclipped(canvas);
    }

    private void drawEdgeEffectsUnclipped(Canvas canvas) {
        boolean needsInvalidate = false;
        int restoreCount;
        final int height = canvas.getHeight();
        final int width = canvas.getWidth();

        // The left glow is moved to the bottom-left corner and turned -90 degrees, so it draws
        // along the left edge. The right glow is moved to the top-right corner and turned 90
        // degrees. Both are sized height by height.
        if (!mEdgeEffectLeft.isFinished()) {
            restoreCount = canvas.save();
            canvas.translate(0, height);
            canvas.rotate(-90, 0, 0);
            mEdgeEffectLeft.setSize(height, height);
            needsInvalidate |= mEdgeEffectLeft.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (!mEdgeEffectRight.isFinished()) {
            restoreCount = canvas.save();
            canvas.translate(width, 0);
            canvas.rotate(90, 0, 0);
            mEdgeEffectRight.setSize(height, height);
            needsInvalidate |= mEdgeEffectRight.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }

        // Another frame is requested while either glow is still animating, so it keeps fading.
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void releaseEdgeEffects() {
        // Clears both flags so each edge can pull or absorb again, and lets both glows fade out.
        mEdgeEffectRightActive
                = mEdgeEffectLeftActive
                = false;

        mEdgeEffectLeft.onRelease();
        mEdgeEffectRight.onRelease();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
