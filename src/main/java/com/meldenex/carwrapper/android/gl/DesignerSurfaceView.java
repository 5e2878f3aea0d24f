/*
 * A GL surface view that shows a car model through GLRenderer and turns touch gestures into camera
 * moves, panning, zooming and per-mesh material changes. Each material change first stores the
 * current mesh list as a WrapCommand in an undo history of up to five entries, and undo replays
 * the newest entry on the GL thread. Mesh changes that come from touch positions are queued to the
 * GL thread with queueEvent. Undo and unwrap button states are posted to the UI thread for the
 * registered listeners. Rendering stays when-dirty, except while a pan animation reported by the
 * renderer keeps it continuous.
 */
package com.meldenex.carwrapper.android.gl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.widget.ContentLoadingProgressBar;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.helpers.MultisampleConfigChooser;
import com.meldenex.common.gl.core.FixedGLSurfaceView;
import com.meldenex.common.gl.core.GLCacheIdSupplier;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.Size3D;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DesignerSurfaceView extends FixedGLSurfaceView
        implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener,
        GLCacheIdSupplier {

    private static final Logger LOG = Logger.getLogger(DesignerSurfaceView.class.getName());

    private MultisampleConfigChooser mConfigChooser;

    private GLRenderer mRenderer;
    private GestureDetector detector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Mirrors the current render mode, so setRenderMode is only called on a change and
     * requestRenderIfNeeded can skip asking for frames in continuous mode.
     */
    private boolean renderContinuously;

    /**
     * Oldest entry first and capped at five. It is changed only inside the synchronized methods.
     */
    private List<Command> history = new ArrayList<Command>();

    private OnUndoListener onUndoListener;
    private OnUnwrapListener onUnwrapListener;
    /**
     * Kept as a field so onPause can remove the same instance that onResume posted.
     */
    private final Runnable resumeLoading = () -> mRenderer.resumeLoading();

    public DesignerSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public DesignerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public String getGLCacheId() {
        // Built from the class name, so every instance of this view returns the same id.
        return getClass().getName();
    }

    public void setDrawCumulative(boolean value) {
        mRenderer.setDrawCumulative(value);
        // Asks for a frame so the change shows even in when-dirty mode.
        requestRenderIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        requestRenderIfNeeded();
        // Loading restarts one second after resume, unless the view is paused before then.
        postDelayed(resumeLoading, 1000);
    }

    @Override
    public void onPause() {
        // Removed before pausing, so a resume still pending from onResume cannot restart loading
        // after the pause.
        removeCallbacks(resumeLoading);
        mRenderer.pauseLoading();
        mRenderer.releaseResources();
        super.onPause();
    }

    public void cancelLoading() {
        mRenderer.cancelLoading();
    }

    /**
     * The EGL version and config are set before setRenderer, and the render mode only after it.
     */
    private void init(Context context) {
        detector = new GestureDetector(context,this);
        scaleDetector = new ScaleGestureDetector(context,this);

        // configure the surfaceview
        setEGLContextClientVersion(2);
        /* 8888*/
        setEGLConfigChooser(8,8,8,8, 24,8);
        // Keeps the EGL context, and the textures and buffers in it, across onPause when the
        // device allows.
        setPreserveEGLContextOnPause(true);
        // instantiate the renderer
        mRenderer = new GLRenderer(context, this, false);
        this.setRenderer(mRenderer);

        // force the initial render mode (when dirty) to be applied
        renderContinuously = true;
        // Because the field was set to true just above, false differs from it, so
        // setRenderMode(RENDERMODE_WHEN_DIRTY) really runs. With the default false, the call would
        // be skipped.
        setRenderContinuously(false);
    }

    void setRenderContinuously(boolean value) {
        if (renderContinuously != value) {
            LOG.info("Render continuously = " + value);
            renderContinuously = value;
            setRenderMode(value ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
        }
    }

    /**
     * In continuous mode frames come anyway, so an extra request is only made in when-dirty mode.
     */
    public void requestRenderIfNeeded() {
        if (!renderContinuously) {
            requestRender();
        }
    }

    public void loadCar(File file) {
        mRenderer.loadCar(file);
    }

    /**
     * Ignored while the renderer is loading. The current state is stored for undo before the whole
     * mesh changes, and this runs on the caller's thread, not the GL thread.
     */
    public void setMaterial(BaseFoilMaterial material, ColourCard colourCard) {
        if (mRenderer.isLoading()) return;
        storeWrapState();
        mRenderer.setMaterialToWholeMesh(material, colourCard);
        requestRender();
        setUnwrapButtonState();
    }

    public void setMaterial(BaseFoilMaterial material, ColourCard colourCard, float x, float y) {
        if (mRenderer.isLoading()) return;
        // The hit test needs the GL thread, so the whole change is queued there. A miss leaves the
        // history and the button states unchanged.
        queueEvent(() -> {
            // The wrap state is taken before the hit test, and kept as an undo entry only when a
            // sub-mesh was hit.
            List<CarMesh> meshes = mRenderer.getMeshes();
            if (mRenderer.setMaterialToSubMesh(material, colourCard, x, y)) {
                storeCommand(new WrapCommand(mRenderer, meshes, this));
                requestRenderIfNeeded();
                setUnwrapButtonState();
            }
        });
    }

    /**
     * Same order as the whole-mesh setMaterial: check loading, save the undo state, then apply.
     */
    public void setOriginalMaterial() {
        if (mRenderer.isLoading()) return;
        storeWrapState();
        mRenderer.setOriginalMaterialToWholeMesh();
        requestRenderIfNeeded();
        setUnwrapButtonState();
    }

    public void stopRotateAnimation() {
        // Passes zero values with the final flag set, then drops back to when-dirty rendering.
        mRenderer.setPan(0f, 0f, 0f, true);
        setRenderContinuously(false);
    }

    public void setupBackground(Bitmap bitmap) {
        // fall back to the bundled background image
        Bitmap background = bitmap == null ? BitmapFactory.decodeResource(getResources(), R.drawable.background) : bitmap;
        mRenderer.setupBackground(background);
    }

    /////////////////////////////
    // Gestures Implementation //
    /////////////////////////////

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and the scale detector gets it first. Returning true
        // keeps the rest of the gesture coming to this view.
        scaleDetector.onTouchEvent(event);
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // onTouchEvent ignores what the detector returns, so this false has no effect on whether
        // events keep arriving.
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The coordinates are copied out now, so the queued lambda does not read the MotionEvent
        // later.
        final float x = e.getX();
        final float y = e.getY();
        queueEvent(() -> {
            CarMesh mesh = mRenderer.getMeshAtPosition(x, y);
            if (mesh != null) {
                // The state is saved only when a mesh was hit, right before its custom material is
                // removed.
                storeWrapState();
                mesh.removeCustomMaterial(false);
                requestRenderIfNeeded();
                setUnwrapButtonState();
            }
        });
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Two pointers move the camera, while one pointer pans. The distances are negated because
        // GestureDetector reports the previous position minus the current one.
        if (e2.getPointerCount() == 2) {
            // two fingers, change "cam position"
            mRenderer.moveCamera(-distanceX, -distanceY);
            requestRenderIfNeeded();
        } else {
            // on finger scrolls: change pan
            if (mRenderer.setPan(-distanceX, -distanceY, 0f, false)) {
                // A true result from setPan means the renderer keeps moving, so frames must be
                // drawn continuously. Otherwise a single frame is requested.
                setRenderContinuously(true);
            } else {
                setRenderContinuously(false);
                requestRenderIfNeeded();
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        // Only the horizontal velocity is passed to the renderer, and vy is dropped.
        if (mRenderer.setPan(0f, 0f, vx, true)) {
            setRenderContinuously(true);
        } else {
            setRenderContinuously(false);
            requestRenderIfNeeded();
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The false flag marks an update in the middle of the gesture. onScaleEnd passes the last
        // factor with true.
        mRenderer.setScale(detector.getScaleFactor(), false);
        requestRenderIfNeeded();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true is what lets the detector go on to call onScale.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mRenderer.setScale(detector.getScaleFactor(), true);
        requestRenderIfNeeded();
    }

    public List<ColourCard> getColourCardsOfModel() {
        return mRenderer.getColourCardsOfModel();
    }

    public Size3D getModelSize(int unit) {
        return mRenderer.getModelSize(unit);
    }

    public double getModelSurface(int unit) {
        return mRenderer.getModelSurface(unit);
    }

    public synchronized void removeHistory(){
        history.clear();
        setUndoButtonState();
    }

    public void setOnUndoListener(OnUndoListener listener) {
        this.onUndoListener = listener;
        setUndoButtonState();
    }

    public void setOnUnwrapListener(OnUnwrapListener listener) {
        this.onUnwrapListener = listener;
        setUnwrapButtonState();
    }

    public synchronized void undoCommand() {
        // With an empty history, only the button states are refreshed.
        if (history.size() == 0) {
            setUndoButtonState();
            setUnwrapButtonState();
            return;
        }
        Command command = history.get(history.size() - 1);
        // Executing before removing lets the command queue its restore while it is still the
        // newest entry. The restore itself runs later on the GL thread.
        command.execute();
        history.remove(history.size() - 1);
        setUndoButtonState();
        setUnwrapButtonState();
    }

    public synchronized void storeCommand(Command command) {
        // Keeps at most five entries. With five stored, adding a sixth first drops index 0, which
        // leaves five again.
        if (history.size() == 5){
            history.remove(0);
        }
        history.add(command);
        setUndoButtonState();
    }

    public void storeWrapState() {
        // Takes the renderer's mesh list on the calling thread, before the caller changes
        // anything.
        storeCommand(new WrapCommand(mRenderer, mRenderer.getMeshes(), this));
        setUndoButtonState();
        setUnwrapButtonState();

    }

    public interface Command {
        /**
         * Puts back the state that was stored when the command was created.
         */
        void execute();
    }

    public interface OnUnwrapListener {
        void setUnwrapButtonState(boolean state);
    }

    public interface OnUndoListener {
        void setUndoButtonState(boolean state);
    }

    public void shareScreenshot(final Activity activity, final ContentLoadingProgressBar progressBar, final String filename) {
        mRenderer.shareScreenshot(activity, progressBar, filename);
    }

    void setUndoButtonState() {
        // Posted to the UI thread, and the listener is read when the runnable runs, so a listener
        // set later still gets the state. Undo is enabled when history is non-empty.
        post(() -> {
            if (history.size() == 0) {
                OnUndoListener listener = DesignerSurfaceView.this.onUndoListener;
                if (listener != null) {
                    listener.setUndoButtonState(false);
                }
            } else {
                OnUndoListener listener = DesignerSurfaceView.this.onUndoListener;
                if (listener != null) {
                    listener.setUndoButtonState(true);
                }
            }
        });
    }

    void setUnwrapButtonState() {
        post(() -> {
            // Unwrap is enabled when the model has at least one colour card.
            if (getColourCardsOfModel().size() == 0) {
                OnUnwrapListener listener = DesignerSurfaceView.this.onUnwrapListener;
                if (listener != null) {
                    listener.setUnwrapButtonState(false);
                }
            } else {
                OnUnwrapListener listener = DesignerSurfaceView.this.onUnwrapListener;
                if (listener != null) {
                    listener.setUnwrapButtonState(true);
                }
            }
        });
    }

    /**
     * Holds a mesh list and a renderer. execute applies that list on the GL thread and then asks
     * for a frame.
     */
    public static class WrapCommand implements Command {

        private GLRenderer renderer;
        private List<CarMesh> meshes;

        private DesignerSurfaceView designerSurfaceView;

        public WrapCommand(GLRenderer renderer, List<CarMesh> meshes, DesignerSurfaceView designerSurfaceView) {
            this.renderer = renderer;
            this.meshes = meshes;
            this.designerSurfaceView = designerSurfaceView;
        }

        @Override
        public void execute() {
            designerSurfaceView.queueEvent(() -> {
                renderer.applyMeshes(meshes);
                designerSurfaceView.requestRenderIfNeeded();
            });
        }
    }
}
