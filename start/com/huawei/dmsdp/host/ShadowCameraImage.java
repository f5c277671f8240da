package com.huawei.dmsdp.host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The device's camera frames under the host (robolectric.properties): an image of an image reader
 * has the planes that Robolectric leaves to the native side, a plain frame of the reader's size,
 * its Y, U and V planes (YUV 4:2:0, pixel stride 1) each of one value; a JPEG reader's image has
 * one plane, that frame compressed as a JPEG at the quality its capture asked for.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage {
    /** The values of the Y, U and V planes of each frame. */
    public static final byte[] PLANE_VALUES = {(byte) 0x51, (byte) 0x5A, (byte) 0xF0};

    /** The platform's JPEG quality where a capture sets none. */
    private static final byte DEFAULT_QUALITY = 95;

    /** The JPEG quality of the last capture on each surface. */
    private static final Map<Surface, Byte> QUALITIES = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private Image image;

    private Image.Plane[] planes;

    /** The capture on the surface asks for that JPEG quality (null: the platform's default). */
    static void quality(Surface surface, Byte quality) {
        QUALITIES.put(surface, quality == null ? DEFAULT_QUALITY : quality);
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (planes != null) {
            return planes;
        }
        if (getFormat() == ImageFormat.JPEG) {
            Surface surface = ((ImageReader) ReflectionHelpers.getField(image, "this$0")).getSurface();
            planes = new Image.Plane[] {plane(0, 0, jpeg(QUALITIES.getOrDefault(surface, DEFAULT_QUALITY)))};
        } else {
            planes = new Image.Plane[PLANE_VALUES.length];
            for (int i = 0; i < planes.length; i++) {
                int rowStride = i == 0 ? getWidth() : getWidth() / 2;
                int rows = i == 0 ? getHeight() : getHeight() / 2;
                byte[] plane = new byte[rowStride * rows];
                Arrays.fill(plane, PLANE_VALUES[i]);
                planes[i] = plane(rowStride, 1, direct(plane));
            }
        }
        return planes;
    }

    /** The frame, its Y, U and V values as one RGB colour (JFIF), compressed at that quality. */
    private ByteBuffer jpeg(int quality) {
        int y = PLANE_VALUES[0] & 0xFF;
        int u = (PLANE_VALUES[1] & 0xFF) - 128;
        int v = (PLANE_VALUES[2] & 0xFF) - 128;
        int rgb = channel(y + 1.402 * v) << 16 | channel(y - 0.344136 * u - 0.714136 * v) << 8
            | channel(y + 1.772 * u);
        BufferedImage frame = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int row = 0; row < getHeight(); row++) {
            for (int column = 0; column < getWidth(); column++) {
                frame.setRGB(column, row, rgb);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(frame, null, null), param);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        return direct(out.toByteArray());
    }

    private static int channel(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static ByteBuffer direct(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).put(bytes);
        buffer.rewind();
        return buffer;
    }

    private static Image.Plane plane(int rowStride, int pixelStride, ByteBuffer buffer) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }
}
