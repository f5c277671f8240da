/*
 * Keeps AES keys in the Android keystore and uses them to encrypt and decrypt byte arrays, with a
 * fallback path for API levels below 23. Callers get the single instance from InstanceHolder and
 * call initKeyStore, which fills the shared keyStore field. On API 23 and up, generateSecretKey
 * stores a key under an alias and getSecretKey later reads it back from keyStore by that same
 * alias. encryptData writes the IV in front of the ciphertext, and decryptData splits the input
 * the same way. Each failure is logged, crypto failures are reported through HieventConnError, and
 * each is rethrown as one of the device exception types.
 */
package com.huawei.dmsdpdevice.keystore;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.huawei.common.crypto.SessionKeyStore;
import com.huawei.common.util.DmsdpLog;
import com.huawei.common.util.dfx.HieventConnError;
import com.huawei.dmsdpdevice.exception.DeviceConfigException;
import com.huawei.dmsdpdevice.exception.DeviceDataException;
import com.huawei.dmsdpdevice.exception.DeviceLinkException;
import com.huawei.dmsdpdevice.exception.DeviceSessionException;
import com.huawei.dmsdpdevice.exception.DeviceStateException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreManager {
    private static final String TAG = "KeyStoreManager";

    /**
     * Stays null until initKeyStore loads it, and getSecretKey on API 23 and up reads it directly,
     * so initKeyStore must succeed first.
     */
    public KeyStore keyStore = null;

    /**
     * Below API 23 this is the key that getSecretKey and generateSecretKey return.
     */
    private SecretKey secretKey = null;

    /**
     * Private, so the one instance comes from InstanceHolder.
     */
    private KeyStoreManager() {
    }

    /**
     * Sizes a buffer to 16 bytes, reseeds the generator with 64 bytes it produces itself, then
     * fills the buffer. Errors are logged and not thrown, so callers always get an array back.
     */
    private static byte[] getRandomBytes() {
        // random IV as long as the 16-byte template string
        byte[] randomBytes = new byte[0];
        try {
            randomBytes = new byte["IVIV000000000000".getBytes("UTF-8").length];
            SecureRandom sr = SecureRandom.getInstance("", "");
            sr.setSeed(sr.generateSeed(64));
            sr.nextBytes(randomBytes);
        } catch (NoSuchAlgorithmException | NoSuchProviderException
                | UnsupportedEncodingException exception) {
            DmsdpLog.logError(TAG, "getRandomBytes is error");
        }
        return randomBytes;
    }

    /**
     * Chooses its path by API level. On 23 and up it creates the key inside the platform keystore
     * under keyAlias, and each provider or parameter failure becomes a DeviceDataException that
     * names the alias.
     */
    public SecretKey generateSecretKey(String keyAlias) throws DeviceDataException {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                // Limits the key to GCM with no padding for both purposes, which matches the
                // AES/GCM/NoPadding cipher that encryptData and decryptData request.
                keyGenerator.init(
                        new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT
                            | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM")
                            .setEncryptionPaddings("NoPadding").build());
                return keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | ProviderException exception) {
                DmsdpLog.logError(TAG, "generateSecretKey exception: " + exception);
                throw new DeviceDataException("KeyStore generateSecretKey error, alias: " + keyAlias);
            }
        } else {
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                SecureRandom sr = SecureRandom.getInstance("", "");
                sr.setSeed(sr.generateSeed(keyAlias.getBytes("UTF-8").length));
                keyGen.init(128, sr);
                return secretKey;
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException
                | NoSuchProviderException exception) {
                DmsdpLog.logError(TAG, "generateSecretKey exception: " + exception);
                throw new DeviceDataException("KeyStore generateSecretKey error, alias: " + keyAlias);
            }
        }
    }

    /**
     * Only the first successful call loads the keystore, and later calls reuse the loaded
     * instance.
     */
    public void initKeyStore() throws DeviceLinkException {
        try {
            if (keyStore == null) {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The keystore has to be loaded before any lookup. AndroidKeyStore takes no input
                // stream, so null is passed.
                keyStore.load(null);
            }
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException
            | CertificateException certException) {
            // Clears the field so the next call tries again and does not keep a keystore that
            // failed to load.
            keyStore = null;
            DmsdpLog.logError(TAG, "initKeyStore exception: " + certException);
            throw new DeviceLinkException("KeyStore initKey error");
        }
    }

    /**
     * Looks up keyAlias in the loaded keystore on API 23 and up, and lookup errors are rethrown as
     * DeviceStateException.
     */
    public SecretKey getSecretKey(String keyAlias) throws DeviceStateException {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                } else {
                    DmsdpLog.logError(TAG, "getSecretKey KeyStore getEntry is null, alias: " + keyAlias);
                    return null;
                }
            } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException
                certException) {
                DmsdpLog.logError(TAG, "getSecretKey KeyStore getEntry exception");
                // Reports codes 2 and 1, the same pair that decryptData reports on failure.
                HieventConnError.reportPacakgeError(2, 1);
                throw new DeviceStateException("KeyStore getSecretKey error: " + keyAlias);
            }
        } else {
            if (secretKey != null) {
                return secretKey;
            } else {
                DmsdpLog.logError(TAG, "getSecretKey KeyStore getEntry is null, alias: " + keyAlias);
                return null;
            }
        }
    }

    /**
     * On API 23 and up, encrypts src with AES-GCM and returns the IV followed by the ciphertext,
     * which includes the authentication tag.
     */
    public static byte[] encryptData(byte[] src, SecretKey secretKey) throws DeviceSessionException {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Mode 1 is Cipher.ENCRYPT_MODE. No IV is passed, so the cipher picks a fresh one
                // and getIV reads it back.
                cipher.init(1, secretKey);
                byte[] iv = cipher.getIV();
                // A null IV or a null ciphertext gives an empty array instead of an exception.
                if (iv == null) {
                    return new byte[0];
                }
                byte[] cipherText = cipher.doFinal(src);
                if (cipherText == null) {
                    return new byte[0];
                } else {
                    // The IV comes first because decryptData takes the leading 12 bytes as the IV.
                    return SessionKeyStore.concat2(iv, new byte[][]{cipherText});
                }
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException exception) {
                DmsdpLog.logError(TAG, "encryptData encrypt exception");
                HieventConnError.reportPacakgeError(1, 1);
                throw new DeviceSessionException("KeyStore encrypt error");
            }
        } else {
            try {
                byte[] keyBytes = secretKey.getEncoded();
                SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
                // CBC with no padding needs src to be a whole number of 16-byte blocks. Otherwise
                // doFinal throws IllegalBlockSizeException, which is reported and rethrown as
                // DeviceSessionException.
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(1, key, new IvParameterSpec(getRandomBytes()));
                return cipher.doFinal(src);
            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException
                | BadPaddingException | IllegalBlockSizeException
                | InvalidAlgorithmParameterException exception) {
                DmsdpLog.logError(TAG, "encryptData encrypt exception");
                HieventConnError.reportPacakgeError(1, 1);
                throw new DeviceSessionException("KeyStore encrypt error");
            }
        }
    }

    /**
     * Reverses encryptData's layout. For example, a 40-byte input splits into a 12-byte IV and 28
     * bytes of ciphertext, and once the 16-byte tag is checked, 12 bytes of plaintext remain.
     */
    public static byte[] decryptData(byte[] cpText, SecretKey secretKey) throws DeviceConfigException {
        // The GCM path runs only when the input is longer than 12 bytes. Inputs of 12 bytes or
        // fewer go to the CBC branch even on API 23 and up.
        if (Build.VERSION.SDK_INT >= 23 && 12 < cpText.length) {
            int cipherTextLen = cpText.length - 12;
            byte[] iv = new byte[12];
            byte[] cipherText = new byte[cipherTextLen];
            System.arraycopy(cpText, 0, iv, 0, 12);
            System.arraycopy(cpText, 12, cipherText, 0, cipherTextLen);
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Mode 2 is Cipher.DECRYPT_MODE, and 128 is the tag length in bits. A tag mismatch
                // raises AEADBadTagException, a BadPaddingException, which is rethrown as
                // DeviceConfigException.
                cipher.init(2, secretKey, new GCMParameterSpec(128, iv));
                return cipher.doFinal(cipherText);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | InvalidAlgorithmParameterException | IllegalBlockSizeException
                | BadPaddingException exception) {
                DmsdpLog.logError(TAG, "decryptData KeyStore decrypt error invalid");
                HieventConnError.reportPacakgeError(2, 1);
                throw new DeviceConfigException("KeyStore decrypt error invalid");
            }
        } else {
            try {
                byte[] keyBytes = secretKey.getEncoded();
                SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
                // As in encryptData, cpText must be a multiple of 16 bytes long, or doFinal
                // throws.
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(2, key, new IvParameterSpec(getRandomBytes()));
                return cipher.doFinal(cpText);
            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException
                | BadPaddingException | IllegalBlockSizeException
                | InvalidAlgorithmParameterException ex) {
                DmsdpLog.logError(TAG, "decryptData KeyStore decrypt error invalid");
                HieventConnError.reportPacakgeError(2, 1);
                throw new DeviceConfigException("KeyStore decrypt error illegal");
            }
        }
    }

    /**
     * The JVM builds the single KeyStoreManager when InstanceHolder is first used, so getInstance
     * needs no locking.
     */
    public static final class InstanceHolder {
        private static final KeyStoreManager instance = new KeyStoreManager();

        public static KeyStoreManager getInstance() {
            return instance;
        }
    }
}
