/*
 * Memoises program builds per pair of resource ids, so materials that ask for the same shaders
 * share one GL program id. Both methods are synchronized on the cache.
 */
package com.meldenex.common.gl.core;

import android.content.Context;

import com.meldenex.common.gl.GLUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Linked programs of one GL context, keyed by their vertex and fragment shader resources. Must be
 * used on that context's thread; clearCache forgets them when the context is new.
 */
public class ShaderCache {
    private final Context context;
    /**
     * Keyed by "vertexId/fragmentId", e.g. "12/34"; the slash keeps the pairs 1,23 and 12,3 apart.
     */
    private final Map<String, Integer> programs = new HashMap<>();

    public ShaderCache(Context context) {
        this.context = context;
    }

    /**
     * Compiles and links the pair on first use. A failed build (0) is not kept, so the next call
     * tries again.
     */
    public synchronized int getProgram(int vertexShaderResourceId, int fragmentShaderResourceId) {
        String key = vertexShaderResourceId + "/" + fragmentShaderResourceId;
        Integer program = programs.get(key);
        if (program == null) {
            program = GLUtils.createProgramFromShadersFile(context, vertexShaderResourceId, fragmentShaderResourceId);
            if (program != 0) {
                programs.put(key, program);
            }
        }
        // After a failed build 0 is returned on every call, and the materials treat a program of 0
        // as not ready.
        return program;
    }

    public synchronized void clearCache() {
        // Only the stored ids are dropped; nothing is deleted in GL here.
        programs.clear();
    }
}
