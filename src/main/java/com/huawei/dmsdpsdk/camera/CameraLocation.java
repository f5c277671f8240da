package com.huawei.dmsdpsdk.camera;

/**
 * Where a camera sits. The location string is what travels in the camera extend info and in the
 * location message to the phone; FRONT and BACK follow the lens facing values of CameraCharacteristics,
 * PAD_LEFT and PAD_RIGHT name the side of a tablet that holds the camera.
 */
public enum CameraLocation {
    FRONT("0"),
    BACK("1"),
    CAR_INSIDE("2"),
    PAD_LEFT("3"),
    PAD_RIGHT("4");

    private final String location;

    CameraLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    /**
     * @param location location string
     * @return the location with that string, or null for an unknown one
     */
    public static CameraLocation valueFrom(String location) {
        for (CameraLocation value : values()) {
            if (value.location.equals(location)) {
                return value;
            }
        }
        return null;
    }
}
