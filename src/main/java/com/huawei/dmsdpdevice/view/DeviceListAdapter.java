/*
 * Binds each PermissionItem to a list row that shows its icon, its name and a device count in
 * plural form. getView takes the holder from a recycled row's tag when there is one. Otherwise it
 * inflates the row layout, caches the three child views in a new holder and stores that holder as
 * the tag, so later binds skip the view lookups.
 */
package com.huawei.dmsdpdevice.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.dmsdp.R;

import java.util.List;

public final class DeviceListAdapter extends ArrayAdapter<PermissionItem> {
    private Context context;

    /**
     * Same layout resource as the one passed to the superclass constructor, so both refer to one
     * row layout.
     */
    private int layoutResId = R.layout.list_view_item;

    public DeviceListAdapter(Context context, List<PermissionItem> objects) {
        super(context, R.layout.list_view_item, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceListViewHolder holder = new DeviceListViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            holder.iconView = convertView.findViewById(R.id.list_view_icon);
            holder.nameText = convertView.findViewById(R.id.list_view_text);
            holder.countText = convertView.findViewById(R.id.access_devices_num);
            convertView.setTag(holder);
        } else {
            if (convertView.getTag() instanceof DeviceListViewHolder) {
                holder = (DeviceListViewHolder) convertView.getTag();
            }
        }
        PermissionItem permissionItem = getItem(position);
        holder.iconView.setImageDrawable(permissionItem.icon);
        holder.nameText.setText(permissionItem.name);
        int count = permissionItem.deviceCount;
        // count is used twice: it picks the plural form for the current locale and it fills the
        // number in that string.
        String numText = context.getResources().getQuantityString(R.plurals.access_device_num, count, count);
        holder.countText.setText(numText);
        return convertView;
    }

    static final class DeviceListViewHolder {
        ImageView iconView;
        TextView nameText;
        TextView countText;
    }
}
