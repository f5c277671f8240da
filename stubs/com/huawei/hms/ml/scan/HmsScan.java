// Stand-in for the HMS Scan Kit (com.huawei.hms.ml.scan), not available here.
package com.huawei.hms.ml.scan;

public class HmsScan {
    public static final int QRCODE_SCAN_TYPE = 1;
}
