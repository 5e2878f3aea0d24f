/*
 * One reusable set of direct, native-order buffers for a mesh's vertex and index bytes, plus an
 * optional converted-vertex buffer. fillBuffers loads vertices and indices in one scatter read
 * from a ModelSource. An availability flag, guarded by a lock and condition, lets a loader block
 * in waitForAvailable until setAvailable releases the set. A set is held by calling
 * setUnavailable.
 */
package com.meldenex.carwrapper.android.gl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class LoadBuffers {
    private final ByteBuffer vertices;
    private final ByteBuffer indices;
    private final ByteBuffer[] buffersArray;
    private final ByteBuffer convertedVertices;
    private boolean unavailable;
    private final Lock bufferLock;
    private final Condition bufferCondition;

    LoadBuffers(int maxVerticesBytes, int maxIndicesBytes, int maxConvertedBytes) {
        vertices = ByteBuffer.allocateDirect(maxVerticesBytes).order(ByteOrder.nativeOrder());
        indices = ByteBuffer.allocateDirect(maxIndicesBytes).order(ByteOrder.nativeOrder());
        // This order matters for the scatter read: the vertex bytes are filled first, then the
        // index bytes that follow them in the file.
        buffersArray = new ByteBuffer[] { vertices, indices };
        // A size of 0 means no converted buffer, and getConvertedVerticesBuffer then returns
        // null.
        convertedVertices = (maxConvertedBytes == 0) ? null : ByteBuffer.allocateDirect(maxConvertedBytes).order(ByteOrder.nativeOrder());
        bufferLock = new ReentrantLock();
        bufferCondition = bufferLock.newCondition();
    }

    public ByteBuffer getVerticesBuffer() {
        return vertices;
    }

    public ByteBuffer getConvertedVerticesBuffer() {
        return convertedVertices;
    }

    public ByteBuffer getIndicesBuffer() {
        return indices;
    }

    /**
     * Each limit must not exceed its buffer's capacity, or ByteBuffer.limit throws. The read fills
     * exactly verticesBytes then indicesBytes, and ModelSource.read throws if fewer arrive.
     * Positions are reset afterwards so readers start at byte 0.
     */
    public void fillBuffers(ModelSource source, int verticesBytes, int indicesBytes) throws IOException {
        vertices.position(0);
        indices.position(0);
        vertices.limit(verticesBytes);
        indices.limit(indicesBytes);
        source.read(buffersArray);
        vertices.position(0);
        indices.position(0);
    }

    public void setUnavailable() {
        unavailable = true;
    }

    public void setAvailable() {
        bufferLock.lock();
        try {
            unavailable = false;
            // Wakes every waiter, as more than one may wait for the same buffer.
            bufferCondition.signalAll();
        } finally {
            bufferLock.unlock();
        }
    }

    /**
     * Returns at once if the set is free. If the mesh's loading is canceled, it also returns even
     * while the set is still marked unavailable.
     */
    void waitForAvailable(CarMesh mesh) {
        bufferLock.lock();
        try {
            // The condition is checked again in a loop, so an interrupt just leads to another wait
            // while the set is still held and loading is not canceled.
            while (unavailable && !mesh.isLoadingCanceled()) {
                try {
                    bufferCondition.await();
                } catch (InterruptedException ignored) { }
            }
        } finally {
            bufferLock.unlock();
        }
    }
}
