package com.huawei.dmsdpdevice.airsharing;

import com.huawei.common.util.NearbyAdapterProvider;

/**
 * No-op implementation of NearbyAdapterProvider
 */
public final class NoOpDisplayListener extends NearbyAdapterProvider {
    /**
     * Only the holder creates an instance.
     */
    private NoOpDisplayListener() {
    }

    /**
     * Does nothing when the adapter is released.
     */
    @Override
    public void onAdapterReleased() {
    }

    /**
     * Singleton holder
     */
    public static final class InstanceHolder {
        /**
         * Created once, when InstanceHolder is first loaded through getInstance.
         */
        private static final NoOpDisplayListener INSTANCE = new NoOpDisplayListener();

        /**
         * Retrieves the NoOpDisplayListener singleton.
         *
         * @return The singleton instance.
         */
        public static NoOpDisplayListener getInstance() {
            return INSTANCE;
        }
    }
}
