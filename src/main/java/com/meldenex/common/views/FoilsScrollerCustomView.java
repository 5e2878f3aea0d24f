/*
 * Combines a FoilsScrollView, a FoilsView inside it and a frame view, all inflated from
 * R.layout.view_foils_scroller, and converts the scroll offset to and from a fraction between 0
 * and 1. Touches on the scroll view and scroll changes reported by its view tree observer are
 * forwarded to the single registered OnTouchListener and OnScrollListener. setFrameSize sizes the
 * frame from the FoilsView item height and pads the FoilsView above and below the frame.
 */
package com.meldenex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.meldenex.common.R;

import java.util.logging.Logger;

/**
 * Custom frame like view for showing frame over foils selection panel and handling content (foils) scrolling
 * Component consists of FoilsScrollView (implementation ScrollView) and FoilsView (paint all foils on scrollView)
 */
public class FoilsScrollerCustomView extends RelativeLayout {

    private static final Logger LOG = Logger.getLogger(FoilsScrollerCustomView.class.getName());

    private FoilsView contentView;
    private FoilsScrollView scrollView;
    private View frameView;

    private OnTouchListener onTouchListener;
    private OnScrollListener onScrollListener;

    public FoilsScrollerCustomView(Context context) {
        super(context);
        init();
    }

    public FoilsScrollerCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FoilsScrollerCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_foils_scroller, this);

        frameView = findViewById(R.id.view_frame);

        contentView = findViewById(R.id.materials_view);

        scrollView = findViewById(R.id.scroll_view);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (onTouchListener != null) {
                    onTouchListener.onTouch();
                }

                // Returning false leaves the event to the scroll view, so it still scrolls while
                // the listener is notified.
                return false;
            }
        });
        // The listener sits on the view tree observer, which reports scrolling anywhere in the
        // view tree, not only in scrollView.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (onScrollListener != null) {
                    onScrollListener.onScroll();
                }
            }
        });
    }

    /**
     * Sets size of frame view and visible area of foil view.
     *
     * @param frameSize relative size for frame view (0 .. 1)
     */
    public void setFrameSize(float frameSize) {
        // calculate size of frame view according to absolute size of foils
        int fViewHeight = Math.round( contentView.getPaddingTop() + (contentView.getHeightOfItem() * frameSize) + (contentView.getHeightOfItem() / 2) + contentView.getPaddingBottom() );

        // Example for the height above: padding 10 at top and bottom, item height 90 and frameSize
        // 0.5 give 10 + 45 + 45 + 10 = 110 px; heightOfItem / 2 uses integer division before
        // rounding.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
        params.height = fViewHeight;
        frameView.setLayoutParams(params);

        // Uses frameView.getTop() and this view's height, so it needs a finished layout; before
        // layout both are 0. Bottom padding is the space from the frame's bottom edge to this
        // view's bottom plus the current bottom padding.
        int top = frameView.getTop() + contentView.getPaddingTop();
        int bottom = this.getHeight() - frameView.getTop() - fViewHeight + contentView.getPaddingBottom();
        contentView.setPadding(contentView.getPaddingLeft(), top, contentView.getPaddingRight(), bottom);
    }

    /**
     * Keeps only one listener; a second call replaces the first.
     */
    public void addOnTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    public void addOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * set relative scroll position for scrollView
     */
    public void setRelativeScrollViewPosition(final float relPosition) {
        // Scroll range is the child's height minus the visible height; for example 1000 px of
        // content in a 400 px view with relPosition 0.5 gives scrollY 300.
        int scrollLength = scrollView.getChildAt(0).getHeight();
        int visibleContentHeight = scrollView.getHeight();

        int relPos = Math.round(relPosition * (scrollLength - visibleContentHeight));
        scrollView.setScrollY(relPos);
    }

    /**
     * Get relative scroll position of scrollView
     */
    public float getRelativeScrollViewPosition() {
        // Inverse of setRelativeScrollViewPosition: scrollY 300 with the same 1000/400 layout
        // gives 0.5. When the child is no taller than the view the divisor is zero or negative, so
        // the result leaves the 0..1 range, with 0/0 giving NaN.
        return (float)scrollView.getScrollY() / (scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
    }

    public interface OnTouchListener {
        void onTouch();
    }

    public interface OnScrollListener {
        void onScroll();
    }
}
