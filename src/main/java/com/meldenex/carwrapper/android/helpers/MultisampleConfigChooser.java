/*
 * Given to a GLSurfaceView as its config chooser: it asks EGL for the stated config with 4
 * samples, and if none matches it asks again with no multisampling.
 */
package com.meldenex.carwrapper.android.helpers;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGBA 8888 ES 2 config with a 24-bit depth and 8-bit stencil buffer, with 4x
 * multisampling where the display offers it and without it otherwise.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * EGL's renderable-type bit for OpenGL ES 2, declared here because EGL10 has no constant for
     * it.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config = choose(egl, display, 4);
        // If neither request matches, the null is returned as it is.
        return config != null ? config : choose(egl, display, 0);
    }

    private static EGLConfig choose(EGL10 egl, EGLDisplay display, int samples) {
        // With samples 4 the list asks for 1 sample buffer and 4 samples; with samples 0 it asks
        // for 0 and 0, which means no multisampling.
        int[] spec = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_STENCIL_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0, EGL10.EGL_SAMPLES, samples,
                EGL10.EGL_NONE
        };
        // Room for one config only: EGL sorts the matches, so the first one is its best-ranked
        // match.
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // The call can succeed and still find nothing, so a count of 0 is treated as no match.
        if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] == 0) {
            return null;
        }
        return configs[0];
    }
}
