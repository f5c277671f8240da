/*
 * Shows a settings screen with a status row and, when a system property bit allows it, a two-row
 * camera and microphone list. The status row reflects a secure setting and opens an external
 * discovery activity; each list row opens a permission dialog activity. onCreate builds the
 * toolbar, seeds the setting and fills the list, and onResume rereads the setting and the status
 * values from CameraPermissionDAO, then rebuilds the list. A group of window helpers places the
 * toolbar below the status bar and sets system bar flags and colors from fold display mode, device
 * type, orientation and night mode. Leaving through home or back is reported to ActionReporter,
 * and a static flag marks whether an instance lives between onCreate and onDestroy.
 */
package com.huawei.dmsdpdevice.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.provider.CameraPermissionDAO;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.HwLog;

import huawei.android.widget.ActionBarEx;
import huawei.android.widget.HwToolbar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DMSDPSensitiveResourceSwitch extends Activity {
    /**
     * Secure setting read on create and on every resume; -1 means it was never written, 1 shows
     * the nearby-device text and any other value shows the only-mine text.
     */
    private static final String DMSDP_DEVICE_MANAGER_SWTICH = "deviceManagerSwitch";
    private static final String HW_MC_DMSDP_STRING = "hw_mc.controlcenter.displaymode";
    private static final String TAG = "PHONE_DMSDPSensitiveResourceSwitch";

    private static final String HW_COMPONENT_NAME = "com.huawei.devicemanager";
    private static final String DM_DISCOVERY_ACTIVITY = "com.huawei.devicemanager.ui.DiscoveryActivity";

    private static final String DISPLAY_FOLDABLE_PROPERTY = "ro.build.characteristics";
    private static final String DISPLAY_FOLDABLE_TYPE = "tablet";

    /**
     * List positions of the two rows, which loadPermissionItems adds in this order; also the int
     * extra sent to the dialog activity.
     */
    private static final int PERMISSION_CAMERA = 0;
    private static final int PERMISSION_MIC = 1;

    private static final String DMSDP_MANAGER_PACKAGE = "com.huawei.dmsdp";
    private static final String DMSDP_CUSTOM_DIALOG = "com.huawei.dmsdpdevice.view.DMSDPDialogPermissionActivity";
    private static final String TOOL_BAR_NAME = "toolBarName";
    /**
     * Fallback status bar height in dp, used only when the platform dimension cannot be found.
     */
    private static final double NUMBER_048 = 48.0;

    private static final String CAMERA_PAKAGE_NAME = "android.permission-group.CAMERA";
    private static final String MIC_PAKAGE_NAME = "android.permission-group.MICROPHONE";

    private ListView listView;
    private DeviceListAdapter permissionAdapter;
    private ActionReporter actionReporter;
    /**
     * Static, so it is shared by every instance: set at the end of onCreate and cleared in
     * onDestroy.
     */
    private static boolean active = false;
    // define status text
    private int deviceManagerSwitch;
    private TextView statusView;
    /**
     * Values returned by CameraPermissionDAO, refreshed by queryPermissionStatus and copied into
     * each PermissionItem when the list is built.
     */
    private int cameraStatus;
    private int microphoneStatus;
    /**
     * Rebuilt on each resume; loadPermissionItems only appends, so callers clear it first.
     */
    private List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmsdp_sensitive_switch);
        View mainLayout = findViewById(R.id.main_layout);
        WindowFullScreenHelper.setFullScreen(this, mainLayout);
        setupImmersiveLayout(this, findViewById(R.id.hwtoolbar));
        HwToolbar toolbar = findViewById(R.id.hwtoolbar);
        toolbar.setTitle(getString(R.string.text_local));
        setActionBar(toolbar);
        ActionBar menu = getActionBar();
        menu.setDisplayHomeAsUpEnabled(true);
        menu.setDisplayShowHomeEnabled(true);
        ActionBarEx.setStartIcon(menu, toolbar, false,
                null, null);
        ActionBarEx.setEndIcon(menu, toolbar, false,
                null, null);

        // An unset setting is written as 0 once, so later reads and other readers of the setting
        // find a stored value.
        deviceManagerSwitch = Settings.Secure.getInt(getContentResolver(), DMSDP_DEVICE_MANAGER_SWTICH, -1);
        if (deviceManagerSwitch == -1) {
            Settings.Secure.putInt(getContentResolver(), DMSDP_DEVICE_MANAGER_SWTICH, 0);
            deviceManagerSwitch = 0;
        }
        LinearLayout entrance = (LinearLayout) findViewById(R.id.dm_discovery);
        statusView = (TextView) findViewById(R.id.status);
        updateStatusText();
        entrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_dm = new Intent();
                intent_dm.setComponent(new ComponentName(HW_COMPONENT_NAME, DM_DISCOVERY_ACTIVITY));
                try {
                    startActivity(intent_dm);
                } catch (ActivityNotFoundException e) {
                    HwLog.e(TAG, "startActivity ActivityNotFoundException");
                } catch (SecurityException e) {
                    HwLog.e(TAG, "startActivity SecurityException");
                }
            }
        });
        // When the display-mode bit rules the list out, permissionAdapter stays null, which
        // onResume uses to skip the list refresh.
        if (!isDisplayModeSupported()) {
            LinearLayout permissionsDescription = (LinearLayout) findViewById(R.id.layout_sensitive_permissions_description);
            permissionsDescription.setVisibility(View.GONE);
            LinearLayout permissionsList = (LinearLayout) findViewById(R.id.layout_sensitive_permission_list);
            permissionsList.setVisibility(View.GONE);
        } else {
            loadPermissionItems();
            permissionAdapter = new DeviceListAdapter((Activity) this, permissionItems);
            listView = (ListView) findViewById(R.id.list_view);
            listView.setAdapter(permissionAdapter);
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            listView.setClickable(true);
            listView.setOnItemClickListener((parent, view, position, id)
                -> openPermissionDialog(parent, view, position, id));
        }
        // Set only after the whole screen is built, so isActive stays false while onCreate is
        // still running.
        active = true;

        // Paired with setEnabled(false) in onDestroy.
        CommonUtil.setEnabled(true);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        WindowManagerEx.LayoutParamsEx lpex = new WindowManagerEx.LayoutParamsEx(lp);
        lpex.addPrivateFlags(524288);
    }

    @Override
    protected void onResume() {
        // Rereads the setting here because the discovery activity opened from the status row may
        // change it while this screen is paused.
        HwLog.e(TAG, "onResume");
        updateStatusText();
        HwLog.d(TAG, "updateListView");
        if (isDisplayModeSupported()) {
            if (permissionAdapter != null) {
                // Clearing before reloading avoids duplicate rows: without it, each resume would
                // append another camera and microphone pair.
                queryPermissionStatus();
                permissionItems.clear();
                loadPermissionItems();
                permissionAdapter.notifyDataSetChanged();
            }
        }
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Outside unfolded full mode, landscape on a phone hides the status bar and removes the
        // toolbar top margin. In full mode the immersive setup is applied again instead.
        if (!isFoldScreenFullMode()) {
            // Reads the orientation from the current resources rather than from newConfig, before
            // super is called.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && isPhone()) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                View hwToolBar = findViewById(R.id.hwtoolbar);
                ViewGroup.LayoutParams layoutParam = hwToolBar.getLayoutParams();
                if (layoutParam instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) layoutParam).topMargin = 0;
                }
                hwToolBar.setLayoutParams(layoutParam);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT
                    || orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                applyFullScreenLayout(this, findViewById(R.id.hwtoolbar));
            } else {
                // Any other orientation value changes nothing and is only logged.
                HwLog.e(TAG, " getResources().getConfiguration().orientation "
                        + getResources().getConfiguration().orientation);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setupImmersiveLayout(this, findViewById(R.id.hwtoolbar));
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Does nothing until statusView is bound in onCreate; an unset setting (-1) shows the same
     * text as 0.
     */
    private void updateStatusText() {
        if (statusView != null) {
            deviceManagerSwitch = Settings.Secure.getInt(getContentResolver(), DMSDP_DEVICE_MANAGER_SWTICH, -1);
            if (deviceManagerSwitch == 1) {
                statusView.setText(R.string.text_nearby_device);
            } else {
                statusView.setText(R.string.text_only_mine);
            }
        }
    }

    /**
     * Order matters: the last step clears FLAG_TRANSLUCENT_STATUS, which the two steps before it
     * add, and overwrites the day-mode status bar color. The result is a transparent status bar
     * painted by the window, with the toolbar pushed down by its top margin.
     */
    private void setupImmersiveLayout(Activity act, View toolbar) {
        applyFullScreenLayout(act, toolbar);
        addFullScreenFlags();
        setupSystemBars();
        setStatusBarTransparent();
    }

    private void setStatusBarTransparent() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * The top margin is the status bar height unless the device is a phone in landscape; full fold
     * mode in landscape still gets the margin. Example: a phone in portrait gets the margin; a
     * phone in landscape outside full mode keeps its margin unchanged; the same phone in landscape
     * in full mode gets the margin again.
     */
    private void applyFullScreenLayout(Activity act, View toolbar) {
        if (act == null || toolbar == null) {
            HwLog.e(TAG, "setFullScreen params is null");
            return;
        }
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            boolean mFlag = isPhone() && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            boolean mFullFlag = isFoldScreenFullMode() && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            if (!mFlag || mFullFlag) {
                ((LinearLayout.LayoutParams) layoutParams).topMargin = getStatusBarHeight(act);
                WindowManager.LayoutParams params = getWindow().getAttributes();
                // Clears only FLAG_FULLSCREEN and keeps every other window flag, so the status bar
                // stays visible above the margin.
                params.flags = (params.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(params);
            }
        }
        // Called even when the params are not LinearLayout params, in which case the toolbar keeps
        // its existing layout.
        toolbar.setLayoutParams(layoutParams);
    }

    /**
     * Translucent status is added only in full fold mode or on a phone that is not foldable; the
     * system-bar-background flag is added in every case.
     */
    private void addFullScreenFlags() {
        if (isFoldScreenFullMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (isPhone() && !HwFoldScreenManagerEx.isFoldable()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            HwLog.e(TAG, "setFullScreen is not isPhone and isFoldingScreenFull");
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    private void setupSystemBars() {
        // Night mode leaves out the light status and navigation bar flags, so the bar icons stay
        // light on dark backgrounds; day mode adds them for dark icons on the subbg color.
        if (isNightMode()) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            getWindow().setStatusBarColor(getResources().getColor(R.color.emui_color_subbg, null));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // Lets content extend into the display cutout area along with the layout-fullscreen flags
        // above.
        WindowManagerEx.LayoutParamsEx.setDisplayCutoutModeAlways(getWindow().getAttributes());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().getDecorView().setBackgroundResource(R.color.emui_color_subbg);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.emui_color_subbg));
    }

    // display modes 1 and 7 are the unfolded (full screen) modes
    private static boolean isFoldScreenFullMode() {
        return (HwFoldScreenManagerEx.getDisplayMode() == 1) ||
                (HwFoldScreenManagerEx.getDisplayMode() == 7);
    }

    private static boolean isPhone() {
        // Any property value other than the tablet one counts as a phone, so foldables report true
        // here as well.
        return !DISPLAY_FOLDABLE_TYPE.equals(SystemPropertiesEx.get(DISPLAY_FOLDABLE_PROPERTY));
    }

    private boolean isNightMode() {
        UiModeManager uiModeManager = getSystemService(UiModeManager.class);
        if (uiModeManager == null) {
            return false;
        }
        return uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES;
    }

    private static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        // getIdentifier returns 0 when the platform dimension is absent, which sends the call to
        // the 48 dp fallback.
        int statusBarHeightId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (statusBarHeightId > 0) {
            return context.getResources().getDimensionPixelSize(statusBarHeightId);
        } else {
            return getDefaultStatusBarHeight(context);
        }
    }

    /**
     * Rounds 48 dp to pixels by adding 0.5 and truncating. Example: density 0.85 gives 40.8 + 0.5
     * = 41.3, then 41 px; density 3.0 gives 144.5, then 144 px.
     */
    private static int getDefaultStatusBarHeight(Context context) {
        float densityRatio = context.getResources().getDisplayMetrics().density;
        BigDecimal bigDecimal48 = BigDecimal.valueOf(NUMBER_048);
        BigDecimal bigDecimalRatio = BigDecimal.valueOf(densityRatio);
        BigDecimal bigDecimalRadix = BigDecimal.valueOf(0.5);
        return bigDecimal48.multiply(bigDecimalRatio).add(bigDecimalRadix).intValue();
    }

    /**
     * Position 0 sends the camera value; every other position sends the microphone value, which
     * matches the two-row list. The start is guarded so a missing or forbidden dialog activity is
     * only logged.
     */
    private void openPermissionDialog(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(DMSDP_MANAGER_PACKAGE, DMSDP_CUSTOM_DIALOG));
        if (position == PERMISSION_CAMERA) {
            intent.putExtra(TOOL_BAR_NAME, PERMISSION_CAMERA);
        } else {
            intent.putExtra(TOOL_BAR_NAME, PERMISSION_MIC);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            HwLog.e(TAG, "start DMSDPDialogPermissionActivity ActivityNotFoundException");
        } catch (SecurityException e) {
            HwLog.e(TAG, "start DMSDPDialogPermissionActivity SecurityException");
        }
    }

    private static boolean isDisplayModeSupported() {
        int value = SystemPropertiesEx.getInt(HW_MC_DMSDP_STRING, 0);
        // The list is supported while bit 0x20 of the property is clear; an unset property reads
        // as 0, so it counts as supported.
        return ((value & 0x00000020) != 0x00000020);
    }

    /**
     * Icons come from the platform camera and microphone permission groups. A lookup failure
     * leaves that id at 0, its drawable becomes null and the method returns early. So rows are
     * added only when both icons resolve, which keeps camera at position 0 and microphone at
     * position 1.
     */
    private void loadPermissionItems() {
        int cameraIconId = 0;
        int micIconId = 0;
        Drawable cameraIcon = null;
        Drawable micIcon = null;
        PermissionItem cameraPermissionItem;
        PermissionItem micPermissionItem;

        PackageManager pm = getPackageManager();
        try {
            cameraIconId = pm.getPermissionGroupInfo(CAMERA_PAKAGE_NAME, 0).icon;
            micIconId = pm.getPermissionGroupInfo(MIC_PAKAGE_NAME, 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            HwLog.e(TAG, "packageName not found!");
        }

        // Refreshes the status values before the items copy them, so a fresh build never shows
        // stale state.
        queryPermissionStatus();
        cameraIcon = cameraIconId != 0 ? getDrawable(cameraIconId) : null;
        micIcon = micIconId != 0 ? getDrawable(micIconId) : null;

        if (cameraIcon == null) {
            HwLog.e(TAG, "cameraDrawable is null!");
            return;
        }

        if (micIcon == null) {
            HwLog.e(TAG, "microphoneDrawable is null!");
            return;
        }
        // Both icons are tinted with the same secondary color so the two rows look the same.
        cameraIcon.setTint(getColor(R.color.emui_color_secondary));
        micIcon.setTint(getColor(R.color.emui_color_secondary));
        cameraPermissionItem = new PermissionItem(getString(R.string.text_camera), cameraIcon, cameraStatus);
        permissionItems.add(cameraPermissionItem);
        micPermissionItem = new PermissionItem(getString(R.string.text_microphone), micIcon, microphoneStatus);
        permissionItems.add(micPermissionItem);
    }

    private void queryPermissionStatus() {
        cameraStatus = CameraPermissionDAO.getInstance(this).queryCamByStatusOpened();
        microphoneStatus = CameraPermissionDAO.getInstance(this).queryMicByStatusOpened();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_one_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Home finishes the screen and reports type 2, the same type as back.
                recordAction(2);
                break;
            case R.id.menuItem:
                Intent intentRecord = new Intent();
                intentRecord.setComponent(new ComponentName("com.huawei.systemmanager",
                        "com.huawei.securitycenter.permission.ui.activity.PermissionRecordActivity"));
                try {
                    startActivity(intentRecord);
                    // Type 1 is reported only when startActivity did not throw, so a failed launch
                    // records nothing.
                    recordAction(1);
                } catch (ActivityNotFoundException e) {
                    HwLog.e(TAG, "startActivity ActivityNotFoundException");
                } catch (SecurityException e) {
                    HwLog.e(TAG, "startActivity SecurityException");
                }
                break;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        recordAction(2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The process is killed only when CommonUtil reports no flag set.
        if (!CommonUtil.hasAnyFlag()) {
            Process.killProcess(Process.myPid());
        }
        active = false;
        CommonUtil.setEnabled(false);
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * The reporter is created on first use and reused for every later action of this instance.
     */
    private void recordAction(int type) {
        if (actionReporter == null) {
            actionReporter = new ActionReporter(this);
        }
        actionReporter.record(type);
    }
}
