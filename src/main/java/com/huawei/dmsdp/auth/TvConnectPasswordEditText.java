/*
 * Draws a password field of six slots, showing each typed character or an outlined circle for each
 * empty slot, with the cursor hidden. Text size, stroke width, radius, ring size and colors come
 * from styled attributes, and the defaults are converted from sp or dp to pixels.
 */
package com.huawei.dmsdp.auth;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.StyleableIds;

import java.math.BigDecimal;

public class TvConnectPasswordEditText extends EditText {
    /**
     * Number of slots drawn; characters past this count are never drawn.
     */
    private int maxLength = 6;

    private int charStep;

    private float passwordSize = 20;

    private int passwordColor;

    private int ringLineSize = 1;

    private float circleStrokeWidth = 1.5f;

    private float circleRadius = 6;

    private int circleColor;

    private Paint paint = new Paint();

    public TvConnectPasswordEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paint.setAntiAlias(true);
        paint.setDither(true);

        TypedArray styledAttrs = context.obtainStyledAttributes(
            attributeSet, StyleableIds.Styleables.stateAttrs);
        // Indices 0 to 5 select entries of the stateAttrs array; each default is the field's
        // initial value converted to pixels.
        passwordSize = styledAttrs.getDimension(5, sp2px(passwordSize));
        passwordColor = styledAttrs.getColor(4, passwordColor);
        // The resolved dimension is truncated to whole pixels.
        ringLineSize = (int)styledAttrs.getDimension(3, dp2px((float)ringLineSize));
        circleStrokeWidth = styledAttrs.getDimension(2, dp2px(circleStrokeWidth));
        circleRadius = styledAttrs.getDimension(1, dp2px(circleRadius));
        circleColor = styledAttrs.getColor(0, circleColor);

        DmsdpLog.logDebug("TvConnectPasswordEditText",
            "mPasswordSize is " + passwordSize + " sp2px(mPasswordSize) is " + sp2px(passwordSize));
        DmsdpLog.logDebug("TvConnectPasswordEditText", "mPasswordColor is " + passwordColor);
        DmsdpLog.logDebug("TvConnectPasswordEditText", "outRingLineSize is " + ringLineSize);
        DmsdpLog.logDebug("TvConnectPasswordEditText", "mCircleStrokeWidth is " + circleStrokeWidth);
        DmsdpLog.logDebug("TvConnectPasswordEditText", "mCircleRadius is " + circleRadius);
        DmsdpLog.logDebug("TvConnectPasswordEditText", "mCircleColor is " + circleColor);

        // The TypedArray must be recycled only after every attribute has been read from it.
        styledAttrs.recycle();
        setCursorVisible(false);
    }

    private float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float sp2px(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int childW = (getWidth() - ringLineSize * (maxLength - 1)) / maxLength;
        charStep = childW;
        float centerY;
        float centerX;

        paint.setTextSize(passwordSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(passwordColor);
        paint.setStrokeWidth(circleStrokeWidth);
        Editable editable = getText();

        // Splits the width into maxLength + 1 steps so that slots fall at 1 to maxLength steps;
        // for example, a width of 700 gives a step of 100 and slots at x = 100 through 600.
        charStep = getWidth() / (maxLength + 1);
        int startX = 0;
        for (int i = 0; i < maxLength; i++) {
            startX += charStep;
            if (i < editable.length()) {
                paint.setStyle(Paint.Style.FILL);
                centerX = BigDecimal.valueOf(startX).subtract(BigDecimal.valueOf(circleRadius)).floatValue();
                // The baseline sits circleRadius below the vertical middle, so a height of 80 and
                // a radius of 6 give y = 46, and x starts circleRadius left of the slot.
                centerY = BigDecimal.valueOf(getHeight()).divide(BigDecimal.valueOf(2)).add(BigDecimal.valueOf(circleRadius)).floatValue();
                canvas.drawText(String.valueOf(editable.charAt(i)), centerX, centerY, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                // Typed slots always come before empty ones, so switching to circleColor here
                // never recolors characters in this pass.
                paint.setColor(circleColor);
                canvas.drawCircle(startX, getHeight() / 2.0f, circleRadius, paint);
            }
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }
}
