/*
 * Turns a JSON array of device records into ServiceInfo objects. parseDevices walks the array,
 * reads each record's identity fields and its properties map, and sends the property keyed 2014
 * through convertCameraInfo while every other key goes through CommonUtil.convertParam.
 * convertCameraInfo replaces three metadata fields, which hold Base64 text of raw deflate data,
 * with their inflated text by calling decompressBase64. Failures are logged and never thrown to
 * the caller: a bad record is dropped, a camera blob that is not a JSON object leaves its property
 * out, and a field that fails to inflate keeps its original value.
 */
package com.huawei.common.util.osd;

import com.huawei.common.domain.ServiceInfo;
import com.huawei.common.util.CommonUtil;
import com.huawei.common.util.DmsdpLog;
import com.json.core.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OsdParser {
    private static final String TAG = "OSDUtil";
    private static final String JSON_CHARACTERISTIC_META = "characteristicMeta";
    private static final String JSON_CAPTURE_REQUEST_META = "captureRequestMeta";
    private static final String JSON_VENDOR_TRANSFORM_META = "vendorTransforMeta";
    /**
     * Both transform-meta constants hold the same key, so the inflated text is written back into
     * the field it was read from.
     */
    private static final String JSON_VENDOR_TRANSFORM_META_RESULT = "vendorTransforMeta";
    private static final String JSON_VENDOR_JPEG_RESOLUTIONS = "jpeg_resolutions";
    private static final String JSON_VENDOR_YUV420_RESOLUTIONS = "yuv420_resolutions";
    /**
     * Size of each inflate chunk. Output of any length is built up chunk by chunk; for example,
     * 3000 inflated bytes take calls returning 1024, 1024 and 952.
     */
    private static final int CAMERA_BUFFER_SIZE = 1024;

    /*
     * convert osd data to service info
     */
    public static List<ServiceInfo> parseDevices(String jsonStr) {
        List<ServiceInfo> serviceInfoList = new ArrayList<>();
        try {
            // If jsonStr is not a JSON array, the outer catch logs the error and the empty list is
            // returned, so callers get an empty list rather than null.
            JSONArray jsonObjects = new JSONArray(jsonStr);
            for (int i = 0; i < jsonObjects.length(); ++i) {
                try {
                    // Array entries that are not objects, such as numbers or nested arrays, are
                    // skipped without logging.
                    if (!(jsonObjects.get(i) instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject deviceJson = (JSONObject) jsonObjects.get(i);
                    // A missing or mistyped required field, including properties below, throws
                    // JSONException. The inner catch then drops only this entry and parsing goes
                    // on with the next one.
                    String deviceId = deviceJson.getString("deviceId");
                    String deviceName = deviceJson.getString("deviceName");
                    String serviceId = deviceJson.getString("serviceId");
                    int serviceType = deviceJson.getInt("serviceType");

                    ServiceInfo serviceInfo = new ServiceInfo(deviceId, deviceName, serviceId, serviceType);

                    JSONObject properties = deviceJson.getJSONObject("properties");
                    Iterator<String> it = properties.keys();
                    while (it.hasNext()) {
                        Object keyStr = it.next();
                        if (!(keyStr instanceof String)) {
                            continue;
                        }
                        // A key that is not a decimal integer, such as "abc", throws
                        // NumberFormatException and discards the whole device entry, not just this
                        // property.
                        int propertyKey = Integer.parseInt(keyStr.toString());
                        Object propertyValue;
                        // The camera value is turned into a string and rewritten by
                        // convertCameraInfo. A null result means the blob was not a JSON object,
                        // and the check below then skips it.
                        if (propertyKey == 2014) {
                            // camera info
                            propertyValue = convertCameraInfo(properties.get(keyStr.toString()).toString());
                        } else {
                            propertyValue = properties.get(keyStr.toString());
                            // Every other key is converted by CommonUtil.convertParam. A null
                            // result leaves that property unset.
                            propertyValue = CommonUtil.convertParam(propertyKey, propertyValue);
                        }
                        if (propertyValue != null) {
                            // set the value whether it is changed or not.
                            serviceInfo.putProperty(propertyKey, propertyValue);
                        }
                    }
                    // The entry is added only after every property has been handled, so a device
                    // that fails partway through is never returned half filled.
                    serviceInfoList.add(serviceInfo);
                } catch (JSONException | NumberFormatException e) {
                    DmsdpLog.logError(TAG, "skip invalid device entry.");
                }
            }
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "parse json data failed: " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            DmsdpLog.logError(TAG, "propertyKey is not integer.");
        }
        return serviceInfoList;
    }

    /**
     * get camerainfo from osd data
     */
    private static String convertCameraInfo(String cameraInfoStr) {
        DmsdpLog.logInfo(TAG, "convertCameraInfoStr begin");
        JSONObject cameraInfoJSON = null;
        String characteristicMeta;
        String captureRequestMeta;
        String vendorTransforMeta;

        try {
            // A parse failure here, or in any getString below, goes to the catch. The catch nulls
            // cameraInfoStr, so the method returns null and the caller leaves the property out.
            cameraInfoJSON = new JSONObject(cameraInfoStr);
            if (cameraInfoJSON.has(JSON_CHARACTERISTIC_META)) {
                characteristicMeta = cameraInfoJSON.getString(JSON_CHARACTERISTIC_META);
                characteristicMeta = decompressBase64(characteristicMeta);
                // decompressBase64 returns an empty string on every failure, so a field that
                // cannot be inflated keeps its compressed original instead of being blanked.
                if (!characteristicMeta.isEmpty()) {
                    cameraInfoJSON.put(JSON_CHARACTERISTIC_META, characteristicMeta);
                }
            }
            if (cameraInfoJSON.has(JSON_CAPTURE_REQUEST_META)) {
                captureRequestMeta = cameraInfoJSON.getString(JSON_CAPTURE_REQUEST_META);
                captureRequestMeta = decompressBase64(captureRequestMeta);
                if (!captureRequestMeta.isEmpty()) {
                    cameraInfoJSON.put(JSON_CAPTURE_REQUEST_META, captureRequestMeta);
                }
            }
            if (cameraInfoJSON.has(JSON_VENDOR_TRANSFORM_META)) {
                vendorTransforMeta = cameraInfoJSON.getString(JSON_VENDOR_TRANSFORM_META);
                vendorTransforMeta = decompressBase64(vendorTransforMeta);
                if (!vendorTransforMeta.isEmpty()) {
                    cameraInfoJSON.put(JSON_VENDOR_TRANSFORM_META_RESULT, vendorTransforMeta);
                }
            }
            // The two resolution lists are only logged and pass through unchanged.
            if (cameraInfoJSON.has(JSON_VENDOR_JPEG_RESOLUTIONS)) {
                DmsdpLog.logDebug(TAG, "cameraInfoJSON PH" + cameraInfoJSON.getString(JSON_VENDOR_JPEG_RESOLUTIONS));
            }
            if (cameraInfoJSON.has(JSON_VENDOR_YUV420_RESOLUTIONS)) {
                DmsdpLog.logDebug(TAG, "cameraInfoJSON PH" + cameraInfoJSON.getString(JSON_VENDOR_YUV420_RESOLUTIONS));
            }
        } catch (JSONException e) {
            DmsdpLog.logError(TAG, "parse camera info json data exception");
            cameraInfoStr = null;
        }
        // On success the result is the object serialised again with its inflated fields, not the
        // input string.
        if (cameraInfoStr != null) {
            cameraInfoStr = cameraInfoJSON.toString();
        }
        return cameraInfoStr;
    }

    /*
     * uncompress base64 string
     */
    private static String decompressBase64(String base64Str) {
        // Null and empty input both give an empty string, which convertCameraInfo reads as "keep
        // the original value".
        if (base64Str == null || base64Str.isEmpty()) {
            return "";
        }

        DmsdpLog.logInfo(TAG, "unCompressBase64String begin");
        String unCompressedResult = "";
        byte[] data;
        try {
            // This uses the basic Base64 alphabet. URL-safe characters or embedded line breaks
            // make decode throw, and the method then returns an empty string.
            data = Base64.getDecoder().decode(base64Str);
        } catch (IllegalArgumentException e) {
            DmsdpLog.logError(TAG, "unCompressBase64String invalid base64");
            return "";
        }
        // With nowrap set to true the Inflater expects raw deflate data with no zlib header or
        // checksum. Input that has a zlib wrapper fails with DataFormatException.
        Inflater decompresser = new Inflater(true);
        decompresser.setInput(data);
        byte[] allResults;
        // The initial capacity is the compressed size. The stream grows as needed, because the
        // inflated data may be larger.
        try (ByteArrayOutputStream bo = new ByteArrayOutputStream(data.length)) {
            byte[] bs = new byte[CAMERA_BUFFER_SIZE];
            while (!decompresser.finished()) {
                int inflatedLength = decompresser.inflate(bs);
                // All input was handed over in one setInput call. So if a pass produces nothing
                // and still needs input or a dictionary, no later pass can make progress.
                if (inflatedLength == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    // truncated or incomplete data would otherwise loop forever
                    throw new DataFormatException("incomplete compressed data");
                }
                bo.write(bs, 0, inflatedLength);
            }
            allResults = bo.toByteArray();
            unCompressedResult = JsonUtil.bytesToString(allResults);
        } catch (DataFormatException | IOException e) {
            DmsdpLog.logError(TAG, "unCompressBase64String exception");
            unCompressedResult = "";
        } finally {
            // end frees the Inflater's native memory on every path, including the throw inside the
            // loop.
            decompresser.end();
        }
        return unCompressedResult;
    }

    /**
     * Connection information.
     */
    public static final class ConnectionInfo2 {
        public String name;

        public String address;

        public int port;

        public String type;

        public ConnectionInfo2(String name, String address, int port, String type) {
            this.name = name;
            this.address = address;
            this.port = port;
            this.type = type;
        }
    }
}
