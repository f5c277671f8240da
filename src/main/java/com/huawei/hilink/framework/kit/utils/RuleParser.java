/*
 * Builds a RuleEntity from a rule JSON string. Scalar fields are copied directly. Conditions and
 * actions are arrays whose elements are each parsed again as a JSON object and mapped by their
 * "type" to a concrete entity class. Unknown types and elements that cannot be parsed are dropped.
 * DEVICE_CMD actions for device type "06C" then have their target and message body rewritten from
 * a nested "rebase" object. transInfo becomes a ShortCutEntity, falling back to the
 * addShortCutToMyhome flag.
 */
package com.huawei.hilink.framework.kit.utils;

import android.text.TextUtils;

import com.huawei.hilink.framework.kit.entity.rule.ActionDelayEntity;
import com.huawei.hilink.framework.kit.entity.rule.ActionDeviceCmdEntity;
import com.huawei.hilink.framework.kit.entity.rule.ActionPushEntity;
import com.huawei.hilink.framework.kit.entity.rule.ActionRuleEntity;
import com.huawei.hilink.framework.kit.entity.rule.BaseActionEntity;
import com.huawei.hilink.framework.kit.entity.rule.BaseConditionEntity;
import com.huawei.hilink.framework.kit.entity.rule.CmdEntity;
import com.huawei.hilink.framework.kit.entity.rule.ConditionDailyTimerEntity;
import com.huawei.hilink.framework.kit.entity.rule.ConditionDeviceDataEntity;
import com.huawei.hilink.framework.kit.entity.rule.ConditionNoDetectedEntity;
import com.huawei.hilink.framework.kit.entity.rule.ConditionOnceTimerEntity;
import com.huawei.hilink.framework.kit.entity.rule.RuleEntity;
import com.huawei.hilink.framework.kit.entity.rule.ShortCutEntity;
import com.huawei.hilink.framework.kit.entity.rule.TimeRangeEntity;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景联动解析成实体对象
 */
public final class RuleParser {

    /**
     * 把规则对象解析成DO类对象
     *
     * @param rule 规则
     * @return RuleEntity
     */
    public static RuleEntity parseRule(String rule) {
        // Empty input yields null rather than a blank entity.
        if (TextUtils.isEmpty(rule)) {
            return null;
        }
        RuleEntity entity = new RuleEntity();
        JSONObject jsonObject = JsonUtils.parseObject(rule);
        // Malformed text gives an empty object from parseObject rather than null. Parsing then
        // continues, and every field comes out missing.
        if (jsonObject == null) {
            return entity;
        }
        entity.ruleId = jsonObject.getString("ruleId");
        entity.name = jsonObject.getString("name");
        entity.description = jsonObject.getString("description");
        // Conditions and actions are read as strings, so each nested array is handed on as JSON
        // text and parsed again by its helper.
        entity.conditions = parseTriggers(jsonObject.getString("conditions"));
        entity.logic = jsonObject.getString("logic");
        // A timeRange that is missing or does not decode leaves the field null.
        entity.timeRange = JsonUtils.fromJson(jsonObject.getString("timeRange"), TimeRangeEntity.class);
        entity.actions = parseActions(jsonObject.getString("actions"));
        entity.author = jsonObject.getString("author");
        entity.matchNow = jsonObject.getString("matchNow");
        entity.status = jsonObject.getString("status");
        entity.executor = jsonObject.getString("executor");
        // sceneId is Long.MIN_VALUE when it is absent or not a valid long.
        entity.sceneId = JsonUtils.getLongValue(jsonObject, "sceneId");
        // Defaults are Integer.MIN_VALUE for reserved1 and 1 for ruleType when the key is absent
        // or not an integer.
        entity.reserved1 = JsonUtils.getIntValue(jsonObject, "reserved1", Integer.MIN_VALUE);
        entity.ruleType = JsonUtils.getIntValue(jsonObject, "ruleType", 1);
        String transInfo = jsonObject.getString("transInfo");
        Boolean addShortCut = jsonObject.getBoolean("addShortCutToMyhome");
        boolean desireAddToShortCut = false;
        // The instanceof test also rules out null, so an absent flag leaves false.
        if (addShortCut instanceof Boolean) {
            desireAddToShortCut = addShortCut;
        }
        // A decoded transInfo takes precedence. The flag is used only when transInfo is absent or
        // does not decode and the flag key exists. With no transInfo and addShortCutToMyhome true,
        // the result is a ShortCutEntity with addShortCut true. With neither key present,
        // transInfo stays null.
        ShortCutEntity shortCutDO = transInfo != null ? JsonUtils.fromJson(transInfo, ShortCutEntity.class) : null;
        if (shortCutDO == null && addShortCut != null) {
            shortCutDO = new ShortCutEntity();
            shortCutDO.addShortCut = desireAddToShortCut;
        }
        entity.transInfo = shortCutDO;
        return entity;
    }

    /**
     * Receives the result of fromJson, which may be null. The instanceof test returns early for
     * null as well as for other action types.
     */
    private static void fixRebaseValue(BaseActionEntity action) {
        if (!(action instanceof ActionDeviceCmdEntity)) {
            return;
        }
        final String newDeviceType = "06C";
        ActionDeviceCmdEntity deviceAction = (ActionDeviceCmdEntity) action;
        // Only device type "06C" is rewritten, and for that type cmd must be non-null.
        if (TextUtils.equals(deviceAction.devType, newDeviceType)) {
            CmdEntity cmd = deviceAction.cmd;
            JSONObject messageBody = cmd.getMessageBody();
            String deviceId = null;
            String sid = null;
            String rebaseValue = null;
            String rebaseStr = "rebase";
            String value = "value";
            // Each rebase key is read only if it is present, so a missing key leaves its variable
            // null.
            if (messageBody != null && messageBody.containsKey(rebaseStr)) {
                JSONObject rebase = messageBody.getJSONObject(rebaseStr);
                //deviceId
                if (rebase != null && rebase.containsKey("deviceId")) {
                    deviceId = rebase.getString("deviceId");
                }
                //sid
                if (rebase != null && rebase.containsKey("sid")) {
                    sid = rebase.getString("sid");
                }
                //value
                if (rebase != null && rebase.containsKey(value)) {
                    rebaseValue = rebase.getString(value);
                }
            }
            // The rewrite happens only when rebase.value is non-empty. devId and sid are then
            // replaced even if their keys were missing, and messageBody becomes value parsed as
            // JSON. For example, rebase {"deviceId":"d1","sid":"s1","value":"{\"on\":1}"} sets
            // devId d1, sid s1 and messageBody {"on":1}.
            if (!TextUtils.isEmpty(rebaseValue)) {
                deviceAction.devId = deviceId;
                cmd.sid = sid;
                cmd.messageBody = JsonUtils.parseObject(rebaseValue);
            }
        }
    }

    private static void addTimerTrigger(String timerTrigger, ArrayList<BaseConditionEntity> triggers) {
        BaseConditionEntity entity = null;
        // The element is parsed once to read its type, then decoded again below into the matching
        // class.
        JSONObject trigger = JsonUtils.parseObject(timerTrigger);
        if (trigger == null) {
            return;
        }
        String triggerType = trigger.getString("type");
        if (TextUtils.isEmpty(triggerType)) {
            return;
        }
        // Four condition types are recognized. Any other type leaves entity null, and the element
        // is dropped.
        switch (triggerType) {
            case "ONCE_TIMER":
                entity = JsonUtils.fromJson(timerTrigger, ConditionOnceTimerEntity.class);
                break;
            case "DAILY_TIMER":
                entity = JsonUtils.fromJson(timerTrigger, ConditionDailyTimerEntity.class);
                break;
            case "DEVICE_DATA":
                entity = JsonUtils.fromJson(timerTrigger, ConditionDeviceDataEntity.class);
                break;
            case "NO_DETECTED":
                entity = JsonUtils.fromJson(timerTrigger, ConditionNoDetectedEntity.class);
                break;
            default:
        }
        if (entity != null) {
            triggers.add(entity);
        }
    }

    private static List<BaseConditionEntity> parseTriggers(String triggerString) {
        // Returns an empty list, never null, when there are no triggers.
        ArrayList<BaseConditionEntity> entities = new ArrayList<>(10);
        if (TextUtils.isEmpty(triggerString)) {
            return entities;
        }
        // Each array element is taken as a string holding one condition object. Blank elements are
        // skipped.
        List<String> triggers = JsonUtils.listFromJson(triggerString, String.class);
        if (triggers != null && !triggers.isEmpty()) {
            for (String s : triggers) {
                if (TextUtils.isEmpty(s)) {
                    continue;
                }
                addTimerTrigger(s, entities);
            }
        }
        return entities;
    }

    /**
     * Follows the same pattern as addTimerTrigger, but over action types.
     */
    private static void addAction(String action, ArrayList<BaseActionEntity> arr) {
        JSONObject actionObject = JsonUtils.parseObject(action);
        if (actionObject == null) {
            return;
        }
        BaseActionEntity entity = null;
        String type = actionObject.getString("type");
        if (TextUtils.isEmpty(type)) {
            return;
        }
        switch (type) {
            case "RULE":
                entity = JsonUtils.fromJson(action, ActionRuleEntity.class);
                break;
            case "DELAY":
                entity = JsonUtils.fromJson(action, ActionDelayEntity.class);
                break;
            case "DEVICE_CMD":
                entity = JsonUtils.fromJson(action, ActionDeviceCmdEntity.class);
                // The rebase rewrite runs right after decoding, so the stored entity already
                // carries the rewritten target and body.
                fixRebaseValue(entity);
                break;
            case "TERMINAL_PUSH":
                entity = JsonUtils.fromJson(action, ActionPushEntity.class);
                break;
            // Unrecognized action types are dropped.
            default:
        }
        if (entity != null) {
            arr.add(entity);
        }
    }

    private static List<BaseActionEntity> parseActions(String actions) {
        // Returns an empty list, never null, for empty input or an array that does not parse.
        ArrayList<BaseActionEntity> actionsArr = new ArrayList<>(10);
        if (TextUtils.isEmpty(actions)) {
            return actionsArr;
        }
        List<String> actionList = JsonUtils.listFromJson(actions, String.class);
        if (actionList == null || actionList.isEmpty()) {
            return actionsArr;
        }
        for (String action : actionList) {
            if (TextUtils.isEmpty(action)) {
                continue;
            }
            addAction(action, actionsArr);
        }
        return actionsArr;
    }
}
