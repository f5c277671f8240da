// Stand-in for the watch kit SDK's Notification: the fields of a notification template sent to a
// watch, under the SDK's own (short) member names.
package com.huawei.phdkit;

public class Notification {
    /** Package name, title, subtitle and content. */
    public String a;
    public String b;
    public String c;
    public String d;
    private int template;
    private int iconId;
    private long date;
    private int guideDistance;
    private String guideDistanceUnit;
    private int guideDirectionId;
    private String guideText;
    private int vibrate;

    /** Package name. */
    public void a(String packageName) {
        this.a = packageName;
    }

    /** Template id. */
    public void a(int template) {
        this.template = template;
    }

    public int a() {
        return template;
    }

    public void b(int iconId) {
        this.iconId = iconId;
    }

    /** Title. */
    public void b(String title) {
        this.b = title;
    }

    /** Subtitle. */
    public void c(String subtitle) {
        this.c = subtitle;
    }

    /** Content. */
    public void d(String content) {
        this.d = content;
    }

    public void a(long date) {
        this.date = date;
    }

    public void c(int guideDistance) {
        this.guideDistance = guideDistance;
    }

    public void e(String guideDistanceUnit) {
        this.guideDistanceUnit = guideDistanceUnit;
    }

    public void d(int guideDirectionId) {
        this.guideDirectionId = guideDirectionId;
    }

    public void f(String guideText) {
        this.guideText = guideText;
    }

    /** Vibrate mode. */
    public void e(int vibrate) {
        this.vibrate = vibrate;
    }

    public int f() {
        return vibrate;
    }
}
