/*
 * Int codes for request templates: preview as 0, still capture as 1, video record as 2.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration;

public class CameraRequestTemplate {

    public static final int PREVIEW = 0;

    public static final int STILL_CAPTURE = 1;

    public static final int VIDEO_RECORD = 2;
}
