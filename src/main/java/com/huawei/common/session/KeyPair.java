/*
 * Holds a 32-byte public key and a 32-byte private key, both zero-filled until they are set.
 * Getters return copies and setters store copies, so no caller ever holds the stored arrays
 * themselves.
 */
package com.huawei.common.session;

import com.huawei.common.util.DmsdpLog;

import java.util.Arrays;

public final class KeyPair
{
    private byte privateKey[];
    private byte publicKey[];

    public KeyPair()
    {
        publicKey = new byte[32];
        privateKey = new byte[32];
    }

    public final byte[] getPublicKey()
    {
        return Arrays.copyOf(publicKey, publicKey.length);
    }

    public final void setPublicKey(byte abyte0[])
    {
        // A null or wrongly sized input is logged and ignored, so the previous key stays in place.
        if(abyte0 == null) {
        	DmsdpLog.logError("OpensslKeyPair", "input public key is null");
            return;
        } else if(abyte0.length != 32) {
            DmsdpLog.logError("OpensslKeyPair", (new StringBuilder("input public key is invalid, len:")).append(abyte0.length).toString());
            return;
        } else {
        	this.publicKey = Arrays.copyOf(abyte0, abyte0.length);
            return;
        }
    }

    public final byte[] getPrivateKey()
    {
        return Arrays.copyOf(privateKey, privateKey.length);
    }

    public final void setPrivateKey(byte abyte0[])
    {
        // copyOf forces the length to 32 by truncating or zero-padding. For example, a 20-byte
        // input becomes those 20 bytes followed by 12 zero bytes. No length is rejected here,
        // unlike in setPublicKey.
        privateKey = Arrays.copyOf(abyte0, 32);
    }

}
