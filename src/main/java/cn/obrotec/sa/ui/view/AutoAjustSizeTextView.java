/*
 * Recomputes the text size whenever the text, padding, requested size or width changes. fit steps
 * down from the largest size one pixel at a time until the one-line width of the text fits inside
 * the padding, or the 8sp floor is reached. Sizes it sets go through super.setTextSize, which
 * skips this class's own override, so the largest size is not overwritten.
 */
package cn.obrotec.sa.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks, down to 8sp, until it fits the width on one line. The size from
 * XML or setTextSize is the largest it uses.
 */
public class AutoAjustSizeTextView extends TextView {

    /** Largest and smallest text size, in pixels; 0 until the constructor has run. */
    private float maxTextSize;
    private float minTextSize;

    public AutoAjustSizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoAjustSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoAjustSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // getTextSize returns pixels, so sizes given in XML as sp or dp are already converted
        // here.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fit(getWidth());
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        fit(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fit(w);
        }
    }

    private void fit(int width) {
        // Before layout the width is 0; onSizeChanged runs fit again once a width is known.
        if (maxTextSize == 0 || width <= 0) {
            return;
        }
        int available = width - getPaddingLeft() - getPaddingRight();
        String text = getText().toString();
        // A copy of the paint is measured, so the text on screen does not change size during the
        // search.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Example: text 300px wide at 40px, with 200px of room, first fits at 26px, since its
        // width grows with the size (about 300 × 26 / 40 = 195).
        while (size > minTextSize && paint.measureText(text) > available) {
            size--;
            paint.setTextSize(size);
        }
        // Setting an equal size is skipped, which saves a layout pass that would change nothing.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
