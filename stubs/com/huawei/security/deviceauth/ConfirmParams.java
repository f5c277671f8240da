// Stand-in for the HiChain device-auth SDK (com.huawei.security.deviceauth), not available here.
package com.huawei.security.deviceauth;

public class ConfirmParams {
    private final int confirmation;
    private final String pinCode;
    private final int keyLength;

    public ConfirmParams(int confirmation, String pinCode, int keyLength) {
        this.confirmation = confirmation;
        this.pinCode = pinCode;
        this.keyLength = keyLength;
    }

    public int getConfirmation() {
        return confirmation;
    }

    public String getPinCode() {
        return pinCode;
    }

    public int getKeyLength() {
        return keyLength;
    }
}
