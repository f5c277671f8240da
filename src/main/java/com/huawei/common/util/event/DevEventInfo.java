package com.huawei.common.util.event;

/**
 * Device event sent to the other side as JSON: an event code (3 audio latency, 6 timestamp
 * sync ...) and its value as text.
 */
public class DevEventInfo {
    private int event;
    private String value;

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
