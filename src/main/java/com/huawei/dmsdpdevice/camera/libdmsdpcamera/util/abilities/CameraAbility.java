/*
 * Holds four lists for a camera: general, JPEG and YUV420 sizes, and frame rate ranges. Each list
 * starts as an empty ArrayList, so getters return non-null until a setter stores null. Size and
 * FpsRange are value types whose equals and hashCode use both fields, so lists of them can be
 * compared and searched by value. Their no-argument constructors and setters allow instances to be
 * built field by field.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Sizes and frame rate ranges a camera supports for one output (frames, or one stream codec).
 * Sent to the peer as JSON.
 */
public class CameraAbility implements Serializable {
    /**
     * Fixed, so Java serialization keeps accepting instances written earlier while the class stays
     * compatible.
     */
    private static final long serialVersionUID = 4718287379612337451L;

    private List<Size> supportSizes = new ArrayList<>();

    private List<Size> supportJpegSizes = new ArrayList<>();

    private List<Size> supportYUV420Sizes = new ArrayList<>();

    private List<FpsRange> supportFpsRange = new ArrayList<>();

    public List<Size> getSupportSizes() {
        return supportSizes;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes show here; null is kept
     * as given.
     */
    public void setSupportSizes(List<Size> supportSizes) {
        this.supportSizes = supportSizes;
    }

    public List<Size> getSupportJpegSizes() {
        return supportJpegSizes;
    }

    public void setSupportJpegSizes(List<Size> supportJpegSizes) {
        this.supportJpegSizes = supportJpegSizes;
    }

    public List<Size> getSupportYUV420Sizes() {
        return supportYUV420Sizes;
    }

    public void setSupportYUV420Sizes(List<Size> supportYUV420Sizes) {
        this.supportYUV420Sizes = supportYUV420Sizes;
    }

    public List<FpsRange> getSupportFpsRange() {
        return supportFpsRange;
    }

    public void setSupportFpsRange(List<FpsRange> supportFpsRange) {
        this.supportFpsRange = supportFpsRange;
    }

    /**
     * A width and height in pixels.
     */
    public static class Size implements Serializable {
        private static final long serialVersionUID = -2466297425397581187L;

        private int width;

        private int height;

        /**
         * Lets a Size be created empty and filled through the setters; until then both fields are
         * 0.
         */
        public Size() {
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * instanceof makes null give false and lets a subclass instance equal a Size with the same
         * width and height.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Size)) {
                return false;
            }
            Size other = (Size) obj;
            return width == other.width && height == other.height;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields as equals, so two 1920x1080 sizes share a hash and work
            // as map keys.
            return Objects.hash(width, height);
        }
    }

    /**
     * A frame rate range, in frames per 1000 seconds (30 fps is 30000).
     */
    public static class FpsRange implements Serializable {
        private static final long serialVersionUID = 2915364931567216553L;

        private int min;

        private int max;

        public FpsRange() {
        }

        public FpsRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }

        /**
         * Two ranges match only when both bounds match: (15000, 30000) equals (15000, 30000) but
         * not (30000, 30000).
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof FpsRange)) {
                return false;
            }
            FpsRange other = (FpsRange) obj;
            return min == other.min && max == other.max;
        }

        @Override
        public int hashCode() {
            return Objects.hash(min, max);
        }
    }
}
