/*
 * Tests the screens that the camera library starts when camera 0 is opened for a remote device.
 * openPreview opens the camera, checks which screen was started, builds that screen from the
 * started intent, supplies its texture surface, and waits until the camera is OPENED. The
 * controller scene starts SinkCameraPreviewActivity: its close dialog either moves the preview
 * into FloatingPreviewService, whose window leads back to the screen, or stops sharing. The shared
 * scene starts CameraPreviewActivity, whose flash menu sets torch mode. setUp turns on distributed
 * camera support and camera caching. tearDown closes the camera and waits until it is free, so
 * each test opens an idle camera.
 */
package com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraTestSupport.await;
import static com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraTestSupport.param;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraHandler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.CameraTestSupport;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.R;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.AndroidCamera2Handler;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.FloatingPreviewService;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.androidcamera.view.sink.SinkCameraPreviewActivity;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkCameraState;
import com.huawei.dmsdpdevice.camera.libdmsdpcamera.util.enumeration.SinkUsingScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;


@RunWith(RobolectricTestRunner.class)
public class CameraPreviewScreensTest {
    private final CameraTestSupport.StatusRecorder status = new CameraTestSupport.StatusRecorder();

    /**
     * The singleton handler, shared by every test and by the code under test.
     */
    private final AndroidCamera2Handler handler = AndroidCamera2Handler.getInstance();

    @Before
    public void setUp() {
        CameraTestSupport.startBackCamera(status);
        // Distributed camera support and camera caching are on for each test; tearDown turns
        // support off again.
        CameraHandler.setSupportDistributeCamera(true);
        CameraHandler.setNeedCacheCamera(true);
    }

    @After
    public void tearDown() {
        CameraHandler.setSinkUsingScene(SinkUsingScene.OTHER_SCENE);
        handler.closeCamera("0");
        // The close completes asynchronously, so tearDown waits until the source no longer holds
        // the camera.
        await(() -> !handler.isCameraUsingBySource());
        CameraHandler.setSupportDistributeCamera(false);
    }

    /** Opens camera 0 for the remote device and starts the screen that the library launches. */
    private <T extends BaseCameraPreviewActivity> ActivityController<T> openPreview(Class<T> screen) {
        assertEquals(0, handler.openCamera(param("0")));
        // The library starts its screen through the app context, so the shadow application records
        // the intent.
        Intent started = shadowOf((Application) CameraTestSupport.context()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() moves the screen through create, start and resume with the intent the library
        // sent.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        TextureView preview = findTexture(controller.get());
        // The surface-ready callback is called by hand with a new SurfaceTexture sized 1080x1440;
        // the camera is only awaited after this.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        await(() -> handler.getCamera2Manager() != null
            && handler.getCamera2Manager().getCurrentState() == SinkCameraState.OPENED);
        return controller;
    }

    @Test
    public void theControlledPreviewGoesToAFloatingWindowThatLeadsBackToIt() {
        CameraHandler.setSinkUsingScene(SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER);
        ActivityController<SinkCameraPreviewActivity> controller = openPreview(SinkCameraPreviewActivity.class);
        Application app = (Application) CameraTestSupport.context();

        controller.get().findViewById(R.id.close_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button of the stop dialog keeps sharing and moves the preview into a
        // floating window.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent floating = shadowOf(app).getNextStartedService();
        assertEquals(FloatingPreviewService.class.getName(), floating.getComponent().getClassName());
        // The screen also sends the user to the home screen.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(app).getNextStartedActivity().getCategories().iterator().next());
        // Pauses and stops the screen, as leaving it for the home screen would.
        controller.pause().stop();

        // The overlay permission is granted before the service starts, so it can add its floating
        // window.
        ShadowSettings.setCanDrawOverlays(true);
        // Starts the service with the intent the screen sent, flags 0 and start id 1.
        Robolectric.buildService(FloatingPreviewService.class, floating).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View window = null;
        // Looks through the views added to the window manager for the one that holds the floating
        // texture.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (view.findViewById(R.id.sink_floating_texture) != null) {
                window = view;
            }
        }
        // A click on the floating window starts the preview screen again.
        window.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SinkCameraPreviewActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The two screens use different texture ids, texture or sink_texture; the first one found is
     * used.
     */
    private static TextureView findTexture(BaseCameraPreviewActivity activity) {
        View view = activity.findViewById(R.id.texture);
        return (TextureView) (view != null ? view : activity.findViewById(R.id.sink_texture));
    }

    @Test
    public void thePreviewOfASharedCameraTurnsTheFlashOnWhenAsked() {
        CameraHandler.setSinkUsingScene(SinkUsingScene.DISTRIBUTE_CAMERA);
        CameraPreviewActivity activity = openPreview(CameraPreviewActivity.class).get();

        View flashButton = activity.findViewById(R.id.flash_button);
        // In the shared scene the flash button is shown.
        assertEquals(View.VISIBLE, flashButton.getVisibility());
        flashButton.performClick();
        // The first click opens the flash choices, including always-on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flash_always_on).getVisibility());
        activity.findViewById(R.id.flash_always_on).performClick();

        // Choosing always-on switches the button's description to the torch mode text and hides
        // the choice again.
        assertEquals(activity.getString(R.string.accessibility_falsh_mode_torch), flashButton.getContentDescription());
        assertEquals(View.GONE, activity.findViewById(R.id.flash_always_on).getVisibility());
    }

    @Test
    public void theControlledPreviewStopsSharingFromItsStopDialog() {
        CameraHandler.setSinkUsingScene(SinkUsingScene.DISTRIBUTE_CAMERA_CONTROLLER);
        // The remote name "Phone" is used in the stop dialog's message.
        CameraHandler.setRemoteDeviceName("Phone");
        SinkCameraPreviewActivity activity = openPreview(SinkCameraPreviewActivity.class).get();

        activity.findViewById(R.id.close_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.sink_stop_sharing_or_not, "Phone"),
            shadowOf(dialog).getMessage().toString());
        // The positive button stops sharing: the screen finishes and the camera closes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // The manager may already be gone or only closed; either one counts as stopped.
        await(() -> handler.getCamera2Manager() == null || !handler.getCamera2Manager().isCameraOpened());
    }
}
