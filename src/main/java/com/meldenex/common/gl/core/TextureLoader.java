/*
 * Uploads images read through BitmapLoader into new GL textures, either one 2D texture or a
 * six-face cube map, and returns a TextureInfo holding the generated name and the size of the
 * first image. Both loaders must run on a thread with a current GL context. Both set linear
 * filtering with no mipmaps, and both recycle every decoded Bitmap in finally, whether the upload
 * succeeds or fails.
 */
package com.meldenex.common.gl.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLException;

import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.utils.BitmapLoader;
import com.meldenex.common.utils.BitmapLoader.BitmapLoadException;

import java.util.logging.Logger;

public class TextureLoader {

    private static final Logger LOG = Logger.getLogger(TextureLoader.class.getName());


    public static TextureInfo textureWithContentsOfUri(Context ctx, Uri uri) throws BitmapLoadException {
        TextureInfo retTex = null;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapLoader.load(ctx, uri);

            retTex = new TextureInfo(bitmap.getWidth(), bitmap.getHeight());
            GLES20.glGenTextures(1, retTex.name);
            GLUtils.checkGlErrorThrowWithComment("Can't create OGL texture");
            // GL never hands out zero as a texture name, so zero is treated as a failed
            // glGenTextures.
            if (retTex.name.get(0) == 0) {
                throw new BitmapLoadException("Invalid OGL texture");
            }

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, retTex.name.get(0));
            GLUtils.checkGlErrorThrowWithComment("Can't bind OGL texture");

            // GL_LINEAR minification needs only level 0; a mipmap filter would leave this
            // single-level texture incomplete.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.checkGlErrorThrowWithComment("Can't setup OGL texture parameters");

            // texImage2D copies the pixels into GL, which is why the Bitmap can be recycled in
            // finally right after.
            android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLUtils.checkGlErrorThrowWithComment("Can't load OGL texture from bitmap");
        } catch (GLException e) {
            // The texture name is given back, as no one will use it.
            GLES20.glDeleteTextures(1, retTex.name);
            // Only GLException is caught here; the zero-name BitmapLoadException above passes
            // straight out with nothing to delete.
            throw new BitmapLoadException("Can't create GL texture", e);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        return retTex;
    }

    /**
     * uris pairs each axis positive then negative: 0 +X, 1 -X, 2 +Y, 3 -Y, 4 +Z, 5 -Z. The size
     * comes from face 0 only. Unlike the 2D loader, a GLException is not wrapped, and a zero name
     * throws RuntimeException.
     */
    public static TextureInfo cubeMapWithContentsOfUris(Context ctx, Uri[] uris) throws BitmapLoadException {
        // The count is checked before any image is decoded, so a wrong array loads nothing.
        if (uris.length != 6) {
            throw new IllegalArgumentException("There must be exactly 6 cube maps. Was: " + uris.length);
        }
        TextureInfo retTex = null;
        Bitmap bitmaps[] = new Bitmap[uris.length];
        try {
            for (int i = 0; i < uris.length; i++) {
                // If a load throws partway, the finally block recycles the bitmaps already decoded
                // and skips the null slots.
                bitmaps[i] = BitmapLoader.load(ctx, uris[i]);
            }

            retTex = new TextureInfo(bitmaps[0].getWidth(), bitmaps[0].getHeight());
            GLES20.glGenTextures(1, retTex.name);
            GLUtils.checkGlErrorThrowWithComment("Can't create OGL texture");
            if (retTex.name.get(0) == 0) {
                throw new RuntimeException("Invalid OGL texture");
            }

            GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, retTex.name.get(0));
            GLUtils.checkGlErrorThrowWithComment("Can't bind OGL texture");

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.checkGlErrorThrowWithComment("Can't setup OGL texture parameters");

            // Each call targets its own face, so the upload order does not change the result; odd
            // indices go to the negative faces.
            android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, bitmaps[1], 0);
            android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, bitmaps[0], 0);
            android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, bitmaps[3], 0);
            android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, bitmaps[2], 0);
            android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, bitmaps[5], 0);
            android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, bitmaps[4], 0);
            // One error check covers all six uploads, so a failure cannot be traced to a single
            // face.
            GLUtils.checkGlErrorThrowWithComment("Can't load OGL texture from bitmap");
        } finally {
            for (Bitmap bmp : bitmaps) {
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }

        return retTex;
    }

    /**
     * The private constructor leaves the static loaders as the only way to use the class.
     */
    private TextureLoader(){
    }
}
