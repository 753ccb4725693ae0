package com.obtazo.nmh.streamingapp.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: 0 at the bottom, max at the top. The bar follows the finger while it
 * moves, and the OnSeekFinishedListener hears the final value once when the finger is lifted.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekFinishedListener onSeekFinishedListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSeekFinishedListener(OnSeekFinishedListener listener) {
        this.onSeekFinishedListener = listener;
    }

    // The horizontal bar is laid out and drawn with width and height swapped, then rotated.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass lays out a horizontal bar whose length is this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The specs go in swapped and the measured size comes back swapped again, so the parent
        // sees an upright view.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        // rotate(-90) turns the bar's start to the bottom; the translate by -height moves the
        // rotated drawing back inside the view's bounds.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Places the thumb again for the rotated size.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag once the finger is on the
                    // bar.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                setProgress(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                setProgress(progressAt(event.getY()));
                setPressed(false);
                if (onSeekFinishedListener != null) {
                    // Called only when the finger is lifted; a cancelled gesture reports nothing.
                    onSeekFinishedListener.onSeekFinished(getProgress());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * The value at height y: the bar's left padding lies at the bottom once rotated, its right
     * padding at the top.
     */
    private int progressAt(float y) {
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        // Before layout, or when padding fills the height, the value is left as it is.
        if (available <= 0) {
            return getProgress();
        }
        float fromBottom = getHeight() - getPaddingLeft() - y;
        // Example: height 200, paddings 10 and 10, max 100, y 100 gives available 180, fromBottom
        // 90, progress 50; values past either end are clamped.
        int progress = Math.round(getMax() * fromBottom / available);
        return Math.max(0, Math.min(getMax(), progress));
    }

    public interface OnSeekFinishedListener {
        void onSeekFinished(int progress);
    }
}
