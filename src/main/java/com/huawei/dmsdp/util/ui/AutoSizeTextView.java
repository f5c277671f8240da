/*
 * Shrinks the text size one pixel at a time until the text fits the available width, within two
 * bounds read from layout attributes. Fitting runs again when the text changes, when the width
 * changes and on every draw. The first two paths measure against getMaxWidth() and the draw path
 * against the current view width.
 */
package com.huawei.dmsdp.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.huawei.dmsdp.StyleableIds;

public class AutoSizeTextView extends TextView {

    /**
     * A floor applied before shrinking: a current size below it is raised to it first.
     */
    private float minTextSize = 0.0f;
    /**
     * The stopping bound for shrinking. Once the size is at or below it, the size is set to it
     * even if the text still overflows.
     */
    private float limitTextSize = 0.0f;

    public AutoSizeTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        if (context == null) {
            return;
        }
        TypedArray ta = context.obtainStyledAttributes(
                attrs, StyleableIds.Styleables.sizeAttrs);
        if (ta == null) {
            return;
        }
        // Both attributes default to the current text size, so an unset attribute makes that bound
        // equal to the starting size.
        minTextSize = ta.getDimension(1, getTextSize());
        limitTextSize = ta.getDimension(0, getTextSize());
        ta.recycle();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before
            , int after) {

        super.onTextChanged(text, start, before, after);
        if (text == null) {
            return;
        }
        fitTextToWidth(text.toString(), getMaxWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (w != oldw) {
            if (getText() == null) {
                return;
            }
            fitTextToWidth(getText().toString(), getMaxWidth());
        }
    }

    private void fitTextToWidth(String text, int maxWidth) {

        // A width of zero or less skips fitting and leaves the text size unchanged.
        if (maxWidth <= 0) {
            return;
        }

        int availableWidth = maxWidth - getPaddingStart() - getPaddingEnd();
        float textSize = getTextSize();
        textSize = textSize >= minTextSize ? textSize : minTextSize;
        Paint paint = getPaint();
        paint.setTextSize(textSize);

        // For example, at 20 px with a limit of 16 and text 130 px wide in 100 px, the loop tries
        // 19, 18, 17 and 16, then stops at 16 whether or not it fits.
        while (paint.measureText(text) > availableWidth) {
            if (textSize <= limitTextSize) {
                textSize = limitTextSize;
                break;
            } else {
                textSize -= 1.0f;
                paint.setTextSize(textSize);
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (getText() == null) {
            return;
        }
        fitTextToWidth(getText().toString(), getWidth());
    }
}
