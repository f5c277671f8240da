/*
 * Notification text for a push action: a title, the content, an integer type and an extension
 * string.
 */
package com.huawei.hilink.framework.kit.entity.rule;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.hilink.framework.kit.utils.MaskUtils;

public final class ContentTemplate implements Serializable {
    /**
     * 标题
     */
    @JSONField(name = "title")
    public String title;

    /**
     * 内容
     */
    @JSONField(name = "content")
    public String content;

    /**
     * 类型
     */
    @JSONField(name = "type")
    public int type;

    /**
     * 扩展字段
     */
    @JSONField(name = "ext")
    public String ext;

    /**
     * Only ext goes through MaskUtils.maskSensitive; title and content are logged as stored, and
     * the int type is printed inside quotes. Entries are separated by commas with no space.
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("ContentTemplate{");
        sb.append("mTitle='").append(title).append('\'');
        sb.append(",mContent='").append(content).append('\'');
        sb.append(",mType='").append(type).append('\'');
        sb.append(",mExtend='").append(MaskUtils.maskSensitive(ext)).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
