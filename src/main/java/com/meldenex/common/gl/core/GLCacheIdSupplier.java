/*
 * A single-method interface, so a lambda can supply the cache id.
 */
package com.meldenex.common.gl.core;

/**
 * A GL surface names the shader and texture caches that belong to its GL context.
 */
public interface GLCacheIdSupplier {
    String getGLCacheId();
}
