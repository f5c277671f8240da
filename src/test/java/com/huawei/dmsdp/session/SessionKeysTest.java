/*
 * Creates two key pairs with SessionManagerProxy and computes the shared key from each side,
 * pairing one side's private key with the other side's public key. Both results must be the same
 * 32 bytes.
 */
package com.huawei.dmsdp.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.huawei.common.session.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionKeysTest {
    /**
     * Builds the input computeSharedKey takes: one side's private key with the peer's public key.
     */
    private static KeyPair mix(KeyPair own, KeyPair peer) {
        KeyPair pair = new KeyPair();
        pair.setPrivateKey(own.getPrivateKey());
        pair.setPublicKey(peer.getPublicKey());
        return pair;
    }

    @Test
    public void bothSidesDeriveTheSameSharedKey() {
        KeyPair local = SessionManagerProxy.createKeyPair();
        KeyPair remote = SessionManagerProxy.createKeyPair();

        byte[] localShared = SessionManagerProxy.computeSharedKey(mix(local, remote));
        byte[] remoteShared = SessionManagerProxy.computeSharedKey(mix(remote, local));

        assertEquals(32, localShared.length);
        assertArrayEquals(localShared, remoteShared);
    }
}
