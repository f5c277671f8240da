/*
 * Mutable holder of four JPEG capture settings, with toString giving a one-line dump of all four.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities;

public class CameraJpegParam {
    private int orientation = 0;

    /**
     * Defaults to 85; this setter, like the other three, stores any int without a range check.
     */
    private int quality = 85;

    private int facing = 1;

    private int mirror = 0;

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getMirror() {
        return mirror;
    }

    public void setMirror(int mirror) {
        this.mirror = mirror;
    }

    @Override
    public String toString() {
        // For a new instance the output reads CameraJpegParam:{orientation=0, quality=85,
        // facing=1, mirror=0}.
        return "CameraJpegParam:{" +
                "orientation=" + orientation +
                ", quality=" + quality +
                ", facing=" + facing +
                ", mirror=" + mirror +
                '}';
    }
}
