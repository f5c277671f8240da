/*
 * Checks that SessionKeyStore keeps one key for each pair of device id and business id, replaces a
 * key on a second save, and deletes a key on request. It also checks that saving refuses short
 * keys and a null device. The store is a singleton, so tearDown clears it after each test.
 */
package com.huawei.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionKeyStoreTest {
    private final SessionKeyStore store = SessionKeyStore.getInstance();

    @After
    public void tearDown() {
        store.clearSessionKeys();
    }

    @Test
    public void keysAreKeptPerDeviceAndBusinessAndReplaced() {
        byte[] first = SessionKeyStore.generateRandomBytes();
        byte[] second = SessionKeyStore.generateRandomBytes();
        assertTrue(store.saveSessionKey("peer", 1, first));
        // A second save under the same pair also returns true and replaces the first key; it does
        // not keep both.
        assertTrue(store.saveSessionKey("peer", 1, second));
        assertArrayEquals(second, store.getSessionKey("peer", 1));
        // The same device under business 2 is a separate entry, so it has no key.
        assertNull(store.getSessionKey("peer", 2));
        store.deleteSessionKey("peer", 1);
        assertNull(store.getSessionKey("peer", 1));
    }

    @Test
    public void shortOrMissingKeysAreRefused() {
        // An 8-byte key is refused.
        assertFalse(store.saveSessionKey("peer", 1, new byte[8]));
        // A null device id is refused even with a 16-byte key.
        assertFalse(store.saveSessionKey(null, 1, new byte[16]));
    }
}
