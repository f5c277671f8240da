/*
 * Int identifiers for camera configuration items, with NONE as -1 meaning no key.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration;

public class CameraConfigKeys {
    public static final int NONE = -1;
    public static final int FPS = 1;
    public static final int METABUFFER = 12;
    public static final int AEAF_MODE = 13;
}
