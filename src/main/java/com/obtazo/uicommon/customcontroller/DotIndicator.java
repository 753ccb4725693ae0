/*
 * Draws a horizontal row of equal filled circles, with one circle painted in a different color to
 * mark the current position. Colors, radius and gap come from XML attributes or dp defaults in
 * init. The color and index setters only repaint, while radius, gap and count change the view's
 * size and request a new layout. onMeasure sizes the view to fit the dots exactly, whatever the
 * parent allows, and onDraw places them left to right.
 */
package com.obtazo.uicommon.customcontroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.Utility;

public class DotIndicator extends View {
    private final static int DEFAULT_SELECTED_COLOR = Color.WHITE;
    private final static int DEFAULT_NORMAL_COLOR = Color.parseColor("#8F8F9D");
    /**
     * Radius and gap defaults are in dp and are turned into pixels with Utility.dp2px.
     */
    private final static int DEFAULT_RADIUS = 4;
    private final static int DEFAULT_INTERVAL = 8;

    private int mDotNumber;
    /**
     * Index of the dot drawn with the selected paint; it is not range-checked, so a value outside
     * 0 to mDotNumber-1 leaves every dot in the normal color.
     */
    private int mDotIndex;
    private float mRadius;
    private float mInterval;

    private Paint mNormalPaint;
    private Paint mSelectedPaint;

    public DotIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DotIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int normalColor;
        int selectedColor;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotIndicator);
            // Any attribute missing from the XML falls back to its default.
            normalColor = typedArray.getColor(R.styleable.DotIndicator_normal_color, DEFAULT_NORMAL_COLOR);
            selectedColor = typedArray.getColor(R.styleable.DotIndicator_selected_color, DEFAULT_SELECTED_COLOR);
            mRadius = typedArray.getDimension(R.styleable.DotIndicator_radius, Utility.dp2px(context, DEFAULT_RADIUS));
            mInterval = typedArray.getDimension(R.styleable.DotIndicator_interval, Utility.dp2px(context, DEFAULT_INTERVAL));
            typedArray.recycle();
        } else {
            normalColor = DEFAULT_NORMAL_COLOR;
            selectedColor = DEFAULT_SELECTED_COLOR;
            mRadius = Utility.dp2px(context, DEFAULT_RADIUS);
            mInterval = Utility.dp2px(context, DEFAULT_INTERVAL);
        }

        mNormalPaint = new Paint();
        mNormalPaint.setColor(normalColor);
        mNormalPaint.setAntiAlias(true);

        mSelectedPaint = new Paint();
        mSelectedPaint.setColor(selectedColor);
        mSelectedPaint.setAntiAlias(true);
    }

    public void setNormalColor(int color) {
        mNormalPaint.setColor(color);
        postInvalidate();
    }

    public void setSelectedColor(int color) {
        mSelectedPaint.setColor(color);
        postInvalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;

        // A layout is requested only when no layout pass is currently running, because the new
        // radius changes the measured size.
        if (!isInLayout()) {
            requestLayout();
        }
    }

    public void setInterval(float interval) {
        mInterval = interval;

        if (!isInLayout()) {
            requestLayout();
        }
    }

    public void setDotNumber(int number) {
        mDotNumber = number;

        if (!isInLayout()) {
            requestLayout();
        }
    }

    public void setDotIndex(int index) {
        // Only the colors of the dots change, so a repaint is enough without a new measure.
        mDotIndex = index;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is n diameters plus n-1 gaps; for example, r=4px, gap=8px and 3 dots give
        // (8+8)*3-8 = 40, and zero dots would give -8, which is clamped to 0.
        int w = (int) Math.max(0, (mRadius * 2 + mInterval) * mDotNumber - mInterval);
        int h = (int) (mRadius * 2);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        for (int i = 0; i < mDotNumber; ++i) {
            // The center x of dot i is r + (2r+gap)*i, so with r=4 and gap=8 the centers fall at
            // 4, 20 and 36, and y=r puts the dots flush with the top.
            canvas.drawCircle(mRadius + (mRadius * 2 + mInterval) * i, mRadius, mRadius, (i == mDotIndex) ? mSelectedPaint : mNormalPaint);
        }
    }
}
