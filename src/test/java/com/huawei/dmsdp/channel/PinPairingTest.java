/*
 * Plays a camera on the far end of real sockets to drive pairing as the P2P and nearby (type 4)
 * channels start it. Over P2P, a loopback socket pair is handed to the P2P channel's handler; over
 * nearby, a registered socket listener accepts the channel's connection. The camera fields hold
 * whichever link is open, and readFrame and send move framed payloads over it. The camera's side
 * of the bind is a device-auth session whose callbacks send its data back over the same link and
 * record its result and session key. Outcomes come from bus events, the shown dialog and the
 * profile store, and tearDown clears both cameras so later tests start empty.
 */
package com.huawei.dmsdp.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.huawei.common.channel.ChannelEvent;
import com.huawei.common.channel.ConnectionInfo2;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;
import com.huawei.dmsdp.R;
import com.huawei.dmsdp.events.ProfileManager;
import com.huawei.dmsdp.manage.DeviceManager;
import com.huawei.dmsdp.profile.ProfileOperator;
import com.huawei.dmsdp.util.DmsdpUtils;
import com.huawei.nearbysdk.ChannelCreateRequest;
import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyConfig;
import com.huawei.nearbysdk.NearbySocket;
import com.huawei.nearbysdk.SocketListener;
import com.huawei.profile.a.b.a_2;
import com.huawei.security.deviceauth.ConfirmParams;
import com.huawei.security.deviceauth.HwDevAuthCallback;
import com.huawei.security.deviceauth.HwDeviceAuthManager;
import com.huawei.security.deviceauth.OperationCode;
import com.huawei.security.deviceauth.OperationParameter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pairing with a camera as the channels start it: the test plays the camera on the other end of
 * the channel's socket and answers in the dialog the pairing shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPairingTest {
    /**
     * Gets every ChannelEvent posted on the shared bus while this instance is registered;
     * channelEvent keeps only those for device.
     */
    private final List<ChannelEvent> events = new CopyOnWriteArrayList<>();

    /**
     * The nanosecond suffix gives each test instance device ids that no earlier test stored.
     */
    private final InnerDMSDPDevice device = new InnerDMSDPDevice("camera-" + System.nanoTime(), 5);

    private final InnerDMSDPDevice other = new InnerDMSDPDevice("camera2-" + System.nanoTime(), 5);

    /**
     * The camera's end of the open link, set by connectOverP2p or useCamera; tearDown closes it,
     * so every test must open one.
     */
    private Closeable camera;

    private DataInputStream cameraIn;

    private OutputStream cameraOut;

    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        DmsdpUtils.setContext(RuntimeEnvironment.getApplication());
        DmsdpUtils.setHandler(new Handler(Looper.getMainLooper()));
        // no cast service here: the P2P channel's cast client gets no binding
        shadowOf(RuntimeEnvironment.getApplication())
            .declareActionUnbindable("com.huawei.android.airsharing.client.IAidlHwPlayerManager");
        CommonUtil.getSharedInstance().register(this);
        device.deviceName = "Camera";
    }

    @After
    public void tearDown() throws Exception {
        CommonUtil.getSharedInstance().unregister(this);
        camera.close();
        // the cameras leave the device lists and the profile store that other tests read
        for (InnerDMSDPDevice paired : new InnerDMSDPDevice[] {device, other}) {
            DeviceManager.getInstance().connectedDevices.remove(paired.deviceId);
            ChannelManagerProxy.getInstance().removeDevice(paired);
            ProfileManager.getInstance().devices.remove(paired.deviceId);
            // The key the pairing stores under 4, which the P2P test reads back.
            SessionKeyStore.getInstance().deleteSessionKey(paired.deviceId, 4);
            // Deleting from the profile takes effect later, so tearDown waits up to 3 s and fails
            // if the device is still listed.
            if (inProfile(paired)) {
                ProfileOperator.getInstance().deleteDevice(paired.deviceId, "dmsdp");
                assertTrue(await(() -> !inProfile(paired)));
            }
        }
    }

    /**
     * Queries with the camera's device type code and the dmsdp service, then matches each entry's
     * d() against the device id.
     */
    private static boolean inProfile(InnerDMSDPDevice camera) {
        return new a_2(RuntimeEnvironment.getApplication())
            .a(ProfileOperator.getDeviceTypeCode(camera), Collections.singletonList("dmsdp")).stream()
            .anyMatch(profile -> camera.deviceId.equals(profile.d()));
    }

    /** The P2P channel's socket to the camera is set up: the channel starts the PIN pairing. */
    private void connectOverP2p() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port, and the backlog of 1 fits the single connection. The try
        // closes only the listening socket; the connected pair stays open.
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            Socket local = new Socket(loopback, server.getLocalPort());
            Socket peer = server.accept();
            // A 5 s read timeout makes a frame the channel never sends fail readFrame instead of
            // blocking the test.
            peer.setSoTimeout(5000);
            camera = peer;
            cameraIn = new DataInputStream(peer.getInputStream());
            cameraOut = peer.getOutputStream();
            // The loopback address serves both as the device's localIp and as the socketMap key
            // for the channel's end.
            device.localIp = local.getInetAddress().getHostAddress();
            P2pChannel channel = P2pChannel.getInstance(ChannelManagerProxy.getInstance());
            channel.socketMap.put(device.localIp, local);
            ConnectionInfo2 info = new ConnectionInfo2(device, device.localIp, server.getLocalPort());
            info.socket = local;
            // Message 2 with the connection info hands the ready socket to the channel's handler,
            // which starts the PIN pairing.
            channel.handler.obtainMessage(2, info).sendToTarget();
        }
    }

    /**
     * A stream that throws, for example once closed, gives -1, so polling on available() > 0 keeps
     * waiting instead of failing.
     */
    private int available() {
        try {
            return cameraIn.available();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads a marker int that must be 2, then a big-endian int length and that many payload bytes;
     * a zero length gives an empty payload.
     */
    private byte[] readFrame() throws Exception {
        assertEquals(2, cameraIn.readInt());
        byte[] payload = new byte[cameraIn.readInt()];
        cameraIn.readFully(payload);
        return payload;
    }

    /**
     * Checked exceptions are wrapped in AssertionError, so the session callback can call send
     * without a throws clause.
     */
    private void send(byte[] payload) {
        try {
            cameraOut.write(PacketUtil.packData(2, payload));
            cameraOut.flush();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The camera's hichain: its session answers a bind with the PIN it knows. */
    private OperationParameter cameraSession(String cameraPin, int[] result, boolean extended) {
        // Passes a fresh key slot that the caller never reads.
        return cameraSession(cameraPin, result, extended, new byte[1][]);
    }

    /**
     * result and key are one-element arrays that the callbacks fill, so the caller reads them
     * after processReceivedData or bindPeer returns.
     */
    private OperationParameter cameraSession(String cameraPin, int[] result, boolean extended, byte[][] key) {
        OperationParameter params = new OperationParameter("camera-session");
        params.setCallbackHandler(new HwDevAuthCallback() {
            @Override
            public void onOperationFinished(String sessionId, OperationCode code, int res, byte[] data) {
                result[0] = res;
            }

            @Override
            public boolean onDataTransmit(String sessionId, byte[] data) {
                // In extended mode, the camera's data goes out as command 103 behind the 4-byte
                // header, the same form the channel's 103 frames have.
                send(extended ? frame(103, data) : data);
                return true;
            }

            @Override
            public void onSessionKeyReturned(String sessionId, byte[] sessionKey) {
                key[0] = sessionKey;
            }

            @Override
            public ConfirmParams onReceiveRequest(String sessionId, OperationCode code) {
                // The camera binds with the PIN it was given: a PIN other than the typed one makes
                // the camera's bind fail, as the wrong-PIN test checks.
                return new ConfirmParams(-2147483642, cameraPin, 16);
            }
        });
        return params;
    }

    /** An extended-mode message: command, version 1, two length bytes, data. */
    private static byte[] frame(int cmd, byte[] data) {
        // A 3-byte data array gives a 7-byte message: cmd and 1, two length bytes, then the data
        // from index 4. The length has to fit in a short.
        byte[] message = new byte[data.length + 4];
        message[0] = (byte) cmd;
        message[1] = 1;
        System.arraycopy(CommonUtil.shortToBytes(data.length), 0, message, 2, 2);
        System.arraycopy(data, 0, message, 4, data.length);
        return message;
    }

    /** Runs the main looper until the condition holds or 3 s have passed; answers the condition. */
    private static boolean await(BooleanSupplier condition) throws Exception {
        // 300 rounds of idling the main looper, which runs tasks posted by channel threads, plus a
        // 10 ms sleep make about 3 s. The last idle and check catch a condition met in the final
        // round.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private static Dialog shownDialog() throws Exception {
        // The dialog must both exist and be showing, since it may be created before it is shown.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private boolean channelEvent(int event) {
        // Compares devices by identity, so events for the second camera never match.
        return events.stream().anyMatch(e -> e.event == event && e.device == device);
    }

    /** P2P: the camera, not trusted, answers the pre-auth data; the PIN dialog shows. */
    private Dialog pinDialog() throws Exception {
        connectOverP2p();
        // the device-auth service may first report its connection on the main looper
        assertTrue(await(() -> available() > 0));
        // The first frame over P2P starts with 0: the pre-auth data that the camera must answer.
        assertEquals(0, readFrame()[0]);
        send(untrustedPreAuth());
        return shownDialog();
    }

    /** The camera's answer to the pre-auth data: not trusted, then its id. */
    private static byte[] untrustedPreAuth() {
        // Byte 0 stays 0 (not trusted), byte 1 is the id length, and the id follows. "camera"
        // gives {0, 6, 'c', 'a', 'm', 'e', 'r', 'a'}, 8 bytes. The id length has to fit in one
        // byte.
        byte[] peerId = "camera".getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[peerId.length + 2];
        reply[1] = (byte) peerId.length;
        System.arraycopy(peerId, 0, reply, 2, peerId.length);
        return reply;
    }

    @Test
    public void pinShownByTheCameraOpensTheP2pChannel() throws Exception {
        Dialog dialog = pinDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("123456");
        int[] cameraResult = {-1};
        byte[][] cameraKey = new byte[1][];
        // The frame read here is the bind data the channel sends once the PIN is typed. The
        // camera's session processes it and answers through send.
        HwDeviceAuthManager.getInstance(RuntimeEnvironment.getApplication(), null)
            .processReceivedData(cameraSession("123456", cameraResult, false, cameraKey), readFrame());
        // 0 means the camera's side finished the bind.
        assertEquals(0, cameraResult[0]);
        assertTrue(await(() -> channelEvent(ChannelEvent.CHANNEL_CONNECTED) && !dialog.isShowing()));
        // the paired camera is kept, with the session key both sides agreed on
        assertTrue(await(() -> inProfile(device)));
        // Both sides must have kept the same key: the one the camera's session returned and the
        // one stored for business 4.
        assertArrayEquals(cameraKey[0], SessionKeyStore.getInstance().getSessionKey(device.deviceId, 4));
    }

    @Test
    public void wrongPinAsksAgainAndCancelClosesTheChannel() throws Exception {
        Dialog dialog = pinDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("123456");
        int[] cameraResult = {-1};
        HwDeviceAuthManager.getInstance(RuntimeEnvironment.getApplication(), null)
            .processReceivedData(cameraSession("654321", cameraResult, false), readFrame());
        // A camera that knows a different PIN ends its bind with a nonzero code. The dialog stays
        // open and asks again instead of closing.
        assertEquals(251658257, cameraResult[0]);
        TextView tip = dialog.findViewById(R.id.text_tip);
        String again = RuntimeEnvironment.getApplication().getString(R.string.input_pin_again);
        assertTrue(await(() -> again.contentEquals(tip.getText())));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.cancelConnect).performClick();
        assertTrue(await(() -> !dialog.isShowing()));
        // the failed pairing tears the channel down: the camera's end of the socket is closed
        assertEquals(-1, cameraIn.read());
        assertFalse(channelEvent(ChannelEvent.CHANNEL_CONNECTED));
    }

    /** The secure channel opens a nearby socket to the BLE camera, whose pairing then starts. */
    private static NearbySocket connectOverNearby(InnerDMSDPDevice bleCamera) throws Exception {
        // The listener runs on another thread, so the accepted socket is handed over through a
        // one-slot queue.
        BlockingQueue<NearbySocket> accepted = new ArrayBlockingQueue<>(1);
        new NearbyAdapter().registerSocketListener(NearbyConfig.BusinessTypeEnum.Data, 20, new SocketListener() {
            @Override
            public void onStatusChange(int status) {
            }

            @Override
            public void onConnectRequest(ChannelCreateRequest request) {
                try {
                    accepted.add(request.accept());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        bleCamera.putProperty(1013, 1);
        // connectDevice must return 0 for the channel to go on and open a nearby socket to the
        // listener.
        assertEquals(0, ChannelManagerProxy.getInstance().connectDevice(4, bleCamera, null));
        // If no request arrives within 5 s, poll gives null and the next use of the socket fails.
        return accepted.poll(5, TimeUnit.SECONDS);
    }

    private void useCamera(NearbySocket socket) {
        // camera becomes a reference to the socket's close, so tearDown closes the nearby socket
        // as well.
        camera = socket::close;
        cameraIn = new DataInputStream(socket.getInputStream());
        cameraOut = socket.getOutputStream();
    }

    @Test
    public void qrCodeScannedByTheCameraOpensTheNearbyChannel() throws Exception {
        useCamera(connectOverNearby(device));
        // The & 0xFF reads the command byte as 0–255. The nearby channel opens with command 101,
        // the version exchange.
        assertEquals(101, readFrame()[0] & 0xFF);
        // version 1, pairing by QR code (mode 3)
        send(frame(101, new byte[] {3}));
        // After the version, the channel sends 102, the pre-auth data, which the camera answers
        // untrusted inside a 102 frame.
        assertEquals(102, readFrame()[0] & 0xFF);
        send(frame(102, untrustedPreAuth()));

        // the camera scans the shown code and binds with the PIN it carries
        Dialog dialog = shownDialog();
        ImageView code = dialog.findViewById(R.id.iv_qrcode);
        // The QR image may be set after the dialog shows, so the test waits until it is a bitmap.
        assertTrue(await(() -> code.getDrawable() instanceof BitmapDrawable));
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // ZXing decodes the shown code from its ARGB pixels; the text is JSON whose data field is
        // the PIN.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        String pin = new JSONObject(scanned).getString("data");
        int[] cameraResult = {-1};
        OperationParameter session = cameraSession(pin, cameraResult, true);
        // The camera starts the bind with the scanned PIN; its first message reaches the channel
        // as a 103 frame through onDataTransmit.
        HwDeviceAuthManager.getInstance(RuntimeEnvironment.getApplication(), null).bindPeer(session, pin, 16);
        byte[] answer = readFrame();
        assertEquals(103, answer[0] & 0xFF);
        HwDeviceAuthManager.getInstance(RuntimeEnvironment.getApplication(), null)
            .processReceivedData(session, Arrays.copyOfRange(answer, 4, answer.length));
        assertEquals(0, cameraResult[0]);
        assertTrue(await(() -> channelEvent(ChannelEvent.CHANNEL_CONNECTED) && !dialog.isShowing()));
    }

    @Test
    public void secondCameraIsPairedOnceTheFirstPairingEnds() throws Exception {
        NearbySocket first = connectOverNearby(device);
        // Both connections are requested before either pairing moves on.
        NearbySocket second = connectOverNearby(other);
        useCamera(first);
        assertEquals(101, readFrame()[0] & 0xFF);
        // version 0: pairing by PIN
        send(new byte[] {101, 0, 0, 0});
        assertEquals(102, readFrame()[0] & 0xFF);
        // Not trusted, with an empty id.
        send(frame(102, new byte[] {0, 0}));
        Dialog dialog = shownDialog();
        // While the first camera's dialog is open, the second channel has sent nothing: only one
        // pairing runs at a time.
        assertEquals(0, second.getInputStream().available());

        // Cancelling ends the first pairing, after which the second channel sends its 101.
        dialog.findViewById(R.id.cancelConnect).performClick();
        useCamera(second);
        assertTrue(await(() -> available() > 0));
        assertEquals(101, readFrame()[0] & 0xFF);
        // The first socket is closed here and the second camera is disconnected, so neither link
        // outlives the test.
        first.close();
        ChannelManagerProxy.getInstance().disconnectDevice(4, other);
    }
}
