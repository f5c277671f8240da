/*
 * Feeds raw reply strings straight into the kit's callbacks and parsers, with no service bound,
 * and checks the entities and results they produce. Rules, added devices, chunked large replies
 * and entity equality each get one test. The large-reply test moves the main looper's clock
 * forward to trigger the transfer timeout.
 */
package com.huawei.hilink.framework.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hilink.framework.kit.callback.LargeClientCallback;
import com.huawei.hilink.framework.kit.entity.MemberInfo;
import com.huawei.hilink.framework.kit.entity.device.AddDeviceInfo;
import com.huawei.hilink.framework.kit.entity.device.BleDeviceInfo;
import com.huawei.hilink.framework.kit.entity.device.ExtendedDevice;
import com.huawei.hilink.framework.kit.entity.rule.ActionDelayEntity;
import com.huawei.hilink.framework.kit.entity.rule.ActionDeviceCmdEntity;
import com.huawei.hilink.framework.kit.entity.rule.ConditionDeviceDataEntity;
import com.huawei.hilink.framework.kit.entity.rule.RuleEntity;
import com.huawei.hilink.framework.kit.inner.AiLifeProxyDeviceManager$10;
import com.huawei.hilink.framework.kit.inner.ResultParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReplyParsersTest {
    /**
     * Every callback made by large() appends here, so the indexes follow delivery order across
     * callbacks.
     */
    private final List<Object[]> results = new ArrayList<>();

    private LargeClientCallback large() {
        return new LargeClientCallback() {
            @Override
            public void onResult(int errCode, String errInfo, String data) {
                results.add(new Object[] {errCode, errInfo, data});
            }
        };
    }

    /**
     * Arguments alternate key and value, so their count must be even and every key a String, or
     * the index or the cast fails.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    @Test
    public void rulesKeepKnownConditionsAndActionsAndRebaseDeviceCommands() throws Exception {
        // The rebase block carries the replacement device id and sid, with its value as a JSON
        // string rather than an object.
        JSONObject rebase = json("deviceId", "new", "sid", "s1", "value", json("on", 1).toJSONString());
        JSONObject command = json("type", "DEVICE_CMD", "devId", "old", "devType", "06C",
            "cmd", json("sid", "s0", "messageBody", json("rebase", rebase)));
        // Conditions and actions are lists of JSON strings; the UNKNOWN condition is there to be
        // dropped and the DELAY action to be kept.
        JSONObject rule = json("ruleId", "r1",
            "conditions", Arrays.asList(json("type", "DEVICE_DATA", "operator", "eq").toJSONString(),
                json("type", "UNKNOWN").toJSONString()),
            "actions", Arrays.asList(command.toJSONString(), json("type", "DELAY").toJSONString()));
        List<Object> replies = new ArrayList<>();
        AiLifeProxyDeviceManager$10 callback = new AiLifeProxyDeviceManager$10();
        callback.callback = (code, msg, list) -> replies.add(list);
        // The reply is a JSON list of rule strings; the trailing empty string yields no rule, so
        // exactly one rule comes back.
        callback.onCommMessage("", 0, "", JSON.toJSONString(Arrays.asList(rule.toJSONString(), "")));

        List<RuleEntity> rules = (List<RuleEntity>) replies.get(0);
        assertEquals(1, rules.size());
        RuleEntity parsed = rules.get(0);
        assertEquals(1, parsed.conditions.size());
        assertTrue(parsed.conditions.get(0) instanceof ConditionDeviceDataEntity);
        assertTrue(parsed.actions.get(1) instanceof ActionDelayEntity);
        ActionDeviceCmdEntity deviceCommand = (ActionDeviceCmdEntity) parsed.actions.get(0);
        // The device command takes its devId, sid and message body from the rebase block: old
        // becomes new, s0 becomes s1, and the body parses from the value string to on = 1.
        assertEquals("new", deviceCommand.devId);
        assertEquals("s1", deviceCommand.cmd.sid);
        assertEquals(1, deviceCommand.cmd.getMessageBody().getIntValue("on"));
        // The parsed rule gets ruleType 1, although the input carries none.
        assertEquals(Integer.valueOf(1), parsed.ruleType);

        // With 5 in place of 0, the callback receives a null list even though the body is a valid
        // empty list.
        callback.onCommMessage("", 5, "", "[]");
        assertNull(replies.get(1));
    }

    @Test
    public void addedDevicesAreExtendedOrReparsedAsBle() {
        // Three devices differ only in deviceTypeId and factoryId: the first two come back as
        // ExtendedDevice and the third as the base AddDeviceInfo.
        List<AddDeviceInfo> devices = ResultParser.parseDevices(JSON.toJSONString(Arrays.asList(
            json("deviceTypeId", "001"), json("deviceTypeId", "002", "factoryId", "002"),
            json("deviceTypeId", "002", "factoryId", "003"))));
        assertEquals(Arrays.asList(ExtendedDevice.class, ExtendedDevice.class, AddDeviceInfo.class),
            Arrays.asList(devices.get(0).getClass(), devices.get(1).getClass(), devices.get(2).getClass()));

        // A sourceType of ble_device makes the entry a BleDeviceInfo that keeps fields such as
        // localName.
        List<AddDeviceInfo> ble = ResultParser.parseDevices(JSON.toJSONString(Arrays.asList(
            json("sourceType", "ble_device", "localName", "band"))));
        assertEquals("band", ((BleDeviceInfo) ble.get(0)).localName);
        // Text that is not JSON gives an empty list rather than an exception.
        assertTrue(ResultParser.parseDevices("not json").isEmpty());
    }

    @Test
    public void largeRepliesAreJoinedUnzippedOrTimedOut() throws Exception {
        LargeClientCallback joined = large();
        // continue: parts are held and joined in arrival order, and finish: appends the last part
        // and delivers the whole, abcdef.
        joined.onCommMessage("", 0, "continue:", "ab");
        joined.onCommMessage("", 0, "continue:", "cd");
        joined.onCommMessage("", 0, "finish:", "ef");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write("unzipped".getBytes(StandardCharsets.UTF_8));
        }
        // A gzip:finish: part is Base64 text, NO_WRAP so it has no line breaks, and it is decoded
        // and unzipped before delivery.
        large().onCommMessage("", 0, "gzip:finish:", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        assertEquals("abcdef", results.get(0)[2]);
        assertEquals("unzipped", results.get(1)[2]);

        // The rest of a transfer that timed out is dropped.
        LargeClientCallback late = large();
        late.onCommMessage("", 0, "continue:", "x");
        // Ten seconds on the main looper pass the transfer's timeout, which reports -2; the finish
        // sent afterwards adds no fourth result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        late.onCommMessage("", 0, "finish:", "y");
        assertEquals(-2, results.get(2)[0]);
        assertEquals(3, results.size());
    }

    @Test
    public void equalEntitiesHashAlikeAndNamedMembersSortFirst() {
        // Owner and member differ in role and in the key that holds the name, yet they are equal
        // and hash alike.
        MemberInfo owner = JSON.parseObject(JSON.toJSONString(json("name", "Ann", "userId", "u1", "role", "owner")), MemberInfo.class);
        MemberInfo member = JSON.parseObject(JSON.toJSONString(json("accountName", "Ann", "userId", "u1", "role", "member")), MemberInfo.class);
        MemberInfo unnamed = JSON.parseObject(JSON.toJSONString(json("userId", "u2")), MemberInfo.class);
        assertEquals(owner, member);
        assertEquals(owner.hashCode(), member.hashCode());
        // A member with a name sorts before one without, checked in both directions of comparison.
        assertTrue(owner.compareTo(unnamed) < 0);
        assertTrue(unnamed.compareTo(owner) > 0);
        assertNotEquals(owner, unnamed);

        BleDeviceInfo near = new BleDeviceInfo();
        near.deviceId = "d1";
        near.rssi = -40;
        BleDeviceInfo far = new BleDeviceInfo();
        far.deviceId = "d1";
        far.rssi = -90;
        // BLE devices with the same deviceId are equal whatever their rssi.
        assertEquals(near, far);
        assertEquals(near.hashCode(), far.hashCode());
    }
}
