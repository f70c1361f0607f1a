/*
 * Turns a standard SeekBar into a vertical one by swapping width and height when measuring and
 * resizing, then rotating the canvas when drawing. Touch positions are mapped from the vertical
 * axis, with the top as the maximum.
 */
package com.jaldanex.programmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Rotating by -90 degrees moves the horizontal drawing above the origin, so shifting it by
     * -getHeight() brings the track back inside the view's bounds.
     */
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        c.translate(-getHeight(),0);
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        // Measuring with the specs swapped and then swapping the result lays the bar out
        // horizontally and reports it rotated.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(h, w, oh, ow);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // A touch at y=50 on a bar 200 high with max 100 gives 100 - 25 = 75. Touches
                // above or below the bar produce values outside 0..max.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Repeats the swapped size handling after each progress change, using the view's current
        // dimensions.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

}
