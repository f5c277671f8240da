package com.huawei.dmsdpdevice.camera.libdmsdpcamera;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Robolectric's image of an image reader with the planes that it leaves to the native side: the
 * camera sensor's Y, U and V planes, the same bytes in every frame.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage {
    /** The Y, U and V planes of each frame. */
    public static final byte[][] PLANES = {{1, 2, 3, 4}, {5, 6}, {7, 8}};

    @Implementation
    protected Image.Plane[] getPlanes() {
        Image.Plane[] planes = new Image.Plane[PLANES.length];
        for (int i = 0; i < planes.length; i++) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(PLANES[i].length).put(PLANES[i]);
            buffer.rewind();
            planes[i] = new Image.Plane() {
                @Override
                public int getRowStride() {
                    return buffer.capacity();
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
        return planes;
    }
}
