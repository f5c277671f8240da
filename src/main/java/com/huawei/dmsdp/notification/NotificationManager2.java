/*
 * Checks a notification request and, if it passes, queues it for sending on a worker.
 * sendNotification runs under one lock. It maps the caller's id to an inner device through
 * DeviceIdConverter and requires an enabled ProfileManager service of that device. It then copies
 * the NotificationData into a Notification, checks parameters and encoded field lengths, and hands
 * a PhdKit$8 task to phdKit.executor. It returns -2 for a bad parameter, unknown device or failed
 * check, -10 when no service matches, and 0 once the task is queued.
 */
package com.huawei.dmsdp.notification;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.DeviceIdConverter;
import com.huawei.common.util.DmsdpLog;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.notification.NotificationData;
import com.huawei.phdkit.Notification;
import com.huawei.phdkit.PhdKit;
import com.huawei.phdkit.PhdKit$8;

import java.util.Objects;

/**
 * 消息通知
 */
public final class NotificationManager2 {
    /**
     * The static lock serialises every sendNotification call across threads.
     */
    private static final Object lock = new Object();

    private PhdKit phdKit;

    private NotificationManager2() {
        // Built once from the app context, through the holder class below.
        phdKit = PhdKit.getInstance(DmsdpUtils.getContext());
    }

    /**
     * NotificationManager实例
     *
     * @return NotificationManager实例
     */
    public static NotificationManager2 getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 校验参数后通过PhdKit发送notification
     *
     * @param deviceId     设备id
     * @param templateId   模板id
     * @param data         要发送的数据
     * @param eventAction  操作类型
     * @return 返回码 0-成功 -2-参数或设备错误 -10-服务不存在
     */
    public int sendNotification(String deviceId, int templateId, NotificationData data, int eventAction) {
        synchronized (lock) {
            DmsdpLog.logDebug("NotificationManager", "sendNotification");
            if (data == null || deviceId == null) {
                DmsdpLog.logError("NotificationManager", "Param invalid");
                return -2;
            }

            // The caller's id is converted to the inner device, whose id is used both for the
            // service match and for sending.
            DMSDPDevice device = DeviceIdConverter.InstanceHolder.getInstance()
                .getInnerDevice(new DMSDPDevice(deviceId, 0));
            if (device == null) {
                DmsdpLog.logError("NotificationManager", "sendNotification: no such device");
                return -2;
            }

            boolean hasService = false;
            // The search stops at the first service whose property 1002 is the Integer 2, whose
            // deviceId matches the inner device and whose serviceType is 8192. A service without
            // an Integer property 1002 is skipped without logging.
            for (ServiceInfo service : ProfileManager.getInstance().getServiceList()) {
                Object object = service.getProperty(1002);
                if (!(object instanceof Integer)) {
                    continue;
                }
                if (((Integer) object).intValue() != 2) {
                    DmsdpLog.logInfo("NotificationManager", "sendNotification: service not enable");
                    continue;
                }
                if (Objects.equals(service.deviceId, device.getDeviceId())
                    && service.serviceType == 8192) {
                    hasService = true;
                    break;
                }
            }
            if (!hasService) {
                DmsdpLog.logError("NotificationManager", "sendNotification: no such service");
                return -10;
            }

            // Every data field is copied first, so the checks below run on the Notification rather
            // than on the data.
            Notification notification = new Notification();
            notification.a(data.getPackageName());
            notification.a(data.getTemplate());
            notification.b(data.getIconId());
            notification.b(data.getTitle());
            notification.c(data.getSubtitle());
            notification.d(data.getContent());
            notification.a(data.getDate());
            notification.c(data.getGuideDistance());
            notification.e(data.getGuideDistanceUnit());
            notification.d(data.getGuideDirectionId());
            notification.f(data.getGuideText());
            notification.e(data.getVibrate());

            // Stays -2 unless every check passes, so a rejected field returns the same code as a
            // bad parameter.
            int ret = -2;
            String innerDeviceId = device.getDeviceId();

            // 校验参数及各字段编码后的长度
            boolean isValid = false;
            byte[] bytes;
            // Checks run in order, and the first failing branch only logs and skips the rest.
            // templateId must be positive, and eventAction must be from 0 to 255.
            if (TextUtils.isEmpty(innerDeviceId) || templateId <= 0 || eventAction < 0) {
                Log.w("PhdKit", "DvNotify Invalid parameter.");
            } else if (TextUtils.isEmpty(notification.a)) {
                Log.w("PhdKit", "notification or getPackageName is null");
            } else if (notification.a() > 255 || notification.f() > 255 || eventAction > 255) {
                Log.w("PhdKit", "templateId or operation is invalid.");
            } else if (notification.a() < 0 || notification.f() < 0) {
                Log.w("PhdKit", "templateId or vibrate is Invalid.");
            } else if (notification.a != null
                && (bytes = com.huawei.phdkit.a_2.a(com.huawei.phdkit.a_2.b(notification.a))) != null
                && bytes.length > 64) {
                // Reached when that field, passed through a_2.b and then a_2.a, is over 64 bytes.
                // The next three branches set limits of 128, 64 and 512 bytes, each applied only
                // to a non-empty field.
                Log.w("PhdKit", "data length is too long.");
            } else if (!TextUtils.isEmpty(notification.c)
                && (bytes = com.huawei.phdkit.a_2.a(com.huawei.phdkit.a_2.b(notification.c))) != null
                && bytes.length > 128) {
                Log.w("PhdKit", "subtitle length is too long.");
            } else if (!TextUtils.isEmpty(notification.b)
                && (bytes = com.huawei.phdkit.a_2.a(com.huawei.phdkit.a_2.b(notification.b))) != null
                && bytes.length > 64) {
                Log.w("PhdKit", "title length is too long.");
            } else if (!TextUtils.isEmpty(notification.d)
                && (bytes = com.huawei.phdkit.a_2.a(com.huawei.phdkit.a_2.b(notification.d))) != null
                && bytes.length > 512) {
                Log.w("PhdKit", "content length is too long.");
            } else {
                // Only after every check passes does PhdKit.a decide isValid.
                isValid = PhdKit.a(templateId, notification);
            }

            if (!isValid) {
                Log.w("PhdKit", "dvNotify parameter is invalid.return.");
            } else {
                // The send runs later on the executor, so the 0 returned here means the task was
                // queued, not delivered.
                phdKit.executor.execute(new PhdKit$8(phdKit, templateId, notification, eventAction, innerDeviceId));
                ret = 0;
            }
            return ret;
        }
    }

    /**
     * 单例初始化
     */
    static final class SingletonHolder {
        /**
         * The holder class is initialised on the first getInstance call, giving lazy creation with
         * no explicit locking.
         */
        private static final NotificationManager2 INSTANCE = new NotificationManager2();
    }
}
