/*
 * Mutable holder with a getter and setter per field and a toString that lists every field. The
 * ints default to 0 and id to null until they are set, and no setter checks its value.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.abilities;

/**
 * Parameters of a camera open request, built by the native camera library and handed to
 * AndroidCamera2Handler.openCamera. dataType: 1 = frame, 2 = stream. resetCamera: 1 = reopen,
 * 2 = lens switch. isNeedSinkImageProcess: 1 = the sink processes the image.
 */
public class CameraParam {
    /**
     * Printed as is by toString, so an unset id shows as id=null.
     */
    private String id;

    private int width;

    private int height;

    /**
     * Kept apart from width and height, so one request can carry a picture size that differs from
     * the main size.
     */
    private int pictureWidth;

    private int pictureHeight;

    /**
     * The default 0 matches neither of the codes in the class comment, so an unset request carries
     * no valid data type.
     */
    private int dataType;

    private int dataFormat;

    private int pictureDataFormat;

    /**
     * Also 0 when unset, which is neither the reopen nor the lens switch code.
     */
    private int resetCamera;

    /**
     * Only 1 has a meaning in the class comment; any other value, 0 included, is stored unchanged.
     */
    private int isNeedSinkImageProcess;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public int getPictureWidth() {
        return pictureWidth;
    }

    public void setPictureWidth(int pictureWidth) {
        this.pictureWidth = pictureWidth;
    }

    public int getPictureHeight() {
        return pictureHeight;
    }

    public void setPictureHeight(int pictureHeight) {
        this.pictureHeight = pictureHeight;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(int dataFormat) {
        this.dataFormat = dataFormat;
    }

    public int getPictureDataFormat() {
        return pictureDataFormat;
    }

    public void setPictureDataFormat(int pictureDataFormat) {
        this.pictureDataFormat = pictureDataFormat;
    }

    public int getResetCamera() {
        return resetCamera;
    }

    public void setResetCamera(int resetCamera) {
        this.resetCamera = resetCamera;
    }

    public int getIsNeedSinkImageProcess() {
        return isNeedSinkImageProcess;
    }

    public void setIsNeedSinkImageProcess(int isNeedSinkImageProcess) {
        this.isNeedSinkImageProcess = isNeedSinkImageProcess;
    }

    /**
     * Prints all ten fields in declaration order; an instance that was never set gives id=null and
     * 0 everywhere else.
     */
    @Override
    public String toString() {
        return "CameraParam:{" +
                "id=" + id +
                ", width=" + width +
                ", height=" + height +
                ", pictureWidth=" + pictureWidth +
                ", pictureHeight=" + pictureHeight +
                ", dataType=" + dataType +
                ", dataFormat=" + dataFormat +
                ", pictureDataFormat=" + pictureDataFormat +
                ", resetCamera=" + resetCamera +
                ", isNeedSinkImageProcess=" + isNeedSinkImageProcess +
                '}';
    }
}
