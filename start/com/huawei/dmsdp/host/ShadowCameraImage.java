package com.huawei.dmsdp.host;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The device's camera frames under the host (robolectric.properties): an image of an image reader
 * has the planes that Robolectric leaves to the native side, a plain frame of the reader's size,
 * its Y, U and V planes (YUV 4:2:0, pixel stride 1) each of one value.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage {
    /** The values of the Y, U and V planes of each frame. */
    public static final byte[] PLANE_VALUES = {(byte) 0x51, (byte) 0x5A, (byte) 0xF0};

    private Image.Plane[] planes;

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (planes == null) {
            planes = new Image.Plane[PLANE_VALUES.length];
            for (int i = 0; i < planes.length; i++) {
                int rowStride = i == 0 ? getWidth() : getWidth() / 2;
                int rows = i == 0 ? getHeight() : getHeight() / 2;
                byte[] plane = new byte[rowStride * rows];
                Arrays.fill(plane, PLANE_VALUES[i]);
                ByteBuffer buffer = ByteBuffer.allocateDirect(plane.length).put(plane);
                buffer.rewind();
                planes[i] = new Image.Plane() {
                    @Override
                    public int getRowStride() {
                        return rowStride;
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
        }
        return planes;
    }
}
