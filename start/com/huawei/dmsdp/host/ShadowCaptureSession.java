package com.huawei.dmsdp.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.Collection;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The device's camera sessions under the host (robolectric.properties): Robolectric's capture
 * session, whose repeating request the camera's sensor serves as a device's does, a frame to each
 * surface of the request at the request's frame rate (30 fps where it sets none) until the
 * request stops, another one replaces it or the session closes; and a single capture, an image on
 * each of its surfaces a frame later, a JPEG one at the request's quality (ShadowCameraImage).
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final ScheduledThreadPoolExecutor SENSOR = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "camera sensor");
        thread.setDaemon(true);
        return thread;
    });

    /** The sensor's frame rate where a request sets none. */
    private static final int DEFAULT_FPS = 30;

    private ScheduledFuture<?> repeating;

    @Implementation
    @Override
    protected synchronized int setRepeatingRequest(CaptureRequest request, CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        stopRepeating();
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        long period = 1000 / (fps == null || fps.getUpper() <= 0 ? DEFAULT_FPS : fps.getUpper());
        Collection<Surface> targets = request.getTargets();
        repeating = SENSOR.scheduleAtFixedRate(() -> targets.forEach(ShadowCaptureSession::frame),
            0, period, TimeUnit.MILLISECONDS);
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
        Collection<Surface> targets = request.getTargets();
        SENSOR.schedule(() -> targets.forEach(surface -> {
            ShadowCameraImage.quality(surface, quality);
            frame(surface);
        }), 1000 / DEFAULT_FPS, TimeUnit.MILLISECONDS);
        return super.capture(request, callback, handler);
    }

    @Implementation
    protected synchronized void stopRepeating() {
        if (repeating != null) {
            repeating.cancel(false);
            repeating = null;
        }
    }

    @Implementation
    protected void abortCaptures() {
        stopRepeating();
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }

    /** A frame drawn into the surface; a released one takes none. */
    private static void frame(Surface surface) {
        try {
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        } catch (IllegalStateException | IllegalArgumentException released) {
            // the app released the surface before the request stopped
        }
    }
}
