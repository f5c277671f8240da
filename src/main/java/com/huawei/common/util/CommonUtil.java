package com.huawei.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.json.core.JsonException;
import com.json.core.JsonObject;
import com.json.core.JsonUtil;

/**
 * Common helper functions: flags, hex and byte conversion, hashing, network and parameter helpers.
 */
public class CommonUtil {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final Map<Integer, Integer> CHANNEL_TO_FREQUENCY = new TreeMap<>();
    private static final EventBus SHARED_INSTANCE = new EventBus();
    private static Context appContext;
    private static final Object lock = new Object();
    /**
     * Every read and write of flags holds lock, so the read-modify-write in addFlags and
     * clearFlags cannot lose a concurrent update.
     */
    private static volatile int flags = 0;
    private static boolean enabled = false;

    private static final Object NULL_VALUE = null;
    /**
     * These two arrays are parallel: index i of channelNumbers pairs with index i of
     * channelFrequencies. They must keep the same length and order, or the static block fails or
     * maps wrongly. Each frequency is 5000 + 5 × channel, e.g. 36 → 5180 and 149 → 5745.
     */
    private static final int[] channelNumbers = {36, 38, 40, 42, 44, 46, 48, 52, 56, 60, 64, 149, 153, 157, 161, 165};
    private static final int[] channelFrequencies = {5180, 5190, 5200, 5210, 5220, 5230, 5240, 5260, 5280, 5300, 5320,
            5745, 5765, 5785, 5805, 5825};
    static {
        // The loop runs over channelNumbers.length, so a shorter frequency array throws during
        // class initialisation.
        for (int i = 0; i < CommonUtil.channelNumbers.length; i++) {
            CHANNEL_TO_FREQUENCY.put(CommonUtil.channelNumbers[i], CommonUtil.channelFrequencies[i]);
        }
    }

    /**
     * set flags
     *
     * @param flag flag to set
     */
    public static void addFlags(int flag) {
        synchronized (lock) {
            flags |= flag;
        }
    }
    /**
     * clear flags
     *
     * @param flag flag to clear
     */
    public static void clearFlags(int flag) {
        synchronized (lock) {
            // Only the bits set in flag are cleared and the rest are kept: flags 0b0111 with flag
            // 0b0010 gives 0b0101.
            flags = ((~flag) & flags);
        }
    }

    /**
     * get flags
     *
     * @return state flags
     */
    public static int getFlags() {
        synchronized (lock) {
            return flags;
        }
    }

    /**
     * check if either of the two lowest flag bits is set
     *
     * @return the value indicates satisfied or not
     */
    public static boolean hasAnyFlag() {
        synchronized (lock) {
            // This is true when bit 0 or bit 1 is set, the same as (flags & 3) != 0.
            if ((flags & 1) != 0) {
                return true;
            }
            if ((flags & 2) != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * check if it is specialCode,
     * true only when code satisfies: "code % 100000 == 1000"
     *
     * @param code code to check
     * @return the value indicates if the code is specialCode
     */
    public static boolean isSpecialCode(int code) {
        // Java's % keeps the sign of the dividend, so negative codes give a remainder of zero or
        // less and never match. For example, 1000 and 101000 match, but -99000 does not.
        if ((code % 100000) == 1000) {
            return true;
        }
        return false;
    }

    /**
     * set app context
     *
     * @param context to set
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * get app context
     *
     * @return app context
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * get {@link EventBus} instance
     *
     * @return EventBus instance
     */
    public static synchronized EventBus getSharedInstance() {
        return SHARED_INSTANCE;
    }

    /**
     * get hex from byte array, returns "null" for null or empty input
     *
     * @param bytesArray input
     * @param divide seperator
     * @return HEX format string
     */
    public static String bytesToHexSeparated(byte[] bytesArray, String divide) {
        // Null or empty input gives the literal text "null", while bytesToHex gives "" for null.
        if (bytesArray == null || bytesArray.length <= 0) {
            return "null";
        }
        // length of each data string is 2, plus the separator
        StringBuilder stringBuilder = new StringBuilder(bytesArray.length * (2 + divide.length()));
        String temp;
        if (divide.length() > 0) {
            for (byte b : bytesArray) {
                // mask 0xff and transform to hex string
                temp = Integer.toHexString(b & 0xFF);
                if (temp.length() == 1) {
                    /* pad a single hex digit with a leading 0 */
                    stringBuilder.append("0");
                }
                stringBuilder.append(temp).append(divide);
            }
            // This drops the separator after the last byte: {0x0A, 0xFF} with ":" gives "0a:ff".
            return stringBuilder.substring(0, stringBuilder.length() - divide.length());
        } else {
            for (byte b : bytesArray) {
                temp = Integer.toHexString(b & 0xFF);
                if (temp.length() == 1) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(temp);
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Mapping hex string to byte array.
     * Note: an odd trailing character is ignored.
     *
     * @param inhex hex string
     * @return mapped byte array
     * @exception IllegalArgumentException non-hex character
     */
    public static byte[] hexToBytes(String inhex) throws IllegalArgumentException {
        int i;
        if (inhex == null) {
            return null;
        } else if (inhex.equals("")) {
            return new byte[0];
        } else {
            inhex = inhex.toUpperCase(Locale.ENGLISH);
            // Integer division drops an odd last character: "ABC" decodes to the single byte 0xAB.
            // A non-hex character makes hexCharToInt throw IllegalArgumentException.
            int len = inhex.length() / 2;
            char[] chars = inhex.toCharArray();
            byte[] bytes = new byte[len];
            for (i = 0; i < len; i++) {
                // The high nibble is shifted into the top four bits: "7F" gives 0x7F, and "FF"
                // gives 255, which is stored as byte -1.
                bytes[i] = (byte) ((hexCharToInt(chars[i * 2]) << 4) | hexCharToInt(chars[(i * 2) + 1]));
            }
            return bytes;
        }
    }

    private static int hexCharToInt(char c) throws IllegalArgumentException {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return (c - 'A') + 10;
        } else if (c >= 'a' && c <= 'f') {
            return (c - 'a') + 10;
        } else {
            throw new IllegalArgumentException("input char out of bound!");
        }
    }

    /**
     * get upper case hex from byte array
     *
     * @param bytes input
     * @return HEX format string, empty for null input
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int length = bytes.length;
        char[] hexChars = new char[length * 2];
        for (int i = 0; i < length; i++) {
            int value = bytes[i] & 0xFF;
            // The value is already masked to 0–255, so >>> 4 gives the high nibble from 0 to 15:
            // 0xA5 gives "A5".
            hexChars[i * 2] = HEX_DIGITS[value >>> 4];
            hexChars[(i * 2) + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * check for byte array copy, and avoid potential exception
     *
     * @param src   source byte array
     * @param srcIndex  source byte array index
     * @param dest  destine byte array
     * @param destIndex destine byte array index
     * @param length    length
     * @return true for success, false cannot copy
     */
    public static boolean safeArrayCopy(byte[] src, int srcIndex, byte[] dest, int destIndex, int length) {
        try {
            // Failures are logged and reported through the return value, not thrown, so callers
            // must check it.
            System.arraycopy(src, srcIndex, dest, destIndex, length);
            return true;
        } catch (IndexOutOfBoundsException | ArrayStoreException | NullPointerException e) {
            DmsdpLog.logError("Util", "invalid array copy parameter");
            return false;
        }
    }

    /**
     * translate byte array to int.
     *
     * @param array byte array. should be in 4-byte big-endian format
     * @return int value translate from byte array
     */
    public static int bytesToInt(byte[] array) {
        // Input shorter than four bytes returns 0, the same as an encoded zero. Bytes after the
        // fourth are ignored. For example, {0x00, 0x00, 0x01, 0x02} gives 258.
        if (array.length < 4) {
            return 0;
        }
        return ((array[0] & 0xff) << 24) | ((array[1] & 0xff) << 16) | ((array[2] & 0xff) << 8) | (array[3] & 0xff);
    }

    /**
     * translate byte array to short array.
     *
     * @param bytes byte array of 2-byte big-endian values
     * @return short array value translate from byte array
     */
    public static short[] bytesToShorts(byte[] bytes) {
        final int short_size = 2;
        // An odd trailing byte is ignored, so 5 bytes give 2 shorts.
        int length = bytes.length >> 1;
        if (length == 0) {
            return new short[0];
        }
        short[] temp = new short[length];
        for(int i = 0; i < length; i++) {
            // The cast makes each value signed: {0xFF, 0xFE} gives -2.
            temp[i] = (short) (((bytes[i * short_size] & 0xFF) << 8) | (bytes[(i * short_size) + 1] & 0xFF));
        }
        return temp;
    }

    /**
     * translate byte array to short.
     *
     * @param array byte array. should be in 2-byte big-endian format
     * @return short value translate from byte array
     */
    public static int bytesToShort(byte[] array) {
        // Unlike bytesToShorts, there is no cast to short, so the result is unsigned from 0 to
        // 65535: {0xFF, 0xFE} gives 65534. The array needs at least two bytes, or the index
        // throws.
        return ((array[0]&0xff)<<8)|(array[1]&0xff);
    }

    /**
     * Unmarshall a Parcelable object from bytes.
     *
     * @param data input data
     * @param creator creator of the parcelable type
     * @param <T> parameterised type of data
     * @return result, null for null or empty data
     */
    public static <T> T parseParcelable(byte[] data, Parcelable.Creator<T> creator) {
        if (data != null && data.length != 0) {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it must be reset
                // to 0 before createFromParcel reads.
                parcel.setDataPosition(0);
                return creator.createFromParcel(parcel);
            } finally {
                // The parcel goes back to the pool here, also when reading throws, and must not be
                // touched afterwards.
                parcel.recycle();
            }
        } else {
            return null;
        }
    }

    /**
     * get soft ap local address.
     *
     * @return soft ap address.
     */
    public static String getSoftApIpAddress() {
        DmsdpLog.logInfo("Util", "in getSoftApIpAddress");
        // wlan0 is tried first. eth0 is used only if wlan0 is missing or has no addresses.
        NetworkInterface networkInterface = getNetworkInterfaceByName("wlan0");
        if (networkInterface == null || !networkInterface.getInetAddresses().hasMoreElements()) {
            DmsdpLog.logError("Util", "in getSoftApNetworkInterface,get ni error");
            networkInterface = getNetworkInterfaceByName("eth0");
        }
        if (networkInterface == null) {
            return null;
        }
        // The eth0 fallback can also have no addresses, which yields null.
        if (!networkInterface.getInetAddresses().hasMoreElements()) {
            DmsdpLog.logError("Util", "in getSoftApIpAddress,enumIpAdd is null");
            return null;
        }
        for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
             enumIpAddr.hasMoreElements();) {
            InetAddress inetAddress = enumIpAddr.nextElement();
            // Loopback and non-IPv4 addresses are skipped, and the first IPv4 address is returned.
            if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                return inetAddress.getHostAddress();
            }
        }
        return null;
    }

    private static NetworkInterface getNetworkInterfaceByName(String interfaceName) {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (nis == null) {
                DmsdpLog.logDebug("Util", "nis is null, failed to get network interfaces: "
                        + maskSensitive(interfaceName));
                return null;
            }
            while (nis.hasMoreElements()) {
                NetworkInterface networkInterface = nis.nextElement();
                // The name is matched by prefix and the first match in enumeration order wins.
                if (networkInterface != null && networkInterface.getName().startsWith(interfaceName)) {
                    return networkInterface;
                }
            }
        } catch (SocketException e) {
            DmsdpLog.logError("Util", "getNetworkInterfaceByName fail: " + e);
        }
        return null;
    }

    /**
     * get ip from socketAddress object. returns null if fail.
     * @param socketAddress socketAddress to be parsed.
     * @return parsed ip.
     */
    public static String getIpFromSocketAddress(SocketAddress socketAddress) {
        // A null address or any other SocketAddress type fails this check and gives null.
        if (socketAddress instanceof InetSocketAddress) {
            InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
            if (inetAddress == null) {
                return null;
            }
            String ip = inetAddress.toString();
            if (ip == null || ip.isEmpty()) {
                return null;
            }
            // toString can put a host name before the slash, so only the text after the last slash
            // is kept.
            int index = ip.lastIndexOf("/");
            // example: /192.168.0.1
            return ip.substring(index + 1);
        }
        return null;
    }

    /**
     * convert hex string to byte 256 hash
     * @param deviceId deviceId of current
     * @return byte 256 hash of input hex string
     */
    public static String sha256OfHex(String deviceId) {
        String sentence = "SHA-256";
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        } else {
            try {
                MessageDigest md = MessageDigest.getInstance(sentence);
                // The decoded bytes of the hex string are hashed, not its characters. Invalid hex
                // is caught below and gives null.
                md.update(hexToBytes(deviceId));
                // A SHA-256 digest is 32 bytes, so the result is 64 uppercase hex characters.
                return toHexUpper(md.digest());
            } catch (NoSuchAlgorithmException e) {
                DmsdpLog.logError("Util", "NoSuchAlgorithmException" + e.getLocalizedMessage());
            } catch (IllegalArgumentException e) {
                DmsdpLog.logError("Util", "IllegalArgumentException" + e.getLocalizedMessage());
            }
        }
        return null;
    }

    /**
     * The device serial, or "" when this process may not read it.
     */
    public static String getSerialOrEmpty() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            DmsdpLog.logError("Util", "have no access to serial");
            return "";
        }
    }

    /**
     * get a 8-byte long 256-hash of input string
     * @param plaintext plaintext string
     * @return hash
     */
    public static String shortSha256(String plaintext) {
        final int lengthOfHash = 8;
        final String hashAlgorithm = "SHA-256";
        if (plaintext == null || plaintext.isEmpty()) {
            return "";
        }

        try {
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            md.update(plaintext.getBytes(StandardCharsets.UTF_8));
            // Only the first 8 of the 32 digest bytes are kept, which gives 16 hex characters.
            return toHexUpper(Arrays.copyOf(md.digest(), lengthOfHash));
        } catch (NoSuchAlgorithmException e) {
            DmsdpLog.logError("Util", "NoSuchAlgorithmException" + e.getLocalizedMessage());
        }
        return "";
    }

    private static String toHexUpper(byte[] data) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // This keeps data.length * 2 from overflowing int when the output array is sized.
        if (data.length > Integer.MAX_VALUE / 2) {
            DmsdpLog.logError("Util", "invalid array length");
            return "";
        }
        char[] hexChars = new char[data.length * 2];
        int index = 0;
        for (byte b : data) {
            // Bytes promote to int with sign extension, so the mask after the shift is needed: for
            // b = -1, b >>> 4 is 0x0FFFFFFF and & 0x0f gives 15, so the output is 'F' and not an
            // out-of-range index.
            hexChars[index++] = hexArray[(b >>> 4) & 0x0f];
            hexChars[index++] = hexArray[b & 0x0f];
        }
        return new String(hexChars);
    }

    /**
     * generate random alphanumeric string with length specified by input length
     * @param length number char
     * @return random string
     */
    public static String randomAlphanumeric(int length) {
        String dictionary = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Each character is drawn uniformly from 62 symbols. A length of zero or less gives "".
        SecureRandom random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; ++i) {
            sb.append(dictionary.charAt(random.nextInt(dictionary.length())));
        }
        return sb.toString();
    }

    /**
     * Transform byte array into JsonObject.
     * Should be used to transform payload data.
     *
     * @param payload byte array to transform
     * @return JsonObject data
     */
    public static JsonObject parseJsonObject(byte[] payload) {
        String json;
        try {
            json = new String(payload,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            DmsdpLog.logError("Util", "Invalid data to convert.");
            return null;
        }
        try {
            // Invalid JSON is logged and gives null, not an exception.
            return JsonUtil.parseObject(json);
        } catch (JsonException e) {
            DmsdpLog.logError("Util", "Invalid json data.");
            return null;
        }
    }

    /**
     * Transform byte array into UTF8 String.
     *
     * @param input byte array to transform
     * @return UTF-8 string, null for null input
     */
    public static String bytesToUtf8String(byte[] input) {
        if (input == null) {
            return null;
        } else {
            return new String(input, Charset.forName("UTF-8"));
        }
    }

    /**
     * validate param with input key param id and value
     * @param key param key
     * @param value param value
     * @return the value indicates validatity of param
     */
    public static boolean isValidParam(int key, Object value){
        // A null conversion means the key is unknown or the value has the wrong type.
        Object ret = convertParam(key, value);
        if(ret == null){
            return false;
        }
        return true;
    }

    /**
     * convert param to type specified by param key
     * @param key param key
     * @param value param value
     * @return converted param object
     */
    public static Object convertParam(int key, Object value){
        Object paramValue;
        // the thousands part of the key selects the value type
        switch (key / 1000) {
            case 1:
                paramValue = parseIntegerParam(key, value);
                break;
            case 2:
                paramValue = parseStringParam(key, value);
                break;
            case 3:
                paramValue = parseLongParam(key, value);
                break;
            case 4:
                paramValue = parseDoubleParam(key, value);
                break;
            case 5:
                paramValue = parseBooleanParam(key, value);
                break;
            default:
                DmsdpLog.logError("Util","parameter " + key + " not allowed");
                paramValue = NULL_VALUE;
                break;
        }
        return paramValue;
    }

    /**
     * parse Integer type param, null if value is not integer type
     * @param key param key
     * @param value param value
     * @return converted value, null if value is not an integer type
     */
    private static Object parseIntegerParam(int key, Object value) {
        Object ret;
        if (value instanceof Integer) {
            try {
                ret = Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                DmsdpLog.logWarning("Util","error parsing Integer data.");
                ret = NULL_VALUE;
            }
        } else {
            DmsdpLog.logError("Util","parameter " + key + " should be Integer but not");
            ret = NULL_VALUE;
        }
        return ret;
    }

    /**
     * parse String type param, null if value is not String type
     * @param key param key
     * @param value param value
     * @return converted value, null if value is not an String type
     */
    private static Object parseStringParam(int key, Object value) {
        Object ret;
        if (value instanceof String) {
            ret = value.toString();
        } else {
            DmsdpLog.logError("Util","parameter " + key + " should be String but not");
            ret = NULL_VALUE;
        }
        return ret;
    }

    /**
     * parse Long type param, null if value is not Long type
     * @param key param key
     * @param value param value
     * @return converted value, null if value is not an Long type
     */
    private static Object parseLongParam(int key, Object value) {
        Object ret;
        if (value instanceof Long) {
            try{
                ret = Long.parseLong(value.toString());
            }catch (NumberFormatException e){
                DmsdpLog.logWarning("Util","error parsing Long data.");
                ret = NULL_VALUE;
            }
        } else {
            DmsdpLog.logError("Util","parameter " + key + " should be Long but not");
            ret = NULL_VALUE;
        }
        return ret;
    }

    /**
     * parse Double type param, null if value is not Double type
     * @param key param key
     * @param value param value
     * @return converted value, null if value is not an Double type
     */
    private static Object parseDoubleParam(int key, Object value) {
        Object ret;
        if(value instanceof Double) {
            try{
                ret = Double.parseDouble(value.toString());
            }catch (NumberFormatException e){
                DmsdpLog.logWarning("Util","error parsing Double data.");
                ret = NULL_VALUE;
            }
        } else {
            DmsdpLog.logError("Util","parameter " + key + " should be Double but not");
            ret = NULL_VALUE;
        }
        return ret;
    }

    /**
     * parse Boolean type param, null if value is not Boolean type
     * @param key param key
     * @param value param value
     * @return converted value, null if value is not an Boolean type
     */
    private static Object parseBooleanParam(int key, Object value) {
        Object ret;
        if (value instanceof Boolean) {
            try{
                ret = Boolean.parseBoolean(value.toString());
            }catch (NumberFormatException e){
                DmsdpLog.logWarning("Util","error parsing Boolean data.");
                ret = NULL_VALUE;
            }
        } else {
            DmsdpLog.logError("Util","parameter " + key + " should be Boolean but not");
            ret = NULL_VALUE;
        }
        return ret;
    }

    /**
     * Get a system property via android.os.SystemProperties.
     *
     * @param prop prop string.
     * @return system prop value.
     */
    public static String getSystemProperty(String prop) {
        try {
            // SystemProperties is reached by reflection. Because get is static, the receiver
            // passed to invoke is ignored.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method zGet = systemProperties.getMethod("get", String.class);
            Object systemPropValue = zGet.invoke(systemProperties, prop);
            if (systemPropValue instanceof String) {
                return (String) systemPropValue;
            } else {
                DmsdpLog.logError("Util","the value of prop is not String type");
                return "";
            }
        } catch (ClassNotFoundException e) {
            DmsdpLog.logError("Util","get prop failed for ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            DmsdpLog.logError("Util","get prop failed for NoSuchMethodException");
        } catch (IllegalAccessException e) {
            DmsdpLog.logError("Util","get prop failed for IllegalAccessException");
        } catch (IllegalArgumentException e) {
            DmsdpLog.logError("Util","get prop failed for IllegalArgumentException");
        } catch (InvocationTargetException e) {
            DmsdpLog.logError("Util","get prop failed for InvocationTargetException");
        }
        // Every failure gives "", so callers cannot tell a failed lookup from an empty property.
        return "";
    }

    /**
     * Return the feature switch.
     *
     * @return the feature switch.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the feature switch.
     *
     * @param enabled enable or disable the feature.
     */
    public static void setEnabled(boolean enabled) {
        CommonUtil.enabled = enabled;
    }

    /**
     * Mask a sensitive string, keeping at most two leading and two trailing characters.
     *
     * @param message plain string need to be masked.
     * @return masked string.
     */
    public static String maskSensitive(String message) {
        if (message == null || message.isEmpty()) {
            return "";
        }

        StringBuilder secretMessage = new StringBuilder(1024);
        int len = message.length();
        final int len2 = 2;
        // For five characters or more, the result is the first two, "****", then the last two:
        // "abcdefg" gives "ab****fg".
        if (len - len2 - len2 > 0) {
            if (len > len2) {
                String prefix = message.substring(0, len2);
                if (prefix.length() < 128) {
                    secretMessage.append(prefix);
                }
            }
            secretMessage.append("****");
            if (len > len2) {
                String suffix = message.substring(len - len2);
                if (suffix.length() < 128) {
                    secretMessage.append(suffix);
                }
            }
        } else {
            // Three or four characters keep the first two ("abcd" gives "ab****"). One or two
            // characters keep only the first ("ab" gives "a****").
            if (len > len2) {
                secretMessage.append(message.substring(0, len2)).append("****");
            } else {
                secretMessage.append(message.substring(0, 1)).append("****");
            }
        }
        return secretMessage.toString();
    }

    /**
     * translate int to a 4-byte big-endian array.
     *
     * @param integer input argument
     * @return 4-byte array
     */
    public static byte[] intToBytes(int integer) {
        byte[] bytes = new byte[4];
        // The bytes are big-endian, the inverse of bytesToInt: 258 gives {0, 0, 1, 2}.
        bytes[0] = (byte) ((integer >> 24) & 0xFF);
        bytes[1] = (byte) ((integer >> 16) & 0xFF);
        bytes[2] = (byte) ((integer >> 8) & 0xFF);
        bytes[3] = (byte) (integer & 0xFF);
        return bytes;
    }

    /**
     * translate short to a 2-byte big-endian array,
     * bits above the lowest 16 are discarded.
     *
     * @param number input argument
     * @return 2-byte array
     */
    public static byte[] shortToBytes(int number) {
        byte[] bytes = new byte[2];
        // Only the low 16 bits are kept: 0x12345 gives {0x23, 0x45}.
        bytes[0] = (byte) ((number >> 8) & 0xFF);
        bytes[1] = (byte) (number & 0xFF);
        return bytes;
    }

}
