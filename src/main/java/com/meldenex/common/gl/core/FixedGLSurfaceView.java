/*
 * Passes both constructors through to GLSurfaceView; the two-argument one, with an AttributeSet,
 * is the one used when the view is inflated from XML.
 */
package com.meldenex.common.gl.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GLSurfaceView base of the designer's surface.
 */
public class FixedGLSurfaceView extends GLSurfaceView {

    public FixedGLSurfaceView(Context context) {
        super(context);
    }

    public FixedGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
