/*
 * Draws a list of colour ints as filled rectangles, either as a two-column grid with white header
 * bands or, in fan mode, as a single column of half-height strips. Two sentinel values in the list
 * mark a header band and an empty cell. setColors and setFan each trigger a new measure and draw.
 * onMeasure derives the item size from the given width and the total height from the entry count,
 * and getHeightOfItem exposes that item height to FoilsScrollerCustomView, which sizes its frame
 * from it.
 */
package com.meldenex.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.logging.Logger;

public class FoilsView extends View {

    private static final Logger LOG = Logger.getLogger(FoilsView.class.getName());

    /**
     * Colour ints equal to these values are treated as markers and never painted as colours.
     */
    public static final int HEADER_COLOR = -3; // -3 means color header
    public static final int EMPTY_COLOR = -2; // -2 means to put empty color

    private ArrayList<Integer> colors;
    private int widthOfItem;
    private int heightOfItem;
    private boolean isFan;

    public FoilsView(Context context) {
        super(context);
        colors = new ArrayList<>();
        isFan = false;
    }

    public FoilsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        colors = new ArrayList<>();
        isFan = false;
    }

    public FoilsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        colors = new ArrayList<>();
        isFan = false;
    }

    /**
     * The list is stored as given; later changes to it are not drawn until something triggers a
     * new measure or draw.
     */
    public void setColors(ArrayList<Integer> colors) {
        this.colors = colors;
        this.invalidate();
        this.requestLayout();
    }

    public void setFan(boolean isFan) {
        this.isFan = isFan;
        this.invalidate();
        this.requestLayout();
    }

    public int getHeightOfItem() {
        return heightOfItem;
    }

    /**
     * Every entry counts as half a row, headers included; for example 5 entries give ceil(2.5) = 3
     * rows.
     */
    private int getRowCount() {
        return (int) Math.ceil(colors.size() / 2.0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Grid mode splits the width into two columns and fan mode uses the full width; item
        // height is three quarters of item width, so a 400 px grid gives 200 x 150 items.
        if (!isFan) {
            widthOfItem = MeasureSpec.getSize(widthMeasureSpec) / 2;
        } else {
            // The height from getRowCount also fits fan mode, since each strip is half an item
            // tall, giving two strips per counted row.
            widthOfItem = MeasureSpec.getSize(widthMeasureSpec);
        }
        heightOfItem = (int) (widthOfItem * 0.75f);
        // Height is padding plus rows times item height plus half an item; for example 5 entries,
        // item height 150 and no padding give 3 * 150 + 75 = 525 px.
        setMeasuredDimension(widthMeasureSpec, getPaddingTop() + (heightOfItem * getRowCount()) + getPaddingBottom() + (heightOfItem / 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int left = getPaddingLeft();
        int top = getPaddingTop();

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);

        if (!isFan) {
                // cnt counts the cells placed in the current row; the second cell wraps to a new
                // row.
                int cnt = 0;
                for (Integer color : colors) {
                    // A header band is two items wide and half an item tall; drawing then
                    // continues at the left edge below it.
                    if (color == HEADER_COLOR) {
                        p.setColor(Color.WHITE);
                        canvas.drawRect(left, top,
                                left + widthOfItem * 2, top + heightOfItem / 2, p);
                        left = getPaddingLeft();
                        top += heightOfItem / 2;
                    } else if (color == EMPTY_COLOR) {
                        p.setColor(Color.TRANSPARENT);
                        canvas.drawRect(left, top,
                                left + widthOfItem, top + heightOfItem, p);
                        left += widthOfItem;
                        if (++cnt == 2) {
                            cnt = 0;
                            left = getPaddingLeft();
                            top += heightOfItem;
                        }
                    } else {
                        p.setColor(color);
                        canvas.drawRect(left, top,
                                left + widthOfItem, top + heightOfItem, p);
                        left += widthOfItem;
                        if (++cnt == 2) {
                            cnt = 0;
                            left = getPaddingLeft();
                            top += heightOfItem;
                        }
                    }
                }
        } else {
            // Fan mode draws one full-width column of half-height strips, skipping headers. As in
            // grid mode, EMPTY_COLOR takes a strip but draws nothing visible.
            for (Integer color : colors) {
                if (color != HEADER_COLOR) {
                    p.setColor(color == EMPTY_COLOR ? Color.TRANSPARENT : color);
                    canvas.drawRect(left, top,
                            left + widthOfItem, top + heightOfItem / 2, p);
                    top += heightOfItem / 2;
                }
            }
        }
    }
}
