/*
 * Lays out a linear list as LinearLayoutManager does, then after every scroll and layout pass
 * shrinks each attached child by how far its center sits from the list's center along the scroll
 * axis. Both scroll methods use the same linear falloff. onLayoutChildren runs them with a zero
 * delta so items are already scaled before the user scrolls.
 */
package com.meldenex.carwrapper.android.views;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenterZoomLayoutManager extends LinearLayoutManager {
    /**
     * Slope of the falloff: scale would drop by this much across the full distance d1, but
     * mMinScale cuts it off well before that.
     */
    private final float mShrinkAmount = 0.7f;
    /**
     * Fraction of half the list size over which distance from the center counts; beyond it the
     * distance is capped.
     */
    private final float mShrinkDistance = 0.75f;
    private final float mMinScale = 0.75f;

    public CenterZoomLayoutManager(Context context) {
        super(context);
    }

    public CenterZoomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getOrientation() == VERTICAL) {
            int scrolled = super.scrollVerticallyBy(dy, recycler, state);
            float midpoint = getHeight() / 2.f;
            float d0 = 0.f;
            float d1 = mShrinkDistance * midpoint;
            float s0 = 1.f;
            float s1 = mMinScale;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float childMidpoint =
                        (getDecoratedBottom(child) + getDecoratedTop(child)) / 2.f;
                float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
                // Linear from 1 at the center, floored at mMinScale. Example: height 1000 gives
                // midpoint 500 and d1 375; a child centered at 600 has d 100 and scale 1 -
                // 0.7*100/375 ≈ 0.81, while any child more than about 134 px off center gets 0.75.
                float scale = Math.max(s1, -mShrinkAmount * (d - d0) / (d1 - d0) + s0);
                // Anchors the scaling at the child's right edge so shrunken items stay aligned on
                // that side.
                child.setPivotX(child.getWidth());
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            // Returning the distance super actually scrolled keeps edge handling intact.
            return scrolled;
        } else {
            // Scrolling on the other axis is refused, so the zero-delta call from onLayoutChildren
            // for that axis has no effect.
            return 0;
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getOrientation() == HORIZONTAL) {
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            float midpoint = getWidth() / 2.f;
            float d0 = 0.f;
            float d1 = mShrinkDistance * midpoint;
            float s0 = 1.f;
            float s1 = mMinScale;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float childMidpoint =
                    (getDecoratedRight(child) + getDecoratedLeft(child)) / 2.f;
                float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
                float scale = Math.max(s1, -mShrinkAmount * (d - d0) / (d1 - d0) + s0);
                // Anchors the scaling at the bottom edge so shrunken items stay aligned along it.
                child.setPivotY(child.getHeight());
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            return scrolled;
        } else {
            return 0;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scrollVerticallyBy(0, recycler, state);
        scrollHorizontallyBy(0, recycler, state);
    }
}
