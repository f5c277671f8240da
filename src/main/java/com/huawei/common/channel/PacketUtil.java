package com.huawei.common.channel;

import com.huawei.common.util.CommonUtil;

/**
 * Packet framing shared by the socket channels, and the 4-byte command header of device
 * messages.
 *
 * A frame is [type: 4 bytes][payload length: 4 bytes][payload], integers big-endian.
 * A command header is the command as one 4-byte big-endian integer.
 */
public final class PacketUtil {
    private static final int INT_LENGTH = 4;

    private static final int FRAME_HEADER_LENGTH = 8;

    private PacketUtil() {
    }

    /**
     * Command header of a device message
     */
    public static final class PacketHeader {
        public int cmd;

        public int length;
    }

    /**
     * build the command header
     *
     * @param cmd command
     * @return 4-byte header
     */
    public static byte[] buildPacket(int cmd) {
        return CommonUtil.intToBytes(cmd);
    }

    /**
     * parse the command header at offset. Data too short to hold it gives cmd 0; length is the
     * header length either way, so callers compare it with the data length.
     *
     * @param data message
     * @param offset header offset
     * @return header
     */
    public static PacketHeader parseHeader(byte[] data, int offset) {
        PacketHeader header = new PacketHeader();
        header.length = INT_LENGTH;
        byte[] cmd = new byte[INT_LENGTH];
        if (data != null && offset >= 0 && data.length - offset >= INT_LENGTH) {
            System.arraycopy(data, offset, cmd, 0, INT_LENGTH);
            header.cmd = CommonUtil.bytesToInt(cmd);
        }
        return header;
    }

    /**
     * pack data of a type into one frame
     *
     * @param type data type
     * @param data payload
     * @return frame
     */
    public static byte[] packData(int type, byte[] data) {
        byte[] frame = new byte[FRAME_HEADER_LENGTH + data.length];
        System.arraycopy(CommonUtil.intToBytes(type), 0, frame, 0, INT_LENGTH);
        System.arraycopy(CommonUtil.intToBytes(data.length), 0, frame, INT_LENGTH, INT_LENGTH);
        System.arraycopy(data, 0, frame, FRAME_HEADER_LENGTH, data.length);
        return frame;
    }

    /**
     * unpack the first frame of data: holder gets its type (in length) and payload.
     *
     * @param data buffered bytes
     * @param holder result
     * @return bytes of the frame; 0 when data does not hold a whole frame yet; -1 for a
     *     negative type, -2 for a negative length (data that is no frame)
     */
    public static int unpackData(byte[] data, ByteHolder holder) {
        if (data.length < FRAME_HEADER_LENGTH) {
            return 0;
        }
        byte[] intBytes = new byte[INT_LENGTH];
        System.arraycopy(data, 0, intBytes, 0, INT_LENGTH);
        int type = CommonUtil.bytesToInt(intBytes);
        if (type < 0) {
            return -1;
        }
        System.arraycopy(data, INT_LENGTH, intBytes, 0, INT_LENGTH);
        int length = CommonUtil.bytesToInt(intBytes);
        if (length < 0) {
            return -2;
        }
        if (data.length - FRAME_HEADER_LENGTH < length) {
            return 0;
        }
        byte[] payload = new byte[length];
        System.arraycopy(data, FRAME_HEADER_LENGTH, payload, 0, length);
        holder.length = type;
        holder.setBytes(payload);
        return FRAME_HEADER_LENGTH + length;
    }

    /**
     * append the first length bytes of buffer to data
     *
     * @param data buffered bytes
     * @param buffer bytes read
     * @param length count read
     * @return joined bytes
     */
    public static byte[] appendBytes(byte[] data, byte[] buffer, int length) {
        byte[] result = new byte[data.length + length];
        System.arraycopy(data, 0, result, 0, data.length);
        System.arraycopy(buffer, 0, result, data.length, length);
        return result;
    }

    /**
     * remove the first count bytes
     *
     * @param data buffered bytes
     * @param count bytes to remove
     * @return the rest
     */
    public static byte[] removeBytes(byte[] data, int count) {
        byte[] result = new byte[data.length - count];
        System.arraycopy(data, count, result, 0, result.length);
        return result;
    }
}
