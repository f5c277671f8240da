/*
 * Holds a title and subtitle pair that PermissionStatementsAdapter shows as one row.
 */
package com.huawei.dmsdp.util.ui;

public final class StatementItem {

    public String title;

    public String subtitle;

    public StatementItem(String title, String subtitle) {

        this.title = title;
        this.subtitle = subtitle;
    }
}
