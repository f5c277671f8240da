/*
 * Reuses ByteBufs of one tag and configured size. take hands out an idle buffer or allocates a new
 * one, and restore puts a buffer back as idle with its data length cleared. Buffers are tracked in
 * an active list and an idle list under one lock, and mPoolSize counts the buffers this pool
 * created that destroy has not yet freed. When idle buffers outnumber active ones by two or more
 * on more than thirty restores in a row, the oldest idle buffer is freed. release frees every
 * tracked buffer.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.buffer;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 字节流缓冲区池，复用缓冲区以减少数组分配
 *
 */
public class ByteBufPool {
    private static final String TAG = "ByteBufPool";

    /**
     * 空闲缓冲区比使用中缓冲区多出该数量时开始淘汰
     */
    private static final int THRESHOLD_INAVTIVE_BUFFER = 2;

    /**
     * Number of consecutive restores that may find the idle surplus before one idle buffer is
     * freed.
     */
    private static final int THRESHOLD_MAX_COUNT = 30;

    private List<ByteBuf> mInActiveList = new CopyOnWriteArrayList<ByteBuf>();

    private List<ByteBuf> mActiveList = new CopyOnWriteArrayList<ByteBuf>();

    private final Object mLock = new Object();

    private int mTag = -1;

    private int mByteBufConfigSize = 0;

    /**
     * 缓冲区池大小
     */
    private int mPoolSize = 0;
    private boolean isStartWashOut = false;
    private int mWashOutStateCount = 0;

    /**
     * 创建新的实例
     *
     * @param tag 内容类型
     * @param size 缓冲区大小
     */
    public ByteBufPool(int tag, int size) {
        mTag = tag;
        mByteBufConfigSize = size;
    }

    /**
     * 获取池大小
     *
     * @return 池大小
     */
    public int getPoolSize() {

        return mPoolSize;
    }

    /**
     * 获取内容类型
     *
     * @return 内容类型
     */
    public int getTag() {
        return mTag;
    }

    /**
     * 获取缓冲区配置大小
     *
     * @return 缓冲区配置大小
     */
    public int setByteBufConfigSize() {
        return mByteBufConfigSize;
    }

    /**
     * 取出一个缓冲区，注意：需要还回 {@link #restore(ByteBuf)}
     *
     * @return 缓冲区
     */
    public ByteBuf take() {
        synchronized (mLock) {
            ByteBuf vsb = null;
            // Reuses the oldest idle buffer at index 0, since restore appends to the end.
            if (mInActiveList.size() > 0) {
                vsb = mInActiveList.get(0);
                mInActiveList.remove(0);
            } else {
                // With no idle buffer a new one is made and counted; this is the only place
                // mPoolSize grows.
                vsb = ByteBufAllocator.alloc(mTag, mByteBufConfigSize);
                ++mPoolSize;
            }
            if (vsb != null) {
                mActiveList.add(vsb);
            }
            return vsb;
        }
    }

    /**
     * 返还缓冲区
     *
     * @param vsb 缓冲区
     */
    public void restore(ByteBuf vsb) {
        if (vsb == null) {
            return;
        }

        synchronized (mLock) {
            // A buffer not found in the active list is still added as idle.
            if (mActiveList.contains(vsb)) {
                mActiveList.remove(vsb);
            }
            vsb.setDataLen(0);
            mInActiveList.add(vsb);

            // Example: 1 active and 3 idle gives 2, which meets the threshold and counts toward
            // freeing; 2 active and 3 idle gives 1 and resets the count.
            int subListSize = mInActiveList.size() - mActiveList.size();
            if (subListSize < THRESHOLD_INAVTIVE_BUFFER) {
                isStartWashOut = false;
                mWashOutStateCount = 0;
                return;
            }
            isStartWashOut = true;
            ++mWashOutStateCount;
            // The first thirty surplus restores in a row only add to the count; the thirty-first
            // frees the oldest idle buffer and the count starts again.
            if (mWashOutStateCount <= THRESHOLD_MAX_COUNT) {
                return;
            }
            destroy(mInActiveList.get(0));
            mInActiveList.remove(0);
            isStartWashOut = false;
            mWashOutStateCount = 0;
        }
    }

    /**
     * 释放池
     */
    public void release() {
        synchronized (mLock) {
            // Active buffers are freed too, so callers still holding one find its array null;
            // mPoolSize drops by one for each buffer freed.
            if (mInActiveList.size() > 0) {
                for (int i = 0; i < mInActiveList.size(); i++) {
                    destroy(mInActiveList.get(i));
                }
            }
            if (mActiveList.size() > 0) {
                for (int i = 0; i < mActiveList.size(); i++) {
                    destroy(mActiveList.get(i));
                }
            }
            mInActiveList.clear();
            mActiveList.clear();
            isStartWashOut = false;
            mWashOutStateCount = 0;
        }
    }

    private void destroy(ByteBuf vsb) {
        if (vsb == null) {
            return;
        }
        ByteBufAllocator.free(vsb);
        // The floor of zero keeps the count from going negative.
        --mPoolSize;
        if (mPoolSize < 0) {
            mPoolSize = 0;
        }
    }

    public void dump() {
        synchronized (mLock) {
            HwLog.d(TAG, "This ByteBufPool have ByteBuf " + mPoolSize + " activeSize:" + mActiveList.size()
                + " inactiveSize:" + mInActiveList.size());
        }
    }
}
