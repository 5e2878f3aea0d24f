/*
 * Maps each Uri to a GLTexture. getTexture loads on the first request, on the calling thread, and
 * marks the result finished and cached whether or not loading worked; clearCache recycles every
 * texture and then empties the map.
 */
package com.meldenex.common.gl.core;

import android.content.Context;
import android.net.Uri;

import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.utils.BitmapLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Textures of one GL context, one GLTexture per Uri. Must be used on that context's thread.
 */
public class TextureCache {
    private static final Logger LOG = Logger.getLogger(TextureCache.class.getName());

    private final Context context;
    private final Map<Uri, GLTexture> textures = new HashMap<>();

    public TextureCache(Context context) {
        this.context = context;
    }

    /**
     * Loads the texture on first use. One that can't be loaded stays in the cache, not ready, so it
     * isn't decoded again on every frame.
     */
    public synchronized GLTexture getTexture(Uri uri, boolean mipMaps) {
        GLTexture texture = textures.get(uri);
        if (texture == null) {
            texture = new GLTexture(uri, mipMaps, false);
            try {
                // Decoding and upload happen inside this call, so the first caller that asks for a
                // texture waits until it is loaded.
                texture.tex = GLUtils.loadTexture(context, uri, mipMaps);
                texture.ready = true;
            } catch (BitmapLoader.BitmapLoadException e) {
                // A failure is only logged; the texture keeps ready false and the tex it was
                // constructed with.
                LOG.log(Level.SEVERE, "Can't load texture " + uri, e);
            }
            texture.loadingFinished = true;
            texture.inCache = true;
            // The key is the Uri alone, so a later request with a different mipMaps value gets the
            // texture made for the first request.
            textures.put(uri, texture);
        }
        return texture;
    }

    public synchronized void clearCache() {
        for (GLTexture texture : textures.values()) {
            // Every texture is recycled before the map is cleared, so a GLTexture obtained earlier
            // must not be used afterwards.
            texture.recycle();
        }
        textures.clear();
    }
}
