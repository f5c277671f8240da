/*
 * Parameters for a notification click action, held in ClickAction.param: an intent string, a url
 * and an application package name. toString prints all three quoted and unmasked under m-prefixed
 * labels, such as mAppPackageName for appPkgName.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public final class ParamJsonObject implements Serializable {
    /**
     * intent
     */
    @JSONField(name = "intent")
    public String intent;

    /**
     * url
     */
    @JSONField(name = "url")
    public String url;
    /**
     * 应用的包名
     */
    @JSONField(name = "appPkgName")
    public String appPkgName;

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("ParamJsonObject{");
        sb.append("mIntent='").append(intent).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append(", mAppPackageName='").append(appPkgName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
