/*
 * Loads a car model from a binary file into a tree of meshes and draws it with OpenGL ES 2.0. A
 * root instance, built with the public constructor, reads the header and material table on a
 * background AsyncTask. It then pre-scans the file to size reusable load buffers and creates one
 * child per mesh record. Each child converts its vertices to shorts and queues its buffer upload
 * onto the GL thread through the surface. The root owns the lock and condition that let callers
 * pause, resume or cancel that loop, and children reach it through parentMesh. Rendering walks the
 * tree and chooses, per mesh, between the opaque and transparent passes, a picking colour, a
 * custom foil material or a colour-based default.
 */
package com.meldenex.carwrapper.android.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.utils.Point3D;
import com.meldenex.carwrapper.android.utils.VertexUtils;
import com.meldenex.carwrapper.android.utils.stopwatch.Stopwatch;
import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.gl.materials.MateColorFoilMaterial;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.Size3D;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The root has no vertex data of its own, because only readCw3dMesh sets verticesCount and
 * loadCw3dMeshes calls it only on newly created children.
 */
public class CarMesh implements Cloneable {
    private static final Logger LOG = Logger.getLogger(CarMesh.class.getName());

    /**
     * Both scale factors go to VertexUtils.convertVertices and to the shader: TEXTURE_SCALE is
     * textureScale divided by the texture factor, and POSITION_SCALE is the vertex factor.
     * Changing one side without the other breaks the match between stored shorts and uniforms.
     */
    private static final float TEXTURE_COORDS_FLOAT_TO_SHORT_SCALE_FACTOR = 3200.0f;
    private static final float VERTEX_COORDS_FLOAT_TO_SHORT_SCALE_FACTOR = 13.0f;
    private static final String FILE_FORMAT_MAGIC_NUMBER = "CW3D";
    private static final int FILE_FORMAT_VERSION = 1;
    private static final int FLOAT_SIZE = 4;
    private static final int SHORT_SIZE = 2;
    /**
     * Both chunk ids are read as unsigned shorts, and any other value aborts the load with an
     * IOException.
     */
    private static final int CHUNK_MATERIALS = 0xafff;
    private static final int CHUNK_MESHES = 0x4000;
    private static final boolean USE_SHORTS = true;

    /**
     * Bytes per vertex in the file: 3 position, 3 normal, 4 tangent and 2 texture floats, 12 × 4 =
     * 48 bytes. getMaxIndVert and fillBuffers rely on this size to step over and read each mesh.
     */
    private static final int VBO_STRIDE = (3 + 3 + 4 + 2) * FLOAT_SIZE;
    /**
     * The converted layout gives each of the four attributes a four-short slot, 16 × 2 = 32 bytes,
     * so render binds them at byte offsets 0, 8, 16 and 24.
     */
    private static final int VBO_STRIDE_SHORTS = (4 + 4 + 4 + 4) * SHORT_SIZE;

    private static final int VERTEX_STRIDE = (3) * FLOAT_SIZE;
    private static final int VERTEX_STRIDE_SHORTS = (8) * SHORT_SIZE;

    /**
     * A name starting with "y" matches both lists, so such a mesh counts as chrome and as
     * non-wrappable.
     */
    private static final String[] MESH_NAME_CHROME = { "q", "y" };
    // All non wrappable meshes names starts either with x or y
    private static final String[] MESH_NAME_NONWRAPPABLE = { "y", "x" };

    // Meshes with alpha >= THRESHOLD_TRANSPARENCY rendered as usual, others
    // are rendered in 2nd pass
    private static final float THRESHOLD_TRANSPARENCY = 0.9f;

    private final Context mContext;
    private final DesignerSurfaceView surface;

    /**
     * Replaced by the custom material's scale whenever render uses one. It is divided by the
     * texture factor before it goes to the shader, e.g. 140 / 3200 = 0.04375.
     */
    private float textureScale = 140.0f;

    /**
     * Created only in the public constructor, so only the root has them; ensureParentMesh keeps
     * children out of the methods that use them.
     */
    private Lock lock;
    private Condition condition;

    /**
     * Set under the lock by pauseLoading, resumeLoading and cancelLoading on the root, and read by
     * the loading loop and by children through parentMesh.
     */
    private boolean isLoadingPaused;
    private boolean cancelLoading;

    /**
     * One 48-byte material record: a 16-byte name, four diffuse floats and a 16-byte texture name.
     * getMaxIndVert skips records using this same size.
     */
    private static class Cw3dMaterial {
        public static final int NAME_LENGTH = 16;
        public static final int TEXTURE_NAME_LENGTH = 16;
        public String name;
        public String textureName;
        public float[] diffuse = new float[4];

        public void load(ModelSource source) throws IOException {
            name = source.readString(NAME_LENGTH);
            source.readFloats(diffuse);
            textureName = source.readString(TEXTURE_NAME_LENGTH);
        }
    }

    /**
     * The 24-byte header in front of each mesh's vertex and index data: a 16-byte name, a vertex
     * count, a polygon count and a 4-byte material index.
     */
    private static class Cw3dMeshInfo {
        private static final int NAME_LENGTH = 16;

        public String name;
        public int numberOfVertices;
        public int numberOfPolygons;
        public int materialIndex;

        public void load(ModelSource source) throws IOException {
            name = source.readString(NAME_LENGTH);
            numberOfVertices = source.readUnsignedShort();
            numberOfPolygons = source.readUnsignedShort();
            materialIndex = source.readInt();
        }
    }

    /**
     * Called on the UI thread from onPostExecute, and only when loading was not cancelled.
     */
    public interface LoadListener {
        public void onModelLoaded();
    }

    private String name;
    private int verticesCount;
    private int indicesCount;
    private int maxVertices;
    private int maxIndices;
    private final CarMesh parentMesh;
    private List<CarMesh> meshes;
    private List<CarMaterial> materials;
    /**
     * RGBA copied from the material; its alpha decides the render pass and whether the mesh can be
     * wrapped. It stays all zero on the root and on meshes with a bad material index, so those
     * count as transparent.
     */
    private final float[] colour = new float[4];
    private int glslProgram;
    /**
     * -1 means no override. Chrome names get 1 and non-wrappable names get 0, and the value is
     * sent as ENVIRONMENT_STRENGTH only together with the base material.
     */
    private float environmentStrength;

    /**
     * Each holds one GL buffer name, which is 0 until glGenBuffers runs on the GL thread; render
     * skips the mesh while either is 0.
     */
    private IntBuffer vbo;
    private IntBuffer ebo;
    private BaseFoilMaterial baseFoilMaterial;
    private boolean useCustomMaterial;
    public BaseFoilMaterial customMaterial;
    public ColourCard customMaterialsColourCard;
    /**
     * True from construction. The root clears it when the file read ends, and each child clears it
     * when its GL upload task ends.
     */
    private boolean isLoading;

    /**
     * Bounding box of this mesh, or for the root the union of its children's boxes; size holds the
     * extents.
     */
    private Point3D min;
    private Point3D max;
    private Size3D size;

    /**
     * Cached area estimate; -1 means not computed yet.
     */
    private double surfaceSize;

    /**
     * Root constructor; only this one creates the lock and condition.
     */
    public CarMesh(Context context, DesignerSurfaceView surface) {
        this.mContext = context;
        this.surface = surface;
        parentMesh = null;
        lock = new ReentrantLock();
        condition = lock.newCondition();
        commonInit();
    }

    /**
     * Child constructor used during loading; parentMesh lets the child reach the root's pause
     * state and stopwatches.
     */
    private CarMesh(Context context, DesignerSurfaceView surface, CarMesh parentMesh) throws IOException {
        this.mContext = context;
        this.surface = surface;
        this.parentMesh = parentMesh;
        commonInit();
    }

    private void commonInit() {
        meshes = new ArrayList<CarMesh>();
        materials = new ArrayList<CarMaterial>();
        min = new Point3D();
        max = new Point3D();
        size = new Size3D();
        surfaceSize = -1;

        verticesCount = 0;
        indicesCount = 0;
        // Direct native-order buffers with room for one int each, because glGenBuffers writes the
        // generated name into them.
        vbo = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        ebo = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        useCustomMaterial = false;
        isLoading = true;
        environmentStrength = -1;
    }

    /**
     * Runs the whole parse on the shared thread pool. Header and I/O errors are only logged inside
     * loadCw3dFile, so the callback still fires unless the task or the loading was cancelled.
     */
    public void loadModel(File file, final LoadListener callback) {
        new AsyncTask<File, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(File... params) {
                Stopwatch watch = Stopwatch.createStarted();
                loadCw3dFile(params[0]);
                LOG.fine("Loading model took " + watch);
                return !isCancelled() && !isLoadingCanceled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    if (callback != null) {
                        callback.onModelLoaded();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
    }

    public boolean isLoadingCanceled() {
        return cancelLoading;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isLoadingPaused() {
        return isLoadingPaused;
    }

    public Size3D getSize() {
        return size;
    }

    /**
     * Computed once and cached. The root sums its children. A wrappable child multiplies its
     * longer horizontal extent by the larger of the other horizontal extent and the height, e.g.
     * length 4, width 2, height 1.5 gives 4 × 2 = 8. Other children count 0.
     */
    public double getSurfaceSize() {
        if (surfaceSize < 0) {
            if (parentMesh == null) {
                surfaceSize = 0;
                for (CarMesh mesh : meshes) {
                    surfaceSize += mesh.getSurfaceSize();
                }
            } else if (canBeWrapped()) {
                float width = size.getWidth();
                float height = size.getHeight();
                float length = size.getLength();
                surfaceSize = Math.max(length, width)
                        * (length > width ? Math.max(width, height) : Math.max(length, height));
            } else {
                surfaceSize = 0;
            }
        }
        return surfaceSize;
    }

    public void setGlslProgram(int glslProgram) {
        this.glslProgram = glslProgram;
    }

    /**
     * Reads in a fixed order: header, material table, a pre-scan for buffer sizes, then the
     * meshes. The root's isLoading is cleared in finally, so it ends false even after a bad header
     * or an IOException.
     */
    private void loadCw3dFile(File file) {
        // read binary file
        LOG.info("Loading car model: " + file);
        ModelSource source = null;
        try {
            source = new ModelSource(new FileInputStream(file));

            // The 4-byte magic word and 2-byte version, plus the 2-byte materials chunk id, make 8
            // bytes, which is the offset getMaxIndVert seeks to.
            String magicWord = source.readString(4);
            if (!magicWord.equals(FILE_FORMAT_MAGIC_NUMBER)) {
                LOG.severe("Unsupported file format (not " + FILE_FORMAT_MAGIC_NUMBER + "): " + magicWord);
                return;
            }

            int version = source.readUnsignedShort();
            if (version != FILE_FORMAT_VERSION) {
                LOG.severe("Unsupported file format version (not " + FILE_FORMAT_VERSION + "): " + version);
                return;
            }

            loadCW3dMaterials(source);
            // Must run after the material table: it seeks away and then back to the current
            // position, which is the start of the meshes chunk.
            getMaxIndVert(source);

            if (!cancelLoading) {
                loadCw3dMeshes(source);
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Error loading car model", e);
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                }
            }
            isLoading = false;
        }
    }

    /**
     * Alpha is the file's fourth diffuse value inverted. For example, 0.25 in the file becomes
     * 0.75, which is below the 0.9 threshold, so that mesh is drawn in the second pass.
     */
    private void loadCW3dMaterials(ModelSource source) throws IOException {
        int materialsChunk = source.readUnsignedShort();
        if (materialsChunk != CHUNK_MATERIALS) {
            throw new IOException("Invalid CHUNK_MATERIALS (not " + CHUNK_MATERIALS + "): " + materialsChunk);
        }

        int numberOfMaterials = source.readInt();
        LOG.fine("Number of materials " + numberOfMaterials);
        // A negative count adds no materials, so every mesh's material index then falls out of
        // range.
        if (numberOfMaterials < 0) {
            return;
        }

        // One record object is reused for every entry; only the colour is copied out into a new
        // CarMaterial.
        Cw3dMaterial tempMaterial = new Cw3dMaterial();
        for (int i = 0; i < numberOfMaterials; i++) {
            tempMaterial.load(source);
            CarMaterial carMaterial = new CarMaterial();
            carMaterial.colour[0] = tempMaterial.diffuse[0];
            carMaterial.colour[1] = tempMaterial.diffuse[1];
            carMaterial.colour[2] = tempMaterial.diffuse[2];
            carMaterial.colour[3] = 1 - tempMaterial.diffuse[3];
            materials.add(carMaterial);
            LOG.fine("Material added " + tempMaterial.name);
        }
    }

    private void loadCw3dMeshes(ModelSource source) throws IOException {
        int meshesChunk = source.readUnsignedShort();
        if (meshesChunk != CHUNK_MESHES) {
            throw new IOException("Invalid CHUNK_MESHES (not " + CHUNK_MESHES + "): " + meshesChunk);
        }

        int numberOfMeshes = source.readInt();
        LOG.fine("Number of meshes " + numberOfMeshes);
        // With no meshes there are no buffers, no children and no size computation.
        if (numberOfMeshes <= 0) {
            return;
        }

        // allocate buffers capable of holding largest vertices and indices array
        final LoadBuffersManager buffersManager = new LoadBuffersManager(maxVertices
                * ((USE_SHORTS) ? VBO_STRIDE : VBO_STRIDE), maxIndices
                * SHORT_SIZE, maxVertices * VBO_STRIDE_SHORTS);

        // Kept on the root so that each child's GL task adds its upload time to the same total.
        watchGl = Stopwatch.createUnstarted();
        watchMaterial = Stopwatch.createUnstarted();

        Stopwatch watchTotal = Stopwatch.createStarted();
        Stopwatch watchCw3d = Stopwatch.createUnstarted();
        Stopwatch watchSync = Stopwatch.createUnstarted();

        // Cancellation is checked before each mesh; a cancel in mid-file leaves the remaining
        // records unread and their children uncreated.
        for (int i = 0; i < numberOfMeshes; i++) {
            if (cancelLoading) {
                break;
            }

            final CarMesh mesh = new CarMesh(mContext, surface, this);

            LoadBuffers buffers;

            watchSync.start();
            // Any wait here for a free buffer set is counted as sync time.
            buffers = buffersManager.getNextBuffers(this);
            watchSync.stop();

            watchCw3d.start();
            // The child reads its record and queues its GL upload. It is added to the list even if
            // it returned early on cancellation; its isLoading then stays true and it is never
            // drawn.
            mesh.readCw3dMesh(source, materials, buffers);
            watchCw3d.stop();

            meshes.add(mesh);
        }

        // Waits until every queued upload has released its buffers before the bounds are combined
        // and the timings logged.
        buffersManager.waitForAllBuffersAvailable(this);
        long totalTime = watchTotal.elapsed(TimeUnit.NANOSECONDS);
        LOG.fine(String.format("Loading meshes took " + watchTotal + ", reading " + watchCw3d
                + " (%.1f%%), gl " + watchGl + " (%.1f%%), material " + watchMaterial
                + " (%.1f%%), sync " + watchSync + " (%.1f%%)", 100f
                * watchCw3d.elapsed(TimeUnit.NANOSECONDS) / totalTime, 100f
                * watchGl.elapsed(TimeUnit.NANOSECONDS) / totalTime, 100f
                * watchMaterial.elapsed(TimeUnit.NANOSECONDS) / totalTime, 100f
                * watchSync.elapsed(TimeUnit.NANOSECONDS) / totalTime));

        // Passing null makes the root fold its children's bounding boxes into its own.
        computeMeshSize(null);
    }

    private Stopwatch watchGl;
    private Stopwatch watchMaterial;

    /**
     * Runs on the loading thread for a child mesh. It reads the header and data into the shared
     * buffers, computes bounds from the float data, converts to the short layout, then hands the
     * upload to the GL thread.
     */
    private void readCw3dMesh(ModelSource source, List<CarMaterial> carMaterials, LoadBuffers buffers)
            throws IOException {
        Cw3dMeshInfo meshInfo = new Cw3dMeshInfo();
        meshInfo.load(source);

        CarMaterial material = null;
        name = meshInfo.name;

        LOG.finer("Mesh added: " + name);

        // Chrome is tested first, so a name starting with "y", which is in both lists, gets
        // strength 1.
        if (isChrome()) {
            environmentStrength = 1;
        } else if (isNonWrappable()) {
            environmentStrength = 0;
        }

        verticesCount = meshInfo.numberOfVertices;
        // Polygons are triangles, so 500 polygons give 1500 indices; glDrawElements later draws
        // this many unsigned shorts.
        indicesCount = meshInfo.numberOfPolygons * 3;

        // On a bad index the colour stays all zero and alpha is 0. The mesh is then drawn only in
        // the second pass and cannot be wrapped.
        if (meshInfo.materialIndex >= 0 && meshInfo.materialIndex < carMaterials.size()) {
            material = carMaterials.get(meshInfo.materialIndex);
            System.arraycopy(material.colour, 0, colour, 0, material.colour.length);
        } else {
            LOG.severe("bad material");
        }

        // Reads the float vertex data and the index data; e.g. 1000 vertices and 1500 indices take
        // 48000 and 3000 bytes.
        buffers.fillBuffers(source, verticesCount * VBO_STRIDE, indicesCount
                * SHORT_SIZE);

        // Bounds come from the float vertices, before conversion.
        computeMeshSize(buffers.getVerticesBuffer());

        // The limit is set to this mesh's converted size, 32 bytes per vertex, because the buffer
        // is sized for the largest mesh.
        buffers.getConvertedVerticesBuffer().limit(verticesCount * VBO_STRIDE_SHORTS);
        buffers.getConvertedVerticesBuffer().position(0);
        VertexUtils.convertVertices(buffers.getVerticesBuffer(),
                buffers.getConvertedVerticesBuffer(), verticesCount,
                VBO_STRIDE_SHORTS, VERTEX_STRIDE, VERTEX_STRIDE_SHORTS,
                VERTEX_COORDS_FLOAT_TO_SHORT_SCALE_FACTOR,
                TEXTURE_COORDS_FLOAT_TO_SHORT_SCALE_FACTOR);
        // Rewound after conversion so that glBufferData reads from the start.
        buffers.getConvertedVerticesBuffer().position(0);

        // May block here while the root is paused. This sits after the CPU work and before the
        // buffers are claimed, so a cancel returns with the buffers still available.
        parentMesh.checkLoadingPaused();
        if (parentMesh.cancelLoading) {
            return;
        }

        // Marked unavailable before the upload is queued, and marked available again only in the
        // GL task's finally block, after glBufferData has copied the data.
        buffers.setUnavailable();

        // Runs on the GL thread, so every GLES20 call and the vbo and ebo names are handled there
        // and not on the loading thread.
        surface.queueEvent(() -> {
            try {
                try {
                    parentMesh.watchGl.start();

                    GLES20.glGenBuffers(1, vbo);
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo.get(0));
                    GLES20.glBufferData(
                            GLES20.GL_ARRAY_BUFFER,
                            verticesCount
                                    * ((USE_SHORTS) ? VBO_STRIDE_SHORTS : VBO_STRIDE),
                            buffers.getConvertedVerticesBuffer(),
                            GLES20.GL_STATIC_DRAW);
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                    GLUtils.checkGlErrorWithComment("vbo error");

                    GLES20.glGenBuffers(1, ebo);
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ebo.get(0));
                    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indicesCount
                            * SHORT_SIZE, buffers.getIndicesBuffer(),
                            GLES20.GL_STATIC_DRAW);
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
                    GLUtils.checkGlErrorWithComment("ebo error");

                    parentMesh.watchGl.stop();
                    surface.requestRenderIfNeeded();
                } finally {
                    // Released even when an upload call throws, so waitForAllBuffersAvailable in
                    // the loader can finish.
                    buffers.setAvailable();
                    // If there's no material for this mesh, make a generic
                    // one from its colour.
                    if (baseFoilMaterial == null) {
                        baseFoilMaterial = new MateColorFoilMaterial(
                                App.get(mContext).getShaderCache(surface.getGLCacheId()),
                                colour[0], colour[1], colour[2], colour[3]);
                    }
                }
            } finally {
                // Cleared last, so render starts drawing this mesh only once its upload task has
                // run.
                isLoading = false;
            }
        });
    }

    /**
     * Takes effect only on the root while loading; a pause before or after loading is ignored.
     */
    public void pauseLoading() {
        ensureParentMesh();
        lock.lock();
        try {
            if (isLoading && !isLoadingPaused) {
                isLoadingPaused = true;
                LOG.fine("Loading paused");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Signals even when nothing changed, which wakes the loader if it is waiting in
     * checkLoadingPaused.
     */
    public void resumeLoading() {
        ensureParentMesh();
        lock.lock();
        try {
            if (isLoading && isLoadingPaused) {
                isLoadingPaused = false;
                LOG.fine("Loading resumed");
            }
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Signals so that a loader blocked in checkLoadingPaused wakes and sees the cancel; nothing
     * sets the flag back to false.
     */
    public void cancelLoading() {
        ensureParentMesh();
        lock.lock();
        try {
            if (isLoading && !cancelLoading) {
                cancelLoading = true;
                LOG.fine("Loading canceled");
                condition.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called through parentMesh by each child before its upload. It loops on the condition because
     * a wake-up may arrive while loading is still paused; a cancel ends the wait.
     */
    private void checkLoadingPaused() {
        ensureParentMesh();
        lock.lock();
        try {
            while (isLoadingPaused && !cancelLoading) {
                LOG.info("Loading is paused, waiting...");
                try {
                    condition.await();
                } catch (InterruptedException e) {
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Children throw here, because they have no lock or condition of their own.
     */
    private void ensureParentMesh() {
        if (parentMesh != null) {
            throw new IllegalStateException("Can be called only on parent mesh");
        }
    }

    /**
     * Reused on every draw and reset to identity each time.
     */
    private final float[] sensorMatrix = new float[9];

    /**
     * Draws this mesh, then recurses into its children. Each mesh is drawn in exactly one pass:
     * alpha at or above 0.9 in the first pass, below it in the second. A pickingId of 0 or more
     * draws a flat colour that encodes the id; children get i + 1, which getSubMesh maps back to
     * meshes.get(meshId - 1).
     */
    public void render(
            final TextureInfo cubeMapTexture,
            float[] uProjMatrix,
            float[] uViewMatrix,
            float[] uModelMatrix,
            final float[] uPositionLight1,
            final boolean isTex2ndPass,
            final int pickingId,
            final int maxDepth) {
        // The root has no vertices, so it never draws here; a child waits until its GL upload task
        // has cleared isLoading.
        if (verticesCount > 0 && !isLoading) {
            if (isTex2ndPass && colour[3] >= THRESHOLD_TRANSPARENCY) {
                return;
            }
            if (!isTex2ndPass && colour[3] < THRESHOLD_TRANSPARENCY) {
                return;
            }

            if (ebo.get(0) == 0 || vbo.get(0) == 0) {
                return;
            }

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo.get(0));
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ebo.get(0));

            // position
            GLES20.glEnableVertexAttribArray(GLUtils.AttribVertexPosition);
            // Offsets follow the converted layout: with shorts, the normal starts at 4 × 2 = 8
            // bytes, the tangent at 16 and the texture coordinates at 24. Normal and tangent are
            // normalized; position and texture coordinates are not.
            GLES20.glVertexAttribPointer(GLUtils.AttribVertexPosition, 3, (USE_SHORTS) ? GLES20.GL_SHORT : GLES20.GL_FLOAT,
                    false, (USE_SHORTS) ? VBO_STRIDE_SHORTS : VBO_STRIDE, 0);

            // normal
            GLES20.glEnableVertexAttribArray(GLUtils.AttribNormalPosition);
            GLES20.glVertexAttribPointer(GLUtils.AttribNormalPosition, 3, (USE_SHORTS) ? GLES20.GL_SHORT : GLES20.GL_FLOAT,
                    true, (USE_SHORTS) ? VBO_STRIDE_SHORTS : VBO_STRIDE, 4
                            * ((USE_SHORTS) ? SHORT_SIZE : FLOAT_SIZE));

            // normal map
            GLES20.glEnableVertexAttribArray(GLUtils.AttribTangentPosition);
            GLES20.glVertexAttribPointer(GLUtils.AttribTangentPosition, 4, (USE_SHORTS) ? GLES20.GL_SHORT : GLES20.GL_FLOAT,
                    true, (USE_SHORTS) ? VBO_STRIDE_SHORTS : VBO_STRIDE, 8
                            * ((USE_SHORTS) ? SHORT_SIZE : FLOAT_SIZE));

            // texture coordinates
            GLES20.glEnableVertexAttribArray(GLUtils.AttribTexCoord0Position);
            GLES20.glVertexAttribPointer(GLUtils.AttribTexCoord0Position, 2, (USE_SHORTS) ? GLES20.GL_SHORT : GLES20.GL_FLOAT,
                    false, (USE_SHORTS) ? VBO_STRIDE_SHORTS : VBO_STRIDE, 12
                            * ((USE_SHORTS) ? SHORT_SIZE : FLOAT_SIZE));

            // These attributes are not in this buffer layout, so their arrays are switched off for
            // this draw.
            GLES20.glDisableVertexAttribArray(GLUtils.AttribTexCoord1Position);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribColorPosition);

            int program = glslProgram;

            boolean customMaterialCanUsed = false;
            // Picking, and meshes without a base material, use the plain program given by
            // setGlslProgram. Otherwise the material binds its own program, and a custom material
            // falls back to its fallbackMaterial until it reports ready.
            if (pickingId >= 0 || baseFoilMaterial == null) {
                GLES20.glUseProgram(program);
            } else {
                if (useCustomMaterial) {
                    customMaterialCanUsed = customMaterial.isReady();
                    if (customMaterialCanUsed) {
                        program = customMaterial.bindGlslProgram();
                    } else {
                        program = customMaterial.fallbackMaterial.bindGlslProgram();
                    }
                    textureScale = customMaterial.getTextureScale();
                } else {
                    program = baseFoilMaterial.bindGlslProgram();
                }
            }

            // Skips the draw if the chosen program is not a valid GL program.
            if (!GLES20.glIsProgram(program)) {
                return;
            }

            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program,
                    "MATRIX_PROJECTION"), 1, false, uProjMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program,
                    "MATRIX_VIEW"), 1, false, uViewMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program,
                    "MATRIX_MODEL"), 1, false, uModelMatrix, 0);

            // identity orientation
            for (int i = 0; i < 9; i++) {
                sensorMatrix[i] = 0;
            }
            // Indices 0, 4 and 8 are the diagonal of a 3×3 matrix, so the result is the identity.
            for (int i = 0; i < 9; i += 4) {
                sensorMatrix[i] = 1;
            }

            GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(
                    program, "SENSOR_ORIENTATION"), 1, false, sensorMatrix, 0);
            GLES20.glUniform4fv(
                    GLES20.glGetUniformLocation(program, "POSITION_LIGHT_0"),
                    1,
                    uPositionLight1,
                    0);
            // With the default scale, 140 / 3200 = 0.04375, which is sent as (-0.04375, 0.04375).
            float scaleFactor = textureScale / TEXTURE_COORDS_FLOAT_TO_SHORT_SCALE_FACTOR;
            GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "TEXTURE_SCALE"), -scaleFactor, scaleFactor);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "POSITION_SCALE"), VERTEX_COORDS_FLOAT_TO_SHORT_SCALE_FACTOR);

            if (pickingId >= 0) {
                // GLUtils encodes the id into the colour, and alpha is then fixed at 1.
                GLUtils.encodeNumber(pickingId, pickingColorRgb);
                pickingColorRgb[3] = 1;
                GLES20.glUniform4fv(GLES20.glGetUniformLocation(program,
                        "MATERIAL_COLOR_DIFFUSE"), 1, pickingColorRgb, 0);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "PICKING"), 1);
            } else {
                if (useCustomMaterial) {
                    if (customMaterialCanUsed) {
                        customMaterial.bindMaterialSpecificShaderUniforms(cubeMapTexture, null, 0);
                    } else {
                        customMaterial.fallbackMaterial.bindMaterialSpecificShaderUniforms(cubeMapTexture, null, 0);
                    }
                } else if (baseFoilMaterial != null) {
                    baseFoilMaterial.bindMaterialSpecificShaderUniforms(cubeMapTexture, null, 0);
                    // Only chrome and non-wrappable meshes set a strength; -1 sends nothing,
                    // leaving whatever the material bound.
                    if (environmentStrength >= 0) {
                        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "ENVIRONMENT_STRENGTH"),
                                environmentStrength);
                    }
                } else {
                    GLES20.glUniform4fv(GLES20.glGetUniformLocation(program,
                            "MATERIAL_COLOR_DIFFUSE"), 1, colour, 0);
                }
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "PICKING"), 0);
            }

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indicesCount,
                    GLES20.GL_UNSIGNED_SHORT, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            GLUtils.checkGlErrorWithComment("draw elements");
        }

        if (meshes != null) {
            // maxDepth caps how many children are drawn at each level by index, not by nesting
            // depth; a negative value draws all. During picking only wrappable children are drawn,
            // so only they can be picked.
            for (int i = 0; (maxDepth < 0 || i < maxDepth) && i < meshes.size(); i++) {
                CarMesh mesh = meshes.get(i);
                if (pickingId < 0 || mesh.canBeWrapped()) {
                    // Children take the parent's plain program on every draw.
                    mesh.setGlslProgram(glslProgram);
                    mesh.render(cubeMapTexture, uProjMatrix, uViewMatrix, uModelMatrix,
                            uPositionLight1, isTex2ndPass, (pickingId >= 0) ? (i + 1) : -1, maxDepth);
                }
            }
        }
    }

    /**
     * Pre-scans the meshes chunk for the largest vertex and index counts, so that one set of load
     * buffers fits every mesh. The file position is restored in finally, leaving the caller at the
     * meshes chunk.
     */
    private void getMaxIndVert(ModelSource source) throws IOException {
        long position = source.getPosition();
        try {
            // Offset 8 holds the material count. Each material record is 48 bytes, plus 2 for the
            // meshes chunk id, so 3 materials skip 146 bytes.
            source.seek(8);
            // skip materials and the meshes chunk id
            source.skip(source.readInt()
                    * (Cw3dMaterial.NAME_LENGTH + 4 * FLOAT_SIZE + Cw3dMaterial.TEXTURE_NAME_LENGTH) + 2);

            int numberOfMeshes = source.readInt();
            // A count of zero leaves both maxima at 0.
            if (numberOfMeshes == 0) {
                maxVertices = 0;
                maxIndices = 0;
                return;
            }
            // skip name of first mesh
            source.skip(Cw3dMeshInfo.NAME_LENGTH);

            // The first mesh seeds the maxima; the loop below covers the remaining numberOfMeshes
            // - 1 meshes.
            maxVertices = source.readUnsignedShort();
            maxIndices = source.readUnsignedShort() * 3;

            // Skips the vertex data at 48 bytes each, the 4-byte material index after the counts,
            // and the 2-byte indices; 1000 vertices and 1500 indices skip 48000 + 4 + 3000 = 51004
            // bytes.
            source.skip(maxVertices * VBO_STRIDE
                    + 4 + maxIndices * SHORT_SIZE);
            // iterate through other meshes
            for (int i = 0; i < numberOfMeshes - 1; i++) {
                // skip name of mesh
                source.skip(Cw3dMeshInfo.NAME_LENGTH);

                int vertices = source.readUnsignedShort();
                int indices = source.readUnsignedShort() * 3;
                if (vertices > maxVertices) {
                    maxVertices = vertices;
                }
                if (indices > maxIndices) {
                    maxIndices = indices;
                }

                source.skip(vertices * VBO_STRIDE
                        + 4 + indices * SHORT_SIZE);
            }

            LOG.fine("Max vertices = " + maxVertices + ", max indices = " + maxIndices);
        } finally {
            source.seek(position);
        }
    }

    private final float[] pickingColorRgb = new float[4];

    /**
     * With vertex data and no children, the bounds come from the vertex buffer. Otherwise they are
     * the union of the children's boxes, starting from an inverted box so the first child sets it.
     * Width is the y extent, height the z extent and length the x extent.
     */
    private void computeMeshSize(ByteBuffer vertices) {
        if (((meshes == null) || (meshes.size() == 0)) && vertices != null) {
            VertexUtils.getMinMaxVertex(vertices, VERTEX_STRIDE, min, max);
        } else {
            min.set(Float.MAX_VALUE);
            max.set(-Float.MAX_VALUE);

            for (int i = 0; i < meshes.size(); i++) {
                CarMesh m = meshes.get(i);
                Point3D mMin = m.getBoundsMin();
                Point3D mMax = m.getBoundsMax();

                if (mMin.x < min.x) {
                    min.x = mMin.x;
                }
                if (mMax.x > max.x) {
                    max.x = mMax.x;
                }

                if (mMin.y < min.y) {
                    min.y = mMin.y;
                }
                if (mMax.y > max.y) {
                    max.y = mMax.y;
                }

                if (mMin.z < min.z) {
                    min.z = mMin.z;
                }
                if (mMax.z > max.z) {
                    max.z = mMax.z;
                }
            }
        }

        size.setWidth(max.y - min.y);
        size.setHeight(max.z - min.z);
        size.setLength(max.x - min.x);
    }

    private Point3D getBoundsMin() {
        return min;
    }

    private Point3D getBoundsMax() {
        return max;
    }

    /**
     * Ids are 1-based to match the picking ids render gives children; anything outside 1..size
     * returns null.
     */
    public CarMesh getSubMesh(int meshId) {
        if (meshes != null && meshId >= 1 && meshId <= meshes.size()) {
            return meshes.get(meshId - 1);
        }
        return null;
    }

    /**
     * Looks only at direct children, though hasCustomMaterial checks each child's whole subtree.
     * Cards are deduplicated by id, keeping the first one seen.
     */
    public List<ColourCard> getUsedColourCards() {
        Set<Object> createdCards = new HashSet<Object>();
        List<ColourCard> usedCards = new ArrayList<ColourCard>();
        for (CarMesh m : meshes) {
            if (m.hasCustomMaterial() && m.customMaterialsColourCard != null
                    && !createdCards.contains(m.customMaterialsColourCard.id)) {
                createdCards.add(m.customMaterialsColourCard.id);
                usedCards.add(m.customMaterialsColourCard);
            }
        }
        return usedCards;

    }

    /**
     * In recursive mode this mesh takes the material only if it passes the wrap-all test, which
     * also excludes chrome, and the call always descends to the children. Non-recursive mode uses
     * the plain wrap test and does not descend. The root's zero alpha means it never takes the
     * material itself.
     */
    public void setCustomMaterial(BaseFoilMaterial customMaterial, ColourCard colourCard,
                                  boolean recursive) {
        if (recursive) {
            if (this.canBeWrappedWithWrapAllAction()) {
                useCustomMaterial = true;
                this.customMaterial = customMaterial;
                this.customMaterialsColourCard = colourCard;
            }
            for (int i = 0; i < meshes.size(); i++) {
                meshes.get(i).setCustomMaterial(customMaterial, colourCard, true);
            }
        } else {
            if (this.canBeWrapped()) {
                useCustomMaterial = true;
                this.customMaterial = customMaterial;
                this.customMaterialsColourCard = colourCard;
            }
        }
    }

    /**
     * The colour card stays set, but hasCustomMaterial turns false, so getUsedColourCards stops
     * reporting it.
     */
    public void removeCustomMaterial(boolean recursive) {
        useCustomMaterial = false;
        this.customMaterial = null;
        if (recursive) {
            for (int i = 0; i < meshes.size(); i++) {
                meshes.get(i).removeCustomMaterial(true);
            }
        }
    }

    private boolean hasCustomMaterial() {
        if (useCustomMaterial) {
            return true;
        }
        for (int i = 0; i < meshes.size(); i++) {
            if (meshes.get(i).hasCustomMaterial()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty or null name matches nothing.
     */
    private boolean namesStartsWithOneOf(String[] list) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        for (String str : list) {
            if (name.startsWith(str)) {
                return true;
            }
        }
        return false;
    }

    private boolean isChrome() {
        return namesStartsWithOneOf(MESH_NAME_CHROME);
    }

    private boolean isNonWrappable() {
        return namesStartsWithOneOf(MESH_NAME_NONWRAPPABLE);
    }

    /**
     * Opaque enough for the first pass and not named as non-wrappable; chrome meshes still pass
     * this test.
     */
    public boolean canBeWrapped() {
        return colour[3] >= THRESHOLD_TRANSPARENCY && !isNonWrappable();
    }

    public boolean canBeWrappedWithWrapAllAction() {
        return colour[3] >= THRESHOLD_TRANSPARENCY && !isNonWrappable() && !isChrome();
    }

    /**
     * Returns shallow copies from Object.clone: they share buffers, lists and materials with the
     * originals but keep their own copies of primitive fields and references.
     */
    public List<CarMesh> getMeshes() {
        List<CarMesh> returnMeshes = new ArrayList<CarMesh>();
        for (CarMesh m : meshes) {
            try {
                returnMeshes.add((CarMesh) m.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return returnMeshes;
    }

    /**
     * Returns the live list, so changes to it change the model itself.
     */
    public List<CarMesh> getAllMeshes() {
        return meshes;
    }
}
