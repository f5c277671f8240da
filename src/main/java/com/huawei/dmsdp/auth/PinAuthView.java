/*
 * Declares the pairing-verification view contract and a factory that picks an implementation.
 * Takeover mode returns the shared TakeoverPinViewManager instance when
 * TakeoverPinViewManager.hasTakeoverEvent accepts the event, QR mode returns a new
 * QrcodeViewManager, and every other case returns a new PinViewManager.
 */
package com.huawei.dmsdp.auth;

import com.huawei.common.domain.InnerDMSDPDevice;

/**
 * 派对验证模块对外提供的能力
 */
public abstract class PinAuthView {
    /**
     * 派对码验证信息展示模式
     */
    public enum PinMode {
        PIN_NORMAL, PIN_QR, PIN_TAKEOVER;
    }

    /**
     * takeoverEvent is only read for PIN_TAKEOVER, and a takeover whose event is not accepted
     * falls through to the plain PIN view rather than the QR view.
     */
    public static PinAuthView create(PinMode mode, int takeoverEvent) {
        if (mode == PinMode.PIN_TAKEOVER && TakeoverPinViewManager.hasTakeoverEvent(takeoverEvent)) {
            return TakeoverPinViewManager.getInstance();
        } else if (mode == PinMode.PIN_QR) {
            return new QrcodeViewManager();
        } else {
            return new PinViewManager();
        }

    }

    /**
     * 初始化接口
     */
    public abstract void init();

    /**
     * 开启认证接口
     *
     * @param device 请求认证的设备信息
     * @param controller 请求认证控制器
     */
    public abstract void startAuth(InnerDMSDPDevice device, AuthController controller);

    /**
     * 认证出错接口
     */
    public abstract void onAuthError();

    /**
     * 销毁认证页面
     */
    public abstract void dismiss();

    /**
     * 认证失败接口
     */
    public abstract void onAuthFailed();
}
