/*
 * Builds list rows that show each StatementItem's title and subtitle in the two text views of the
 * dmsdp_permission_statements_item layout.
 */
package com.huawei.dmsdp.util.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.huawei.dmsdp.R;

import java.util.List;

public final class PermissionStatementsAdapter extends ArrayAdapter<StatementItem> {

    /**
     * Holds the views of the most recently built row only; each getView call overwrites this field
     * and subView.
     */
    private TextView headView;

    private TextView subView;

    public PermissionStatementsAdapter(Context context, List<StatementItem> items) {

        super(context, R.layout.dmsdp_permission_statements_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StatementItem item = getItem(position);

        // A new row is inflated on every call because convertView is not reused, and the view is
        // not attached to parent here.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dmsdp_permission_statements_item
                , parent
                , false);
        if (view != null) {
            headView = (TextView) view.findViewById(R.id.statements_head);
            subView = (TextView) view.findViewById(R.id.statements_sub);
        }

        if (item != null) {
            headView.setText(item.title);
            subView.setText(item.subtitle);
        }
        return view;
    }
}
