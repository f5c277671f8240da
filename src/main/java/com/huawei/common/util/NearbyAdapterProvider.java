package com.huawei.common.util;

import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyAdapterCallback;

/**
 * base class to use nearby adapter
 *
 */
public abstract class NearbyAdapterProvider {
  /**
   * Caches the adapter once obtained. The binder callback can clear it, which lets a later
   * getAdapter call request a new one. Volatile makes the callback thread's writes visible to the
   * thread that is polling.
   */
  protected volatile NearbyAdapter adapter = null;
  volatile boolean adapterReady = false;

  /**
   * getAdapter
   *
   * @return NearbyAdapter
   */
  public final NearbyAdapter getAdapter() {
    if (adapter != null) {
      return adapter;
    }
    // The adapter arrives asynchronously through the callback, so the caller blocks below until
    // adapterReady is set.
    NearbyAdapter.createInstance(CommonUtil.getContext(), new NearbyAdapterCallback() {
      @Override
      public void onAdapterGet(NearbyAdapter adapter) {
        DmsdpLog.logDebug("NearbyUtil", "get nearby adapter successfully");
        NearbyAdapterProvider.this.adapter = adapter;
        adapterReady = true;
      }

      @Override
      public void onBinderDied() {
        DmsdpLog.logDebug("NearbyUtil", "nearby adapter binder died");
        NearbyAdapterProvider.this.adapter = null;
        adapterReady = false;
        // Clears the cache before notifying the subclass, so a getAdapter call from
        // onAdapterReleased starts a new request.
        onAdapterReleased();
      }
    });
    int timeout = 0;
    while (!adapterReady) {
      // Allows 200 sleeps of 100 ms, about 20 seconds. After a timeout or an interrupt the method
      // returns adapter, which may still be null.
      if (timeout++ >= 200) {
        DmsdpLog.logError("NearbyUtil", "waitingForGetNearbyAdapter timeout!!");
        break;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        DmsdpLog.logErrorWithException("NearbyUtil", "waitingForGetNearbyAdapter error", e);
        break;
      }
    }
    return adapter;
  }

  /**
   * onAdapterReleased
   */
  public abstract void onAdapterReleased();
}
