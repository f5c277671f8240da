/*
 * Collects a server response that may arrive over several binder calls and hands one final result
 * to onResult. onCommMessage routes each call by errInfo: an empty value is passed straight
 * through, a "continue:" prefix buffers data in fragments, and any other value ends the transfer,
 * optionally gzip-decompressed, and reports "request success". The first fragment posts a timeout
 * message on the shared main-looper handler. MyHandler delivers it to handleTimeout, which marks
 * the instance so later calls are ignored. A finishing call cancels the pending message.
 */
package com.huawei.hilink.framework.kit.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.utils.CompressionUtils;

/**
 * 分片接收服务端响应数据的Callback，支持gzip压缩的数据
 */

public abstract class LargeClientCallback extends ICommCallback.Stub {
    public static final String TAG = LargeClientCallback.class.getSimpleName();

    /**
     * Milliseconds (10 000) counted from the first "continue:" fragment, not from when the request
     * was sent.
     */
    private static final int TIME_OUT = 10 * 1000;
    /**
     * Non-null only while a fragmented transfer is in progress; created by the first fragment and
     * cleared on finish or timeout.
     */
    public StringBuffer fragments = null;

    /**
     * Set once the timeout has been reported; the request is then answered, and whatever of its
     * transfer still arrives is dropped.
     */
    private volatile boolean isTimedOut = false;

    private static final int MESSAGE_TIMEOUT_REPORT = 10001;
    /**
     * Shared by every instance; each timeout message carries its instance as obj, so
     * removeMessages(what, this) cancels only that instance's timeout.
     */
    public static Handler handler = new MyHandler(Looper.getMainLooper());

    @Override
    public final void onCommMessage(String cmd, int errCode, String errInfo, String data) {
        if (isTimedOut) {
            return;
        }
        // An empty errInfo is a single-message reply, so errCode, errInfo and data reach onResult
        // unchanged.
        if (TextUtils.isEmpty(errInfo)) {
            onResult(errCode, errInfo, data);
        } else if (errInfo.startsWith("continue:")) {
            processFragmentation(errInfo, data);
        } else {
            // For example, fragments "ab" and "cd" followed by "finish:" with data "ef" deliver
            // "abcdef". errCode is kept, but errInfo is always replaced with "request success".
            String result = processFragmentation(errInfo, data);
            if (result != null) {
                data = result;
            }
            onResult(errCode, "request success", data);
        }
    }

    public static class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == msg) {
                return;
            }
            // Only timeout messages whose obj is a LargeClientCallback are acted on; anything else
            // is silently dropped.
            if (msg.what == MESSAGE_TIMEOUT_REPORT) {
                Object obj = msg.obj;
                if (obj instanceof LargeClientCallback) {
                    LargeClientCallback timeOut = (LargeClientCallback) obj;
                    handleTimeout(timeOut);
                }
            }
        }
    }

    /**
     * 请求超时时以空数据回调
     *
     * @param timeOut 超时的回调
     */
    public static void handleTimeout(LargeClientCallback timeOut) {
        // Reports code -2 with empty data; fragments buffered so far are dropped, not handed over.
        timeOut.isTimedOut = true;
        timeOut.fragments = null;
        timeOut.onResult(-2, "request timeout", "");
    }

    // 拼接分片数据并按需解压，返回null时沿用原数据
    private String processFragmentation(String prefix, String data) {
        String result = null;
        boolean isGzip = false;
        // A fragment only buffers its data and, the first time, starts the timeout; the
        // "continue:" it returns is discarded by onCommMessage.
        if (hasPrefix(prefix, "continue:")) {
            if (fragments == null) {
                fragments = new StringBuffer();
                handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TIMEOUT_REPORT, this), TIME_OUT);
            }
            fragments.append(data);
            result = "continue:";
            return result;
        }

        // The gzip marker is stripped first, so "gzip:finish:" is then recognised as a finish.
        if (hasPrefix(prefix, "gzip:")) {
            prefix = removePrefix(prefix, "gzip:");
            isGzip = true;
        }
        if (hasPrefix(prefix, "finish:")) {
            // A finish with nothing buffered leaves result null, so a single-message reply keeps
            // its own data.
            if (fragments != null) {
                fragments.append(data);
                result = fragments.toString();
                fragments = null;
                handler.removeMessages(MESSAGE_TIMEOUT_REPORT, this);
            }
        }
        if (isGzip) {
            // Decompresses the joined fragments, or the raw data if none were buffered. An empty
            // decompression result leaves result as it was.
            String tmp = CompressionUtils.decompress(result == null ? data : result);
            if (!TextUtils.isEmpty(tmp)) {
                result = tmp;
            }
        }

        return result;
    }


    private static boolean hasPrefix(String string, String prefix) {
        return string != null && string.startsWith(prefix);
    }

    /**
     * Cuts prefix.length() characters without checking the start of the string, so callers test
     * hasPrefix first.
     */
    private static String removePrefix(String string, String prefix) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        if (!TextUtils.isEmpty(prefix)) {
            return string.substring(prefix.length());
        }
        return string;
    }

    /**
     * Receives the server's errCode, or -2 with empty data after a timeout, at most once per
     * finished transfer.
     */
    public abstract void onResult(int errCode, String errInfo, String data);

    public static String getTag() {
        return TAG;
    }
}
