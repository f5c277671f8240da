package com.huawei.hilink.framework.kit.entity.rule;

import com.a.a.a.b;

import java.io.Serializable;

public final class ParamJsonObject implements Serializable {
    /**
     * intent
     */
    @b(b = "intent")
    public String intent;

    /**
     * url
     */
    @b(b = "url")
    public String url;
    /**
     * 应用的包名
     */
    @b(b = "appPkgName")
    public String appPkgName;

    @Override
    public final String toString() {
        // intent, url and appPkgName print as they are, each in single quotes with m-prefixed
        // labels. A null field prints as null.
        final StringBuilder sb = new StringBuilder("ParamJsonObject{");
        sb.append("mIntent='").append(intent).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append(", mAppPackageName='").append(appPkgName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
