/*
 * Shows a settings screen where the user grants or revokes camera or microphone access for remote
 * devices, with the integer extra "toolBarName" choosing the type (0 camera, any other value
 * microphone). onCreate styles the window, sets the title and reminder text from permissionType,
 * loads rows from CameraPermissionDAO into deviceItems, hands that list to a
 * DevicePermissionAdapter and wires the global switch. The global switch mirrors a Settings.Secure
 * integer: turning it on writes 1 and updates every stored device at once, while turning it off
 * waits for a confirmation dialog shown through the adapter. Back and up navigation both finish
 * the screen and record an action through ActionReporter.
 */
package com.huawei.dmsdpdevice.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.dmsdp.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDevice;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import huawei.android.widget.ActionBarEx;
import huawei.android.widget.HwTextView;
import huawei.android.widget.HwToolbar;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class DMSDPDialogPermissionActivity extends Activity {
    private static final String TAG = DMSDPDialogPermissionActivity.class.getSimpleName();

    /**
     * Selects the camera keys, strings and status fields when 0 and the microphone ones for any
     * other value; initDeviceList hides the device list only for exactly 1.
     */
    private int permissionType = 0;

    private Switch permissionSwitch;

    private ListView deviceListView;

    private DevicePermissionAdapter permissionAdapter;

    /**
     * Rows shown by the adapter; onResume and updatePermissionStatus clear and rebuild it, and as
     * a copy-on-write list its iterators see a snapshot taken when they were made.
     */
    private List<DeviceListViewItem> deviceItems = new CopyOnWriteArrayList<>();

    /**
     * Created lazily by reportAction on its first call and reused after that.
     */
    private ActionReporter functionPanel;

    @Override
    protected void onResume() {
        HwLog.i(TAG, "onResume");
        super.onResume();
        // Re-reads the secure setting on every resume so the switch shows any value written while
        // the screen was not in front.
        if (permissionType == 0) {
            initSwitch("device_camera_permission_add_switch", permissionSwitch);
        } else {
            initSwitch("device_mic_permission_add_switch", permissionSwitch);
        }
        // 每次进入重新刷新数据
        if (!isListEmpty(deviceItems)) {
            deviceItems.clear();
            initDeviceList();
            permissionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HwLog.e(TAG, " onCreate ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmsdp_dialog_permission);
        // 设置全面屏显示
        WindowFullScreenHelper.setFullScreen(this, findViewById(R.id.permission_main_layout));
        applyToolbarMargin();
        // 设置LayoutParamsEx.FLAG_TRANSLUCENT_STATUS的方式来让状态栏变成透明
        if (isFoldScreenFull()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (isPhone() && !HwFoldScreenManagerEx.isFoldable()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            HwLog.e(TAG, "setFullScreen is not isPhone and isFoldingScreenFull");
        }
        // 标记LayoutParamsEx.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        boolean isDarkNightMode = false;
        UiModeManager modeManager = getSystemService(UiModeManager.class);
        if (modeManager != null) {
            isDarkNightMode = modeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES;
        }
        // In dark mode the light status and navigation bar flags are left off, so the bar icons
        // stay light on the dark background.
        if (isDarkNightMode) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            // 修改背景色
            getWindow().setStatusBarColor(getResources().getColor(R.color.emui_color_subbg, null));
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // 设置刘海屏显示模式为ALWAYS
        WindowManagerEx.LayoutParamsEx.setDisplayCutoutModeAlways(getWindow().getAttributes());
        // By the end of this sequence FLAG_TRANSLUCENT_STATUS is cleared whatever the branches
        // above set, the status bar is transparent, and the decor and navigation bar use the
        // sub-background colour.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().getDecorView().setBackgroundResource(R.color.emui_color_subbg);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.emui_color_subbg));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        Intent intent = getIntent();
        String toolBarName;
        if (intent != null) {
            // The extra carries the permission type, not a title; a missing extra or a null intent
            // leaves the type at 0, the camera.
            permissionType = intent.getIntExtra("toolBarName", 0);
        }
        // 设置toolbar
        View hwToolbarView = findViewById(R.id.permission_hwtoolbar);
        // The cast is guarded, so if the view is not an HwToolbar no action bar is set and no
        // title is applied.
        if (hwToolbarView instanceof HwToolbar) {
            HwToolbar toolbar = (HwToolbar) hwToolbarView;
            if (permissionType == 0) {
                toolBarName = getString(R.string.text_camera);
            } else {
                toolBarName = getString(R.string.text_microphone);
            }
            toolbar.setTitle(toolBarName);
            setActionBar(toolbar);
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            ActionBarEx.setStartIcon(actionBar, toolbar, false, null, null);
            ActionBarEx.setEndIcon(actionBar, toolbar, false, null, null);
        }
        HwTextView hwTextView = findViewById(R.id.permission_textView);
        if (hwTextView == null) {
            HwLog.e(TAG, "initHwText hwTextView is null");
        } else {
            if (permissionType == 0) {
                hwTextView.setText(String.format(Locale.ENGLISH, getString(R.string.text_remind_camera)));
            } else {
                hwTextView.setText(String.format(Locale.ENGLISH, getString(R.string.text_remind_mic)));
            }
        }
        // The adapter is built only when the list view exists; without it permissionAdapter stays
        // null.
        deviceListView = findViewById(R.id.device_list_view);
        if (deviceListView == null) {
            HwLog.e(TAG, "initListView listView is null");
        } else {
            initDeviceList();
            permissionAdapter = new DevicePermissionAdapter(this, deviceItems, permissionType);
            deviceListView.setAdapter(permissionAdapter);
            // 不显示滚动边界效果
            deviceListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            deviceListView.setClickable(false);
        }
        permissionSwitch = findViewById(R.id.permission_all_view_switch);
        // initSwitch runs before the listener is attached, so setting the switch's initial state
        // here cannot reach onAllSwitchChanged.
        if (permissionType == 0) {
            initSwitch("device_camera_permission_add_switch", permissionSwitch);
        } else {
            initSwitch("device_mic_permission_add_switch", permissionSwitch);
        }
        // The lambda parameter shadows the field of the same name and is the switch that fired.
        permissionSwitch.setOnCheckedChangeListener((permissionSwitch, isSelected) -> {
            onAllSwitchChanged(permissionSwitch, isSelected);
        });
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        WindowManagerEx.LayoutParamsEx defaultDisplay = new WindowManagerEx.LayoutParamsEx(layoutParams);
        defaultDisplay.addPrivateFlags(0x00080000); // private flag
    }

    /**
     * Handles the global switch; the isPressed check drops changes made from code, such as
     * setChecked in initSwitch, so only a touch acts. Turning on applies at once, while turning
     * off puts the switch back on and leaves the change to a confirmation dialog, so cancelling
     * changes nothing.
     */
    private void onAllSwitchChanged(CompoundButton permissionSwitch, boolean isChecked) {
        if (!permissionSwitch.isPressed()) {
            return;
        }
        CameraPermissionDAO cameraPermissionDAO = CameraPermissionDAO.getInstance(this);
        // The devices are queried before the dialog opens, so the confirm handler updates the list
        // as it was when the switch was touched.
        List<CameraPermissionDevice> devicePermissionDevices = cameraPermissionDAO.queryAllDevicePermissionDevice();
        HwLog.i(TAG, "allSwitchChanged  isChecked = " + isChecked);
        if (isChecked) {
            setAllSwitchSetting(1);
            updatePermissionStatus(devicePermissionDevices, 1);
        } else {
            // The switch stays on until the user confirms; onAllDisableConfirmed turns it off only
            // for the positive button.
            permissionSwitch.setChecked(true);
            String title = getString(R.string.disable_access_all_device);
            String message;
            if (permissionType == 0) {
                message = getString(R.string.disable_access_cam_tips_all);
            } else {
                message = getString(R.string.disable_access_mic_tips_all);
            }
            permissionAdapter.showPermissionDialog(
                (dialog, id) -> onAllDisableConfirmed(devicePermissionDevices, permissionSwitch, dialog, id), title, message);
        }
    }

    /**
     * A missing key reads as -1 and is then stored as 0, so an unset setting shows off and is off
     * from then on. For example, unset gives a stored 0 and an unchecked switch, 1 gives checked,
     * and 2 gives unchecked, since any value but 1 means off.
     */
    private void initSwitch(String key, Switch permissionSwitch) {
        int defaultSwitch = Settings.Secure.getInt(getContentResolver(), key, -1);
        HwLog.i(TAG, "initSwitch  defaultSwitch = " + defaultSwitch + " key = " + key);
        boolean isChecked = false;
        if (defaultSwitch == -1) {
            Settings.Secure.putInt(getContentResolver(), key, 0);
        } else if (defaultSwitch == 1) {
            isChecked = true;
        } else {
            isChecked = false;
        }
        permissionSwitch.setChecked(isChecked);
    }

    /**
     * Writes the same key that initSwitch reads for the current type, the camera key for 0 and the
     * microphone key otherwise.
     */
    private void setAllSwitchSetting(int status) {
        if (permissionType == 0) {
            HwLog.i(TAG, "DEVICE_CAMERA_PERMISSION_ALL_SWITCH = " + status);
            Settings.Secure.putInt(getContentResolver(),
                "device_camera_permission_add_switch", status);
        } else {
            Settings.Secure.putInt(getContentResolver(),
                "device_mic_permission_add_switch", status);
        }
    }

    /**
     * Only the positive button applies the revoke: the database is updated first, then the switch
     * is turned off without a press so the listener ignores it, then the setting is stored; every
     * other button just closes the dialog.
     */
    private void onAllDisableConfirmed(List<CameraPermissionDevice> devicePermissionDevices,
                                       CompoundButton permissionSwitch, DialogInterface dialog, int id) {
        if (id == DialogInterface.BUTTON_POSITIVE) {
            updatePermissionStatus(devicePermissionDevices, 0);
            permissionSwitch.setChecked(false);
            setAllSwitchSetting(0);
        }
        dialog.dismiss();
    }

    /**
     * A null or empty list does nothing here, no database write and no refresh, while the callers
     * still write the global setting. For the camera each device gets the new status, and revoking
     * also disconnects it; for the microphone only the mic status changes and the shown rows stay
     * as they were.
     */
    private void updatePermissionStatus(List<CameraPermissionDevice> devicePermissionDevices, int status) {
        if (devicePermissionDevices != null && devicePermissionDevices.size() != 0) {
            // The camera type also replaces the shown rows; the microphone screen hides them.
            if (permissionType == 0) {
                deviceItems.clear();
            }
            for (int i = 0; i < devicePermissionDevices.size(); i++) {
                CameraPermissionDevice camera = devicePermissionDevices.get(i);
                if (permissionType == 0) {
                    camera.setCameraStatus(status);
                    // Rows are rebuilt from the fresh query, one row per queried device, in query
                    // order, as addDeviceItem builds it for the camera type.
                    deviceItems.add(toDeviceListViewItem(camera));
                    // A revoke also disconnects the device by its id right after its status is set
                    // to 0.
                    if (status == 0) {
                        DevicePermissionAdapter.disconnectDevice(camera.getDeviceId());
                    }
                } else {
                    camera.setMicStatus(status);
                }
            }
            HwLog.e(TAG, "updateDataBase  devicePermissionDevices " + devicePermissionDevices);
            // All devices are written back in one call, with the type telling the DAO which status
            // column applies.
            CameraPermissionDAO.getInstance(this)
                .updatePermissionDevices(devicePermissionDevices, permissionType);
            permissionAdapter.setNotifyOnChange(true);
            permissionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Treats null and an empty list the same, so callers need no separate null check.
     */
    private static boolean isListEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    /**
     * The row keeps the whole device object next to its name and the status that matches the
     * current type.
     */
    private DeviceListViewItem toDeviceListViewItem(CameraPermissionDevice cameraPermissionDevice) {
        DeviceListViewItem deviceListViewItem = new DeviceListViewItem();
        deviceListViewItem.name = cameraPermissionDevice.getDeviceName();
        deviceListViewItem.cameraPermissionDevice = cameraPermissionDevice;
        if (permissionType == 0) {
            deviceListViewItem.status = cameraPermissionDevice.getCameraStatus();
        } else {
            deviceListViewItem.status = cameraPermissionDevice.getMicStatus();
        }
        return deviceListViewItem;
    }

    /**
     * Appends to deviceItems without clearing, so callers that refill must clear first. If the
     * container view is missing it returns before querying, and an empty query hides the
     * container.
     */
    private void initDeviceList() {
        View linearLayout = findViewById(R.id.layout_permission_device_list);
        if (linearLayout == null) {
            HwLog.e(TAG, "initListViewData listView is null");
            return;
        }
        CameraPermissionDAO cameraPermissionDAO = CameraPermissionDAO.getInstance(this);
        List<CameraPermissionDevice> devicePermissionDevices = cameraPermissionDAO.queryAllDevicePermissionDevice();
        HwLog.e(TAG, "initListViewData devicePermissionDevices = " + devicePermissionDevices);
        if (!isListEmpty(devicePermissionDevices)) {
            devicePermissionDevices.forEach(devicePermissionDevice -> addDeviceItem(devicePermissionDevice));
        } else {
            linearLayout.setVisibility(View.GONE);
            HwLog.e(TAG, "queryAllDevicePermissionDevice data null!");
        }
        // Rows are still added for type 1, but their container is always hidden on the microphone
        // screen.
        if (permissionType == 1) {
            linearLayout.setVisibility(View.GONE);
            HwLog.e(TAG, "mic data null!");
        }
    }

    /**
     * Every device becomes a row for the camera, while for the microphone a device whose mic
     * status is -1 gets no row.
     */
    private void addDeviceItem(CameraPermissionDevice devicePermissionDevice) {
        if (permissionType == 0) {
            deviceItems.add(toDeviceListViewItem(devicePermissionDevice));
        } else {
            Integer deviceMicStatus = devicePermissionDevice.getMicStatus();
            if (deviceMicStatus.intValue() != -1) {
                deviceItems.add(toDeviceListViewItem(devicePermissionDevice));
            }
        }
    }

    @Override
    public void onBackPressed() {
        HwLog.e(TAG, "onBackPressed");
        super.onBackPressed();
        finish();
        // The action is recorded after the screen has started to finish, with the same code the up
        // button uses.
        reportAction();
    }

    @Override
    protected void onDestroy() {
        HwLog.e(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home id is the up arrow enabled in onCreate; the event is still passed on to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
            reportAction();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Gives the toolbar its status-bar top margin, except for a phone in landscape.
     */
    private void applyToolbarMargin() {
        View hwToolbar = findViewById(R.id.permission_hwtoolbar);
        if (hwToolbar == null) {
            HwLog.e(TAG, "setFullScreen params is null");
        } else {
            ViewGroup.LayoutParams params = hwToolbar.getLayoutParams();
            // 有状态栏高度的时候重新设置toolbar的top位置
            if (params instanceof LinearLayout.LayoutParams) {
                // isMobilePhonePortrait holds when a phone is in landscape. The margin is set
                // unless that holds, or whenever a fold in full display is in landscape; for
                // example a tablet in portrait gets it and a phone in landscape does not.
                boolean isMobilePhonePortrait =
                    isPhone() && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                boolean isFoldScreenFullPortrait = isFoldScreenFull()
                    && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                if (!isMobilePhonePortrait || isFoldScreenFullPortrait) {
                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
                    // The platform status bar height is used when the resource exists; otherwise
                    // 48dp is converted and rounded, so a density of 3.0 gives 48 * 3.0 + 0.5 =
                    // 144.5, truncated to 144 px.
                    int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (id > 0) {
                        linearParams.topMargin = getResources().getDimensionPixelSize(id);
                    } else {
                        float dpi = getResources().getDisplayMetrics().density;
                        BigDecimal bigDecimalFrom = BigDecimal.valueOf(48.0);
                        BigDecimal bigDecimalTo = BigDecimal.valueOf(dpi);
                        BigDecimal bigDecimalCom = bigDecimalFrom.multiply(bigDecimalTo).add(BigDecimal.valueOf(0.5));
                        linearParams.topMargin = bigDecimalCom.intValue();
                    }
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // Fullscreen is cleared so the status bar shows above the margin just set.
                    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().setAttributes(attrs);
                }
            }
            // The params are set back even when unchanged, which also asks the toolbar for a new
            // layout.
            hwToolbar.setLayoutParams(params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only non-full displays switch fullscreen on rotation. A phone in landscape goes
        // fullscreen with no toolbar margin. Otherwise fullscreen is cleared and the toolbar gets
        // its status-bar margin back, as in onCreate.
        if (!isFoldScreenFull()) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && isPhone()) {
                // 不是折叠的大屏，设置全屏
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                View linearLayout = findViewById(R.id.permission_hwtoolbar);
                if (linearLayout == null) {
                    // The superclass call is still made before the early return, because Activity
                    // requires it from every onConfigurationChanged override.
                    super.onConfigurationChanged(newConfig);
                    return;
                }
                ViewGroup.LayoutParams relativeParams = linearLayout.getLayoutParams();
                // With the status bar hidden by fullscreen, the toolbar drops its status-bar
                // margin and sits at the top.
                if (relativeParams instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) relativeParams).topMargin = 0;
                }
                linearLayout.setLayoutParams(relativeParams);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT
                    || orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 竖屏时取消全屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                applyToolbarMargin();
            } else {
                HwLog.e(TAG, "phone getResources().getConfiguration().orientation " + getResources().getConfiguration().orientation);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    private static boolean isFoldScreenFull() {
        // Counts only display mode 1 as full; any other mode returns false.
        return HwFoldScreenManagerEx.getDisplayMode() == 1;
    }

    private static boolean isPhone() {
        // Any value of the characteristics property other than exactly "tablet" counts as a phone.
        return !"tablet".equals(SystemPropertiesEx.get("ro.build.characteristics"));
    }

    private void reportAction() {
        if(functionPanel == null) {
            functionPanel = new ActionReporter(this);
        }
        // Records action code 2 through the reporter shared by back and up navigation.
        functionPanel.record(2);
    }
}
