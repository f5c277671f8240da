/*
 * Drives the partial-refresh path end to end under Robolectric. An anonymous Binder plays the
 * service: it records the listener binder that each registration transaction carries. The test
 * then pushes two encoded frames and a base time back through those stored listeners. The shared
 * RefreshFrameProcessor and RefreshDataListener singletons are given the Processor stub and the
 * adapter before the service-change call that leads to registration, and tearDown resets the
 * listener singleton. What reaches the app is observed only through the rectangles that
 * Processor.assemble collects in drawn.
 */
package com.huawei.dmsdpsdk.partialrefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import com.huawei.dmsdpsdk.DMSDPAdapter;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.IDMSDPAdapter;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.partialrefresh.listener.RefreshDataListener;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshFrameProcessor;
import com.huawei.dmsdpsdk.partialrefresh.processor.RefreshProcessor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Partial refresh through the SDK: the adapter registers its data listeners with a service over a
 * real binder transaction, the service sends the base time and frames back through the listener
 * proxies, and the frames reach the app's processor in play-time order.
 */
@RunWith(RobolectricTestRunner.class)
public class PartialRefreshTest {
    /**
     * Interface token that enforceInterface checks at the start of each incoming transaction; it
     * has to equal the descriptor the adapter's proxy writes, or reading the parcel fails.
     */
    private static final String ADAPTER = "com.huawei.dmsdpsdk.IDMSDPAdapter";

    /** Service side: keeps the listener of each data type, as a proxy over a plain binder. */
    private final Map<Integer, IDataListener> listeners = new HashMap<>();

    /**
     * Answers every transaction the adapter sends. After the token it skips two ints and reads the
     * data type, and only for code 14 it also reads the listener binder. Each reply, registering
     * or not, is the no-exception header followed by a result of 0.
     */
    private final Binder service = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // 14 registerDataListener, 15 unRegisterDataListener
            data.enforceInterface(ADAPTER);
            // The two ints ahead of the data type are read only to move the parcel's position;
            // their values are not used.
            data.readInt();
            data.readInt();
            int dataType = data.readInt();
            if (code == 14) {
                // Wrapping in Relay, which attaches no interface, makes asInterface return a proxy
                // that goes through transact. A second registration for the same data type
                // replaces the first in the map.
                listeners.put(dataType, IDataListener.Stub.asInterface(new Relay(data.readStrongBinder())));
            }
            // The adapter's proxy reads the exception header before the int result, so these two
            // writes must stay in this order.
            reply.writeNoException();
            reply.writeInt(0);
            return true;
        }
    };

    /**
     * Rectangles in the order assemble got them; a copy-on-write list because the polling loop
     * below reads it while frames are being delivered.
     */
    private final List<Rect> drawn = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Both calls act on a process-wide singleton, so its service state and adapter are reset
        // here rather than carried into later tests.
        RefreshDataListener.getInstance().onServiceChange(205);
        RefreshDataListener.getInstance().releaseDmsdpAdapter();
    }

    @Test
    public void framesReachProcessorInPlayTimeOrderAgainstOffGridBaseTime() throws Exception {
        RefreshFrameProcessor.getInstance().setRefreshProcessor(new Processor());
        // Puts the generated proxy over the fake service binder; the empty braces make an
        // anonymous DMSDPAdapter subclass.
        DMSDPAdapter adapter = new DMSDPAdapter(IDMSDPAdapter.Stub.asInterface(service)) {
        };
        RefreshDataListener.getInstance().setDmsdpAdapter(adapter, 5);
        RefreshDataListener.getInstance().onServiceChange(204);
        // Both registrations came through transaction 14 of the fake service: type 37 is then used
        // for frames and type 38 for the base time.
        assertTrue(listeners.containsKey(37) && listeners.containsKey(38));

        // 1001 ms is not on the 90 kHz grid: frames carry it rounded, the base must match that.
        long base = 1001L;
        // Frames go in before the base time and with the later play time first, 3000 then 2000.
        // The assertions therefore check ordering by play time, not by arrival.
        listeners.get(37).onDataReceive(null, 37, frame(base, 3000L, new Rect(0, 0, 10, 10)));
        listeners.get(37).onDataReceive(null, 37, frame(base, 2000L, new Rect(20, 20, 30, 30)));
        // The base time for type 38 is an 8-byte big-endian long, ByteBuffer's default byte order.
        listeners.get(38).onDataReceive(null, 38, ByteBuffer.allocate(8).putLong(base).array());

        // Polls at most 500 rounds. SystemClock.sleep moves Robolectric's clock that scheduled
        // work is timed against, and Thread.sleep gives worker threads real time to run.
        for (int i = 0; i < 500 && drawn.size() < 2; i++) {
            SystemClock.sleep(20);
            Thread.sleep(10);
        }
        assertEquals(2, drawn.size());
        // Rect.equals compares the four coordinates, so fresh instances can be matched; the rect
        // sent with play time 2000 must be drawn before the one with 3000.
        assertEquals(new Rect(20, 20, 30, 30), drawn.get(0));
        assertEquals(new Rect(0, 0, 10, 10), drawn.get(1));
    }

    /**
     * Encodes one frame big-endian through DataOutputStream: two header bytes, two ints of 100,
     * base and play time, a region count of 1, then one region. The region's length field,
     * coordinates, image length and JPEG bytes follow. For a JPEG of n bytes the length field is
     * 20 + n.
     */
    private static byte[] frame(long baseTime, long playTime, Rect rect) throws IOException {
        // A blank bitmap of the rect's size, compressed to JPEG at quality 90, supplies real image
        // bytes of that size.
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] image = jpeg.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(out);
        stream.writeByte(1);
        stream.writeByte(1);
        stream.writeInt(100);
        stream.writeInt(100);
        stream.writeLong(baseTime);
        stream.writeLong(playTime);
        stream.writeInt(1);
        // 5 * 4 counts the four coordinate ints and the image-length int written below, 4 bytes
        // each, ahead of the image itself.
        stream.writeInt(5 * 4 + image.length);
        stream.writeInt(rect.left);
        stream.writeInt(rect.top);
        stream.writeInt(rect.right);
        stream.writeInt(rect.bottom);
        stream.writeInt(image.length);
        stream.write(image);
        return out.toByteArray();
    }

    /** A binder of its own that hands each transaction on, so the caller holds a real proxy. */
    private static final class Relay extends Binder {
        private final IBinder target;

        Relay(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Hands the very same parcels on, so whatever the target writes into reply is what the
            // calling proxy reads back.
            return target.transact(code, data, reply, flags);
        }
    }

    /**
     * Reports a 100 by 100 window and video and records only the rectangles passed to assemble;
     * clear and invalidateRect do nothing.
     */
    private final class Processor implements RefreshProcessor {
        @Override
        public int getWindowWidth() {
            return 100;
        }

        @Override
        public int getWindowHeight() {
            return 100;
        }

        @Override
        public int getVideoWidth() {
            return 100;
        }

        @Override
        public int getVideoHeight() {
            return 100;
        }

        @Override
        public void clear() {
        }

        @Override
        public void assemble(Bitmap bitmap, Rect rect) {
            drawn.add(rect);
        }

        @Override
        public void invalidateRect(Rect rect) {
        }
    }
}
