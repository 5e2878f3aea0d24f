/*
 * Pairs a GL texture handle with its source Uri and cache flags, and frees the GL name through
 * recycle, which close also calls, so try-with-resources releases it; finalize only reports a
 * texture still held when the object is collected.
 */
package com.meldenex.common.gl.core;

import android.net.Uri;
import android.opengl.GLES20;

import com.crashlytics.android.Crashlytics;
import com.meldenex.common.gl.TextureInfo;

import java.io.Closeable;
import java.util.logging.Logger;

public class GLTexture implements Closeable {

    private static final Logger LOG = Logger.getLogger(GLTexture.class.getName());

    public TextureInfo tex;

    public final Uri uri;
    public final boolean mipMaps;
    public final boolean isCubeMap;
    public boolean ready;
    public boolean inCache;
    public boolean loadingFinished;

    public GLTexture(Uri uri, boolean mipMaps, boolean isCubeMap) {
        this.uri = uri;
        this.mipMaps = mipMaps;
        this.isCubeMap = isCubeMap;
    }


    public void recycle() {
        ready = inCache = false;
        // The GL name is deleted only once loadingFinished is set; before that the flags are
        // cleared but tex is kept.
        if (loadingFinished && tex != null) {
            if (GLES20.glIsTexture(tex.name.get(0))) {
                GLES20.glDeleteTextures(1, tex.name); // TODO: do we need to unbind it from context?
                // glFinish blocks until queued GL commands, the delete included, have completed.
                GLES20.glFinish();
            }
            tex = null;
        }
    }

    @Override
    public void close() {
        recycle();
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (tex != null) {
            LOG.severe("Texture memory leak!!!");
            Crashlytics.logException(new Exception("Texture memory leak"));
        }
    }
}
