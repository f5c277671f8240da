// Stand-in for the soft bus SDK's com.huawei.hwddmp.discover.SubscribeInfo (what a discovery
// subscribes to, built through its Builder).
package com.huawei.hwddmp.discover;

public class SubscribeInfo {
    private int subscribeId;
    private DiscoverMode discoverMode;
    private boolean sameAccount;
    private boolean wakeRemote;
    private ExchangeMedium exchangeMedium;
    private ExchangeFreq exchangeFreq;
    private Capability capability;

    public int getSubscribeId() {
        return subscribeId;
    }

    public ExchangeMedium getExchangeMedium() {
        return exchangeMedium;
    }

    public static class Builder {
        private final SubscribeInfo info = new SubscribeInfo();

        public Builder setSubscribeId(int subscribeId) {
            info.subscribeId = subscribeId;
            return this;
        }

        public Builder setDiscoverMode(DiscoverMode discoverMode) {
            info.discoverMode = discoverMode;
            return this;
        }

        public Builder isSameAccount(boolean sameAccount) {
            info.sameAccount = sameAccount;
            return this;
        }

        public Builder isWakeRemote(boolean wakeRemote) {
            info.wakeRemote = wakeRemote;
            return this;
        }

        public Builder setExchangeMedium(ExchangeMedium exchangeMedium) {
            info.exchangeMedium = exchangeMedium;
            return this;
        }

        public Builder setExchangeFreq(ExchangeFreq exchangeFreq) {
            info.exchangeFreq = exchangeFreq;
            return this;
        }

        public Builder setCapability(Capability capability) {
            info.capability = capability;
            return this;
        }

        public SubscribeInfo build() {
            return info;
        }
    }
}
