package com.huawei.dmsdp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.common.crypto.AesCtrCipher;
import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.domain.InnerDMSDPDevice;
import com.huawei.common.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Kit auth messages are sealed with the first 16 bytes of the stored session key.
 */
@RunWith(RobolectricTestRunner.class)
public class KitAuthMsgTest {
    @Test
    public void requestAndResponseUseTheStoredSessionKey() {
        InnerDMSDPDevice device = new InnerDMSDPDevice("k1", 3);
        device.businessId = 5;
        KitAuthMsg msg = new KitAuthMsg();
        assertEquals(0, KitAuthMsg.buildRequest("k1", 5, msg).length);

        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 7);
        SessionKeyStore.getInstance().saveSessionKey("k1", 5, key);
        byte[] request = KitAuthMsg.buildRequest("k1", 5, msg);
        assertEquals(20, request.length);
        byte[] key16 = Arrays.copyOf(key, 16);
        assertEquals(4, AesCtrCipher.decrypt(request, key16).length);

        byte[] plain = new byte[8];
        System.arraycopy(CommonUtil.intToBytes(0), 0, plain, 0, 4);
        System.arraycopy(CommonUtil.intToBytes(2), 0, plain, 4, 4);
        KitAuthMsg response = new KitAuthMsg();
        assertTrue(KitAuthMsg.parseResponse(AesCtrCipher.encrypt(plain, key16), device, response));
        assertEquals(2, response.msgType);
        assertEquals(0, response.authResult);
        assertEquals(2, response.policy);

        assertFalse(KitAuthMsg.parseResponse(new byte[8], device, new KitAuthMsg()));
        SessionKeyStore.getInstance().deleteSessionKey("k1", 5);
    }
}
