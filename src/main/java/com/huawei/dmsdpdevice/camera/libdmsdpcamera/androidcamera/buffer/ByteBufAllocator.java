package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.buffer;

/**
 * ByteBuf内存分配器
 *
 */
public class ByteBufAllocator {
    /**
     * 私有构造器，只允许以静态方法调用
     */
    private ByteBufAllocator() {
        // do nothing
    }

    /**
     * 根据长度创建 ByteBuf
     *
     * @param tag 内容类型
     * @param size 缓冲区大小
     * @return 新建的ByteBuf
     */
    public static ByteBuf alloc(int tag, int size) {
        // A size of zero or less gives a buffer with no array.
        return new ByteBuf(tag, size);
    }

    /**
     * 释放ByteBuf使用的资源
     *
     * @param buf 要释放的缓冲区
     */
    public static void free(ByteBuf buf) {
        // Null is ignored, so callers may free without checking.
        if (buf == null) {
            return;
        }
        buf.release();
    }
}
