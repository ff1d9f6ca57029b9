/*
 * Makes a SeekBar run vertically. It swaps width and height before the superclass measures and
 * lays it out, rotates the canvas before the superclass draws, and turns touch heights into
 * progress itself. The listener is kept locally so that touch handling can report the start and
 * end of a drag.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: drawn rotated by -90 degrees, so its maximum is at the top, and
 * dragged along its height.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass gets the height as the width, so it lays out the track along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured with swapped specs, then swapped back so the view comes out tall.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // Together these map a drawing point (x, y) to the screen point (y, height - x), so the
        // start of the track lands at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Places the thumb again after setProgress, which a rotated bar does not do by itself.
     */
    public void updateThumb() {
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onStartTrackingTouch(this);
        }
        int max = getMax();
        // The top is max: with max 100 and height 200, a touch at y = 50 gives 75. A drag outside
        // the view is clamped to 0..max.
        int value = max - (int) (max * event.getY() / getHeight());
        setProgress(Math.max(0, Math.min(max, value)));
        updateThumb();
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onStopTrackingTouch(this);
        }
        // Consuming the event keeps the following move and up events coming here.
        return true;
    }
}
