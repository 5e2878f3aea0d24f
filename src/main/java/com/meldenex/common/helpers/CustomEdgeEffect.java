/*
 * An EdgeEffect subclass with only the context constructor; everything it draws comes from
 * EdgeEffect itself.
 */
package com.meldenex.common.helpers;

import android.content.Context;
import android.widget.EdgeEffect;

/**
 * The glow drawn at the left and right ends of the single-foil surface.
 */
public class CustomEdgeEffect extends EdgeEffect {

    public CustomEdgeEffect(Context context) {
        super(context);
    }
}
