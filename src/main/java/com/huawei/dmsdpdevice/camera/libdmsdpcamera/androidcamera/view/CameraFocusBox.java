package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * The focus ring drawn where the user taps the preview. It covers the preview area and draws a
 * ring around the tap point, shrinking while focusing and growing back when done.
 */
public class CameraFocusBox extends View {
    private static final int RING_RADIUS_DP = 36;

    private static final int RING_STROKE_DP = 2;

    private static final float FOCUSING_SCALE = 0.8f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float mRadius;

    private int mAreaWidth;

    private int mAreaHeight;

    private int mFocusX;

    private int mFocusY;

    private float mScale = 1.0f;

    public CameraFocusBox(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = RING_RADIUS_DP * density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(RING_STROKE_DP * density);
        mPaint.setColor(Color.WHITE);
    }

    /**
     * Puts the ring in the middle of the preview area.
     */
    public void resetToDefaultPosition() {
        mFocusX = mAreaWidth / 2;
        mFocusY = mAreaHeight / 2;
        invalidate();
    }

    /**
     * Sizes the box to the preview area, so the ring can be drawn anywhere on it.
     */
    public void initFocusArea(int width, int height) {
        mAreaWidth = width;
        mAreaHeight = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
        resetToDefaultPosition();
    }

    /**
     * Shows the ring at the current focus point.
     */
    public void moveToPosition() {
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void startFocus(int x, int y) {
        mFocusX = x;
        mFocusY = y;
        invalidate();
    }

    public void startAnimation() {
        animateScale(FOCUSING_SCALE);
    }

    public void endAnimation() {
        animateScale(1.0f);
    }

    public void hideFocusView() {
        setVisibility(View.GONE);
    }

    private void animateScale(float scale) {
        mScale = scale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(mFocusX, mFocusY, mRadius * mScale, mPaint);
    }
}
