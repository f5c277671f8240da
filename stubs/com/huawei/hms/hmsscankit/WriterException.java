// Stand-in for the HMS Scan Kit (com.huawei.hms.hmsscankit), not available here.
package com.huawei.hms.hmsscankit;

public class WriterException extends Exception {
    public WriterException(String message) {
        super(message);
    }
}
