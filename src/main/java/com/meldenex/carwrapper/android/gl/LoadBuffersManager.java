/*
 * A fixed pool of ten LoadBuffers handed out in turn. Each hand-out waits until the chosen set is
 * free or the mesh's loading is canceled.
 */
package com.meldenex.carwrapper.android.gl;

public class LoadBuffersManager {

    private static final int BUFFERS_COUNT = 10;

    private final LoadBuffers[] buffers = new LoadBuffers[BUFFERS_COUNT];
    private int current;

    public LoadBuffersManager(int maxVerticesBytes, int maxIndicesBytes, int maxConvertedBytes) {
        for (int i = 0; i < BUFFERS_COUNT; ++i) {
            buffers[i] = new LoadBuffers(maxVerticesBytes, maxIndicesBytes, maxConvertedBytes);
        }
    }

    public LoadBuffers getNextBuffers(CarMesh mesh) {
        // The counter keeps rising and the modulo wraps it, so calls 0..9 get sets 0..9 and call
        // 10 gets set 0 again.
        LoadBuffers loadBuffers = buffers[current++ % BUFFERS_COUNT];
        loadBuffers.waitForAvailable(mesh);
        return loadBuffers;
    }

    /**
     * Waits on each of the ten sets in turn.
     */
    public void waitForAllBuffersAvailable(CarMesh mesh) {
        for (int i = 0; i < BUFFERS_COUNT; ++i) {
            buffers[i].waitForAvailable(mesh);
        }
    }
}
