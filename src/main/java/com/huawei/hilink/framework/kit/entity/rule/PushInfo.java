/*
 * Groups the parts of a push notification: message text, click behaviour and delivery limits. Each
 * is a nested object mapped from its own JSON key.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public final class PushInfo implements Serializable {
    /**
     * 通知栏消息文案
     */
    @JSONField(name = "contentTemplate")
    public ContentTemplate contentTemplate;

    /**
     * 通知栏点击逻辑
     */
    @JSONField(name = "clickAction")
    public ClickAction clickAction;

    /**
     * 推送限制信息
     */
    @JSONField(name = "limitInfo")
    public LimitInfo limitInfo;

    @Override
    public final String toString() {
        // Appends the three nested toString results with no separators, so all-null parts give
        // "PushInfo{mContentTemplate=nullmClickAction=nullmLimitInfo=null}".
        final StringBuilder sb = new StringBuilder("PushInfo{");
        sb.append("mContentTemplate=").append(contentTemplate);
        sb.append("mClickAction=").append(clickAction);
        sb.append("mLimitInfo=").append(limitInfo);
        sb.append('}');
        return sb.toString();
    }
}
