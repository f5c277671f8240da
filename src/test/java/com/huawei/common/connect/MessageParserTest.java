/*
 * Round-trips a device and a service through DataPackager serialization, PacketUtil framing and
 * MessageParser parsing. The first test shows that fields and typed properties survive a frame
 * that arrives in two pieces. The second test shows that empty, truncated or incomplete input
 * gives null or a negative code, and that bad property entries are dropped one by one while the
 * rest is kept.
 */
package com.huawei.common.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.common.channel.ByteHolder;
import com.huawei.common.channel.PacketUtil;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.domain.ServiceInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {
    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void deviceAndServiceSurviveFramingPackingAndParsing() {
        // Properties of two value types, a JSON string and a Boolean, are both set so the parser
        // must restore each with its own type.
        InnerDMSDPDevice device = new InnerDMSDPDevice("dev1", 2);
        device.deviceName = "Pad";
        device.priority = 7;
        device.businessId = 4107;
        device.putProperty(2016, "{\"2\":1}");
        device.putProperty(5050, Boolean.TRUE);
        byte[] deviceData = DataPackager.packageDeviceData(device);

        // a device message split over two socket reads is joined before it is parsed
        byte[] frame = PacketUtil.packData(3, deviceData);
        // The frame is packed with 3 as its first argument. appendBytes copies only its first 5
        // bytes into the pending buffer, as if one socket read had ended mid-frame.
        byte[] pending = PacketUtil.appendBytes(new byte[0], frame, 5);
        ByteHolder holder = new ByteHolder();
        // With fewer bytes than the frame declares, unpackData returns 0, meaning wait for more.
        // It consumes nothing.
        assertEquals(0, PacketUtil.unpackData(pending, holder));
        pending = PacketUtil.appendBytes(pending, Arrays.copyOfRange(frame, 5, frame.length),
                frame.length - 5);
        // Once the rest is appended, the return value is the number of bytes consumed, the whole
        // frame length.
        assertEquals(frame.length, PacketUtil.unpackData(pending, holder));
        // The holder reports 3, the first value given to packData.
        assertEquals(3, holder.length);
        // removeBytes drops the consumed prefix. With exactly one frame buffered, nothing is left
        // for the next read.
        assertEquals(0, PacketUtil.removeBytes(pending, frame.length).length);

        // The holder now carries the payload without its header, the bytes DataPackager produced.
        InnerDMSDPDevice parsed = MessageParser.parseDeviceInfo(holder.getBytes());
        assertEquals("dev1", parsed.deviceId);
        assertEquals(2, parsed.deviceType);
        assertEquals("Pad", parsed.deviceName);
        assertEquals(7, parsed.priority);
        assertEquals(4107, parsed.businessId);
        assertEquals("{\"2\":1}", parsed.getProperty(2016));
        assertEquals(Boolean.TRUE, parsed.getProperty(5050));

        ServiceInfo service = new ServiceInfo("dev1", "Pad", "camera0", 1);
        service.putProperty(2014, "{}");
        service.status.put(1002, 1);
        // The service goes straight from packaging to parsing, without a frame around it.
        ServiceInfo parsedService = MessageParser.parseServiceInfo(DataPackager.packageServiceData(service));
        assertEquals("camera0", parsedService.serviceId);
        assertEquals(1, parsedService.serviceType);
        assertEquals("{}", parsedService.getProperty(2014));
        // The status map keeps the integer value 1 under key 1002 across the round trip.
        assertEquals(1, parsedService.status.get(1002));
    }

    @Test
    public void emptyShortOrMalformedMessagesAreRejected() {
        // Empty input, cut-off JSON and a device object with only deviceId all give null rather
        // than a partial device.
        assertNull(MessageParser.parseDeviceInfo(new byte[0]));
        assertNull(MessageParser.parseDeviceInfo(utf8("{\"deviceId\":")));
        assertNull(MessageParser.parseDeviceInfo(utf8("{\"deviceId\":\"d\"}")));
        assertNull(MessageParser.parseServiceInfo(new byte[0]));
        // A service object without serviceId is rejected as a whole.
        assertNull(MessageParser.parseServiceInfo(utf8("{\"deviceId\":\"d\",\"deviceName\":\"n\",\"serviceType\":1}")));
        // bad property keys and values are skipped, the rest is kept
        ServiceInfo service = MessageParser.parseServiceInfo(utf8("{\"deviceId\":\"d\",\"deviceName\":\"n\","
                + "\"serviceId\":\"s\",\"serviceType\":1,\"properties\":{\"x\":1,\"1002\":\"no int\",\"2014\":\"ok\"},"
                + "\"status\":{\"9999\":1}}"));
        // Of the three properties only 2014 survives. "x" is not an integer key, and 1002 holds a
        // string where an integer is taken. The status entry under 9999 is dropped too, leaving
        // status empty.
        assertEquals(1, service.properties.size());
        assertEquals("ok", service.getProperty(2014));
        assertEquals(0, service.status.size());

        ByteHolder holder = new ByteHolder();
        // Only four bytes are present, too few for the header unpackData reads, so it asks for
        // more with 0.
        assertEquals(0, PacketUtil.unpackData(new byte[] {0, 0, 0, 1}, holder));
        // These two eight-byte headers are refused with -2 and -1. Both are below 0, so a caller
        // can tell them from the "need more" result 0.
        assertEquals(-2, PacketUtil.unpackData(new byte[] {0, 0, 0, 1, -1, -1, -1, -1}, holder));
        assertEquals(-1, PacketUtil.unpackData(new byte[] {-128, 0, 0, 1, 0, 0, 0, 0}, holder));
        // a command header that does not fit gives command 0 and a length the data can't hold
        PacketUtil.PacketHeader header = PacketUtil.parseHeader(new byte[] {0, 1}, 0);
        // Parsing a header from two bytes does not throw. It gives command 0 and length 4, more
        // than the two bytes hold.
        assertEquals(0, header.cmd);
        assertEquals(4, header.length);
        // buildPacket writes the command as a four-byte big-endian integer: 101 becomes 0, 0, 0,
        // 101, and parseHeader reads it back.
        assertArrayEquals(new byte[] {0, 0, 0, 101}, PacketUtil.buildPacket(101));
        assertEquals(101, PacketUtil.parseHeader(PacketUtil.buildPacket(101), 0).cmd);
    }
}
