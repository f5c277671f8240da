/*
 * Encrypts and decrypts with keys kept in the shared SessionKeyStore singleton, and checks the
 * size of the output and the null results for bad input. tearDown empties the store after each
 * test so keys saved here never reach another test.
 */
package com.huawei.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCtrCipherTest {
    private final SessionKeyStore store = SessionKeyStore.getInstance();

    @After
    public void tearDown() {
        store.clearSessionKeys();
    }

    @Test
    public void payloadEncryptedWithTheStoredKeyDecryptsOnlyWithIt() {
        byte[] payload = "session payload".getBytes(StandardCharsets.UTF_8);
        store.saveSessionKey("peer", 4, SessionKeyStore.generateRandomBytes());
        byte[] sealed = AesCtrCipher.encrypt(payload, store.getSessionKey("peer", 4));
        // The output is a 16-byte prefix followed by ciphertext as long as the payload. Counter
        // mode adds no padding, so the 15-byte payload gives 31 bytes.
        assertEquals(16 + payload.length, sealed.length);
        assertArrayEquals(payload, AesCtrCipher.decrypt(sealed, store.getSessionKey("peer", 4)));
        // A different random key still decrypts without error but yields other bytes. Counter mode
        // checks no integrity, so a wrong key shows up only as wrong content.
        assertFalse(Arrays.equals(payload, AesCtrCipher.decrypt(sealed, SessionKeyStore.generateRandomBytes())));
    }

    @Test
    public void badKeysAndShortCipherTextGiveNull() {
        byte[] key = SessionKeyStore.generateRandomBytes();
        // A 32-byte key is refused with null.
        assertNull(AesCtrCipher.encrypt(new byte[4], new byte[32]));
        // An unknown device has no stored key, so the lookup gives null and encrypt gives null for
        // it.
        assertNull(AesCtrCipher.encrypt(new byte[4], store.getSessionKey("unknown", 4)));
        // Fifteen bytes cannot even hold the 16-byte prefix, so decrypt gives null before using
        // the key.
        assertNull(AesCtrCipher.decrypt(new byte[15], key));
        // An 8-byte key is refused even when the input is long enough.
        assertNull(AesCtrCipher.decrypt(new byte[20], new byte[8]));
    }
}
