/*
 * Forwards device requests to the core service binder held by AiLifeProxyServiceManager: stopping
 * a LAN scan, fetching devices and homes, and sending a local command. Each method first checks
 * its callback and arguments, then reads the service reference once. It reports -1 if that
 * reference is null or if the remote call throws RemoteException. Results arrive later on an
 * ICommCallback stub, where JSON payloads are decoded with fastjson before the caller's callback
 * gets them. No call reaches the service until the manager has a connected coreService.
 */
package com.huawei.hilink.framework.kit.inner;

import android.os.RemoteException;

import com.huawei.hilink.framework.aidl.IAiLifeCoreService;
import com.huawei.hilink.framework.aidl.ICommCallback;
import com.huawei.hilink.framework.kit.constant.Sources;
import com.huawei.hilink.framework.kit.callback.ErrorCallback;
import com.huawei.hilink.framework.kit.callback.ResultCallback;
import com.huawei.hilink.framework.kit.entity.HiLinkDeviceEntity;
import com.huawei.hilink.framework.kit.entity.HomeInfoEntity;
import com.huawei.hilink.framework.kit.utils.TextValidator;
import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

public final class AiLifeDeviceProxy {
    /**
     * Created when the class loads. The field is public and not final, so assigning it changes
     * what getInstance returns.
     */
    public static AiLifeDeviceProxy sharedInstance = new AiLifeDeviceProxy();

    public int status = -1;

    /**
     * 获取设备管理实例
     *
     * @return AiLifeDeviceProxy
     */
    public static AiLifeDeviceProxy getInstance() {
        return sharedInstance;
    }

    /**
     * 结束局域网扫描
     *
     * @param uniqueId    订阅ID
     * @param errCallBack 错误回调
     */
    public final void stopLocalScan(String uniqueId, ErrorCallback errCallBack) {
        // With no callback there is nowhere to report anything, so the call is silently skipped.
        if (null == errCallBack) {
            return;
        }

        // The ID must be non-empty and at most 40 characters. Otherwise -4 is reported and the
        // service is never contacted.
        if (!TextValidator.isValidName(uniqueId)) {
            errCallBack.onError(-4, "params is invalid, pls check");
            return;
        }

        // Reading the field into a local once means the null check and the call below use the same
        // object, even if the manager's field changes in between.
        final IAiLifeCoreService coreService = AiLifeProxyServiceManager.getInstance().coreService;
        if (coreService == null) {
            errCallBack.onError(-1, "aiLifeService is null");
            return;
        }

        // 结束局域网扫描
        try {
            // Every reply from the service goes to onError with its own errCode and errMsg,
            // including a reply that means success. The action and data strings are dropped.
            coreService.unbind(uniqueId, new ICommCallback.Stub() {
                @Override
                public void onCommMessage(String action, int errCode, String errMsg, String data) {
                    errCallBack.onError(errCode, errMsg);
                }
            });
        } catch (RemoteException e) {
            // A failed binder transaction is reported as -1 with a method-specific message.
            errCallBack.onError(-1, "stopLocalScan exception");
        }
    }

    /**
     * 获取设备详情
     *
     * @param source     数据来源
     * @param id         用户ID
     * @param listener   通知
     */
    public final void getDevices(Sources.DataSource source, String id,
        ResultCallback<List<HiLinkDeviceEntity>> listener) {
        if (null == listener) {
            return;
        }

        // Only source is checked, because its code is what dispatch needs. The id is passed
        // through as given, so a null or empty id is left for the service to handle.
        if (null == source) {
            listener.onResult(-4, "params is invalid, pls check", null);
            return;
        }

        final IAiLifeCoreService coreService = AiLifeProxyServiceManager.getInstance().coreService;
        if (coreService == null) {
            listener.onResult(-1, "aiLifeService is null", null);
            return;
        }

        try {
            coreService.dispatch(source.code, id, new ICommCallback.Stub() {
                @Override
                public void onCommMessage(String action, int errCode, String errMsg, String data) {
                    // The payload is decoded as a JSON array of HiLinkDeviceEntity and delivered
                    // with the service's errCode and errMsg unchanged.
                    List<HiLinkDeviceEntity> resultEntity = JSON.parseArray(data, HiLinkDeviceEntity.class);
                    listener.onResult(errCode, errMsg, resultEntity);
                }
            });
        } catch (RemoteException e) {
            listener.onResult(-1, "getDevices exception", null);
        }
    }

    /**
     * 获取家庭
     *
     * @param listener   通知
     */
    public final void getHomes(ResultCallback<List<HomeInfoEntity>> listener) {
        // This uses the dispatch overload that takes only a callback, so no source or user ID is
        // sent.
        final IAiLifeCoreService coreService = AiLifeProxyServiceManager.getInstance().coreService;
        if (coreService == null) {
            listener.onResult(-1, "aiLifeService is null", null);
            return;
        }

        try {
            coreService.dispatch(new ICommCallback.Stub() {
                @Override
                public void onCommMessage(String action, int errCode, String errMsg, String homes) {
                    List<HomeInfoEntity> homeInfoList = JSON.parseArray(homes, HomeInfoEntity.class);
                    listener.onResult(errCode, errMsg, homeInfoList);
                }
            });
        } catch (RemoteException e) {
            listener.onResult(-1, "getHomes exception", null);
        }
    }

    
    /**
     * 发送局域网控制命令
     *
     * @param sendEntity    要发送的数据
     * @param callBack 结果回调
     */
    public final void sendLocalCommand(Map<String, Object> sendEntity,
                                 ResultCallback<String> callBack) {
        if (null == callBack) {
            return;
        }

        // A null or empty map is rejected with -4 before the service is looked up.
        if (null == sendEntity || sendEntity.isEmpty()) {
            callBack.onResult(-4, "params is invalid, pls check", null);
            return;
        }

        final IAiLifeCoreService coreService = AiLifeProxyServiceManager.getInstance().coreService;

        if (coreService == null) {
            callBack.onResult(-1, "aiLifeService is null", null);
            return;
        }

        // 发送局域网控制命令
        try {
            // The map is sent across the binder as one JSON string produced by fastjson.
            coreService.sendLocalCommand(JSON.toJSONString(sendEntity), new ICommCallback.Stub() {
                @Override
                public void onCommMessage(String s, int errCode, String errMessage, String result) {
                    // The result string is passed on only when errCode is 0. Any other code
                    // delivers null data, so callers never see a payload alongside an error.
                    if (errCode == 0) {
                        callBack.onResult(errCode, errMessage, result);
                    } else {
                        callBack.onResult(errCode, errMessage, null);
                    }
                }
            });
        } catch (RemoteException e) {
            callBack.onResult(-1, "sendLocalCommand exception", null);
        }
    }
}
