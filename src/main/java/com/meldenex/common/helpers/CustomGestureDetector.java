/*
 * Wraps GestureDetector: every event goes to it first, and an ACTION_UP that it leaves unhandled
 * goes to the listener's onUp.
 */
package com.meldenex.common.helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A GestureDetector that also reports the lifting of the finger when no tap or fling took it, as
 * onUp, so that a drag that ends slowly can still be finished by the listener.
 */
public class CustomGestureDetector {

    public interface OnGestureListener extends GestureDetector.OnGestureListener {
        boolean onUp(MotionEvent motionEvent);
    }

    private final GestureDetector detector;
    private final OnGestureListener listener;

    public CustomGestureDetector(Context context, OnGestureListener listener) {
        this.detector = new GestureDetector(context, listener);
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        if (!handled && event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Reached only when the detector returned false for this event, so a tap that the
            // listener already handled doesn't also get onUp.
            handled = listener.onUp(event);
        }
        // True when either the detector or onUp handled the event.
        return handled;
    }
}
