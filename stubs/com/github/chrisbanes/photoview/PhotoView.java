/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), whose library isn't served here: an
 * ImageView that shows the picture. Zooming is left out; the news screens only set its image.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
