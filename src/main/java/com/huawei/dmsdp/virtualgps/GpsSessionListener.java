/*
 * Callback pair that reports whether a GPS data session succeeded or failed.
 */
package com.huawei.dmsdp.virtualgps;

public interface GpsSessionListener {
    // 成功会话回调接口
    void onSuccess();
    // 错误回调接口
    void onFailure();
}
