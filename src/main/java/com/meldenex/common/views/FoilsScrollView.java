/*
 * Adds no behaviour to ScrollView. Its three constructors pass straight through, so the view can
 * be built in code or inflated from a layout, with or without a default style.
 */
package com.meldenex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The ScrollView of FoilsScrollerCustomView, holding the FoilsView strip of foil colours.
 */
public class FoilsScrollView extends ScrollView {

    public FoilsScrollView(Context context) {
        super(context);
    }

    public FoilsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoilsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
