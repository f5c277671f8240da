/*
 * Encrypts and decrypts byte arrays with AES-128 in CTR mode, framing each message as a random
 * 16-byte IV followed by the ciphertext so decrypt can recover the IV from the same buffer. Both
 * methods check their inputs first and return null instead of throwing. Each failure is logged,
 * and JCE exceptions are also reported through HieventConnError. The IV and the byte joining come
 * from SessionKeyStore's static helpers, while the key is passed in by the caller, so both sides
 * must use the same 16-byte key.
 */
package com.huawei.common.crypto;

import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.dfx.HieventConnError;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCtrCipher {
    private static final String TAG = "AesCtrAlgorithm";

    // Output is the 16-byte IV followed by the ciphertext.
    public static byte[] encrypt(byte[] data, byte[] secureKey) {
        if (data == null) {
            DmsdpLog.logError(TAG, "encrypt data is null");
            return null;
        }
        if (secureKey == null) {
            DmsdpLog.logError(TAG, "encrypt secureKey is null");
            return null;
        }
        // Only 16-byte keys pass, so the cipher always runs as AES-128; 24- or 32-byte keys are
        // rejected here even though AES itself accepts them.
        if (secureKey.length != 16) {
            DmsdpLog.logError(TAG, "encrypt secureKey length is not 16byte, secureKey: " + secureKey.length);
            return null;
        }
        try {
            // A fresh random IV on every call keeps the CTR keystream from repeating under the
            // same key.
            byte[] iv = SessionKeyStore.generateRandomBytes();
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(secureKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            // CTR with NoPadding keeps the ciphertext the same length as the input, so the result
            // is 16 + data.length bytes: 5 bytes of data give 21 bytes, and empty data gives just
            // the 16-byte IV.
            return SessionKeyStore.concat2(iv, cipher.doFinal(data));
        } catch (NoSuchAlgorithmException e) {
            // The first argument is 1 in every encrypt catch and 2 in every decrypt catch, and the
            // second differs per exception type, so each failure gets its own report pair.
            HieventConnError.reportPacakgeError(1, 1);
            DmsdpLog.logError(TAG, "encrypt it isn't support this algorithm, error: " + e.getLocalizedMessage());
        } catch (InvalidKeyException e) {
            HieventConnError.reportPacakgeError(1, 3);
            DmsdpLog.logError(TAG, "encrypt security key is invalid, error: " + e.getLocalizedMessage());
        } catch (InvalidAlgorithmParameterException e) {
            HieventConnError.reportPacakgeError(1, 6);
            DmsdpLog.logError(TAG, "encrypt algorithm parameter is invalid, error: " + e.getLocalizedMessage());
        } catch (NoSuchPaddingException e) {
            HieventConnError.reportPacakgeError(1, 2);
            DmsdpLog.logError(TAG, "encrypt padding is invalid, error: " + e.getLocalizedMessage());
        } catch (BadPaddingException e) {
            HieventConnError.reportPacakgeError(1, 5);
            DmsdpLog.logError(TAG, "encrypt bad padding, error: " + e.getLocalizedMessage());
        } catch (IllegalBlockSizeException e) {
            HieventConnError.reportPacakgeError(1, 4);
            DmsdpLog.logError(TAG, "encrypt illegal block size, error: " + e.getLocalizedMessage());
        }
        // Reached only after a catch above, so null means either rejected input or a cipher
        // failure, and the return value alone does not say which.
        return null;
    }

    // Input is expected as the 16-byte IV followed by the ciphertext.
    public static byte[] decrypt(byte[] encryptData, byte[] secureKey) {
        if (encryptData == null) {
            DmsdpLog.logError(TAG, "decrypt encryptData is null");
            return null;
        }
        if (secureKey == null) {
            DmsdpLog.logError(TAG, "decrypt secureKey is null");
            return null;
        }
        if (secureKey.length != 16) {
            DmsdpLog.logError(TAG, "decrypt secureKey length is not 16byte secureKey: " + secureKey.length);
            return null;
        }
        // A buffer shorter than the IV cannot be split. Exactly 16 bytes passes, gives an empty
        // ciphertext, and decrypts to an empty array.
        if (encryptData.length < 16) {
            DmsdpLog.logError(TAG, "decrypt ciperText's length < 16");
            return null;
        }
        try {
            // Splits the frame written by encrypt: bytes 0 to 15 are the IV and the rest is
            // ciphertext, so a 21-byte input gives a 5-byte ciphertext.
            byte[] mIv = new byte[16];
            byte[] mCipherText = new byte[encryptData.length - 16];
            System.arraycopy(encryptData, 0, mIv, 0, 16);
            System.arraycopy(encryptData, 16, mCipherText, 0,
                encryptData.length - 16);

            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(secureKey, "AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(mIv));
            // CTR carries no authentication, so a wrong key or altered bytes give wrong plaintext
            // of the same length rather than an exception.
            return cipher.doFinal(mCipherText);
        } catch (NoSuchAlgorithmException e) {
            HieventConnError.reportPacakgeError(2, 1);
            DmsdpLog.logError(TAG, "decrypt it isn't support this algorithm, error: " + e.getLocalizedMessage());
        } catch (InvalidKeyException e) {
            HieventConnError.reportPacakgeError(2, 3);
            DmsdpLog.logError(TAG, "decrypt security key is invalid, error: " + e.getLocalizedMessage());
        } catch (InvalidAlgorithmParameterException e) {
            HieventConnError.reportPacakgeError(2, 6);
            DmsdpLog.logError(TAG, "decrypt algorithm parameter is invalid, error: " + e.getLocalizedMessage());
        } catch (NoSuchPaddingException e) {
            HieventConnError.reportPacakgeError(2, 2);
            DmsdpLog.logError(TAG, "decrypt padding is invalid, error: " + e.getLocalizedMessage());
        } catch (BadPaddingException e) {
            HieventConnError.reportPacakgeError(2, 5);
            DmsdpLog.logError(TAG, "decrypt bad padding, error: " + e.getLocalizedMessage());
        } catch (IllegalBlockSizeException e) {
            HieventConnError.reportPacakgeError(2, 4);
            DmsdpLog.logError(TAG, "decrypt illegal block size, error: " + e.getLocalizedMessage());
        }
        return null;
    }
}
