package com.huawei.dmsdpsdk.partialrefresh.processor;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The app's drawing target for partial refresh (for example a view over the projected video): it
 * tells its window and video size, keeps the assembled picture, and redraws invalidated areas.
 */
public interface RefreshProcessor {
    int getWindowWidth();

    int getWindowHeight();

    int getVideoWidth();

    int getVideoHeight();

    /**
     * Drops the assembled picture, as a new base time starts a new one.
     */
    void clear();

    /**
     * Puts a decoded rectangle into the picture at its place in video coordinates.
     */
    void assemble(Bitmap bitmap, Rect rect);

    /**
     * Redraws an area given in window coordinates.
     */
    void invalidateRect(Rect rect);
}
