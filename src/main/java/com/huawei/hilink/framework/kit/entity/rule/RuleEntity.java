package com.huawei.hilink.framework.kit.entity.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

/**
 * 智能联动请求响应实体类
 *
 */
public class RuleEntity implements Serializable {
    /**
     * 规则名称
     */
    @JSONField(name = "name")
    public String name;
    /**
     * 管线数组
     */
    @JSONField(name = "conditions")
    public List<BaseConditionEntity> conditions;
    /**
     * 规则执行者
     */
    @JSONField(name = "executor")
    public String executor;
    /**
     * 透传信息
     */
    @JSONField(name = "transInfo")
    public ShortCutEntity transInfo;
    /**
     * 规则类型
     */
    @JSONField(name = "ruleType")
    public Integer ruleType;
    /**
     * 规则状态
     */
    @JSONField(name = "status")
    public String status;
    /**
     * 整体时间区间
     */
    @JSONField(name = "timeRange")
    public TimeRangeEntity timeRange;
    /**
     * 规则作者
     */
    @JSONField(name = "author")
    public String author;

    /**
     * 场景id
     */
    @JSONField(name = "sceneId")
    public Long sceneId;

    /**
     * 是否立即匹配
     */
    @JSONField(name = "matchNow")
    public String matchNow;

    /**
     * 规则Id
     */
    @JSONField(name = "ruleId")
    public String ruleId;

    /**
     * 规则触发逻辑
     */
    @JSONField(name = "logic")
    public String logic;

    /**
     * 规则描述
     */
    @JSONField(name = "description")
    public String description;

    /**
     * 规则执行的动作
     */
    @JSONField(name = "actions")
    public List<BaseActionEntity> actions;

    /**
     * 备用字段
     */
    @JSONField(name = "reserved1")
    public Integer reserved1;
}
