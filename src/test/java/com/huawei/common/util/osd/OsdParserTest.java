/*
 * Checks OsdParser.parseDevices. It takes a JSON array of service objects and returns ServiceInfo
 * entries, decompressing the fields of the camera info held in property 2014. The helpers build
 * that input: compress makes raw-deflate, base64 text, and osd wraps one camera service with
 * properties 2014 and 5050 into an array. Data that cannot be inflated is left as it came. Text
 * that is not an array gives an empty list.
 */
package com.huawei.common.util.osd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.common.domain.ServiceInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OsdParserTest {
    private static String compress(String text) {
        // nowrap true writes raw deflate with no zlib header or checksum, so the parser must
        // inflate that same format.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        // 256 bytes is enough for the short test strings. After finish, a single deflate call
        // returns the whole output.
        byte[] buffer = new byte[256];
        int length = deflater.deflate(buffer);
        deflater.end();
        // Only the bytes actually written are encoded, not the rest of the buffer.
        return Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, length));
    }

    private static String osd(String cameraInfo) throws Exception {
        // JSON keys are strings; the parsed service returns them under the integer keys 2014 and
        // 5050.
        JSONObject properties = new JSONObject().put("2014", cameraInfo).put("5050", true);
        JSONObject service = new JSONObject().put("deviceId", "osd1").put("deviceName", "Cam")
                .put("serviceId", "camera0").put("serviceType", 1).put("properties", properties);
        // A one-element array, the shape parseDevices takes.
        return "[" + service + "]";
    }

    @Test
    public void cameraMetadataIsDecompressedIntoTheService() throws Exception {
        String cameraInfo = new JSONObject().put("characteristicMeta", compress("chars"))
                .put("vendorTransforMeta", compress("vendor")).toString();
        List<ServiceInfo> services = OsdParser.parseDevices(osd(cameraInfo));
        assertEquals(1, services.size());
        ServiceInfo service = services.get(0);
        assertEquals("camera0", service.serviceId);
        assertEquals(Boolean.TRUE, service.getProperty(5050));
        // Property 2014 comes back as a JSON string with each compressed field replaced by its
        // plain text.
        JSONObject parsed = new JSONObject((String) service.getProperty(2014));
        assertEquals("chars", parsed.getString("characteristicMeta"));
        assertEquals("vendor", parsed.getString("vendorTransforMeta"));
    }

    @Test
    public void brokenDataLeavesMetadataOrGivesNoServices() throws Exception {
        // Four base64 characters carry only three bytes of the deflate stream, too few to inflate.
        // The parser then keeps the field's original text.
        String truncated = compress("characteristics").substring(0, 4);
        String cameraInfo = new JSONObject().put("captureRequestMeta", truncated).toString();
        JSONObject parsed = new JSONObject((String) OsdParser.parseDevices(osd(cameraInfo)).get(0).getProperty(2014));
        assertEquals(truncated, parsed.getString("captureRequestMeta"));
        // Text that cannot be parsed as an array gives an empty list, not null or an exception.
        assertTrue(OsdParser.parseDevices("{not a list").isEmpty());
    }
}
