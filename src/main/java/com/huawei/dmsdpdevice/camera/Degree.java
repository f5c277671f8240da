/*
 * Four rotation steps, each carrying its angle in degrees. CameraStateManager sends degreeValue as
 * text, and valueFrom maps an angle back to its constant.
 */
package com.huawei.dmsdpdevice.camera;

public enum Degree {
    DEGREE_0(0),
    DEGREE_90(90),
    DEGREE_180(180),
    DEGREE_270(270);

    int degreeValue;

    private Degree(int value) {
        this.degreeValue = value;
    }

    /**
     * Returns null for a value that no constant carries.
     */
    public static Degree valueFrom(int value) {
        for (Degree degree : values()) {
            if (degree.degreeValue == value) {
                return degree;
            }
        }
        return null;
    }
}
