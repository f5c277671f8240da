// Stand-in for the AiLife core service of the home-device framework app
// (com.huawei.hilink.framework/com.huawei.hilink.framework.aidl.AiLifeCoreService): it keeps the
// homes, the devices of each home and the devices in local range that it is given, and answers
// every IAiLifeCoreService call through the caller's ICommCallback. A local command to the "dmsdp"
// plugin is answered as the home device's plugin does, for the devices it holds (of its homes or in
// range; another device is unreachable and the command fails, as does one without a transId): key
// negotiation (1) with a key pair of its own (X25519, the pairing's key), kit auth (4) with the
// device's answer, sealed with that key (agreed unless the host's part sets another status and
// policy), port negotiation (2) with a port of the pairing, disconnect (3) ends the pairing.
package com.huawei.hilink.framework.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AiLifeCoreService extends Service {
    /**
     * Homes of the signed-in account.
     */
    public static final List<Map<String, Object>> HOMES = new CopyOnWriteArrayList<>();

    /**
     * Devices of each home, by home id.
     */
    public static final Map<String, List<Map<String, Object>>> DEVICES = new ConcurrentHashMap<>();

    /**
     * Devices in local range, each as the JSON text it reports to a scan.
     */
    public static final List<String> NEARBY = new CopyOnWriteArrayList<>();

    /**
     * What an X25519 public key's X.509 encoding holds before its 32 key bytes.
     */
    private static final byte[] X25519_PREFIX = HexFormat.of().parseHex("302a300506032b656e032100");

    /**
     * The kit auth answer of the device's plugin: its status and policy.
     */
    private static volatile int[] authAnswer = {0, 0};

    private final Set<String> scans = ConcurrentHashMap.newKeySet();

    /**
     * The key of each pairing of the home device's plugin, by the transId of its key negotiation.
     */
    private final Map<String, byte[]> pairings = new ConcurrentHashMap<>();

    /**
     * The port that the device's plugin opens for its next pairing.
     */
    private final AtomicInteger nextPort = new AtomicInteger(50000);

    /**
     * The host's part: the kit auth answer of the home device's plugin, as status and policy (0, 0
     * agreed; -1, 1 not certified, the phone's user decides; -1, 2 not certified, refused).
     */
    public static void setAuthAnswer(int status, int policy) {
        authAnswer = new int[] {status, policy};
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CoreBinder(intent.getIntExtra("clientVersion", 0));
    }

    private final class CoreBinder extends IAiLifeCoreService.Stub {
        private final int version;

        CoreBinder(int version) {
            this.version = version;
        }

        @Override
        public int getCount() {
            return version;
        }

        @Override
        public void update(ICommCallback callback) throws RemoteException {
            callback.onCommMessage(getPackageName(), 0, "", "");
        }

        @Override
        public void lookup(String clientInfo, ICommCallback callback) throws RemoteException {
            callback.onCommMessage(getPackageName(), 0, "", clientInfo);
        }

        @Override
        public void unbind(String scanId, ICommCallback callback) throws RemoteException {
            if (scans.remove(scanId)) {
                callback.onCommMessage(getPackageName(), 0, "stop scan success", "");
            } else {
                callback.onCommMessage(getPackageName(), -1, "no such scan", "");
            }
        }

        @Override
        public void dispatch(int source, String homeId, ICommCallback callback) throws RemoteException {
            List<Map<String, Object>> devices = DEVICES.get(homeId);
            callback.onCommMessage(getPackageName(), 0, "",
                JSON.toJSONString(devices == null ? new ArrayList<>() : devices));
        }

        @Override
        public void dispatch(ICommCallback callback) throws RemoteException {
            callback.onCommMessage(getPackageName(), 0, "", JSON.toJSONString(HOMES));
        }

        @Override
        public void sendLocalCommand(String command, ICommCallback callback) throws RemoteException {
            JSONObject request;
            try {
                request = JSON.parseObject(command);
            } catch (JSONException e) {
                request = null;
            }
            if (request == null || !request.containsKey("plugin")) {
                callback.onCommMessage(getPackageName(), -4, "params is invalid", null);
                return;
            }
            JSONObject data;
            try {
                data = JSON.parseObject(request.getString("data"));
            } catch (JSONException e) {
                data = null;
            }
            int commandType = request.getIntValue("commandType");
            JSONObject answer = data == null || !"dmsdp".equals(request.getString("plugin")) ? null
                : plugin(commandType, request.getString("deviceId"), data);
            if (answer == null) {
                callback.onCommMessage(getPackageName(), -1, "command failed", null);
                return;
            }
            answer.put("transId", data.getString("transId"));
            answer.put("version", 2);
            JSONObject result = new JSONObject();
            result.put("errcode", 0);
            result.put("plugin", request.getString("plugin"));
            result.put("cmdType", commandType);
            result.put("data", answer);
            callback.onCommMessage(getPackageName(), 0, "", result.toJSONString());
        }

        @Override
        public void k(String scanParams, ICommCallback callback) throws RemoteException {
            String scanId = UUID.randomUUID().toString();
            scans.add(scanId);
            callback.onCommMessage(getPackageName(), 9104, "", JSON.toJSONString(new String[] {scanId}));
            callback.onCommMessage(getPackageName(), 9101, "", JSON.toJSONString(NEARBY));
        }
    }

    /**
     * The home device's plugin: the data of its answer to the command, null where it fails.
     */
    private JSONObject plugin(int commandType, String deviceId, JSONObject data) {
        String transId = data.getString("transId");
        if (transId == null || deviceId == null || !holds(deviceId)) {
            return null;
        }
        JSONObject answer = new JSONObject();
        byte[] key = pairings.get(transId);
        try {
            switch (commandType) {
                case 1:
                    byte[] ownKey = negotiate(transId, HexFormat.of().parseHex(data.getString("publicKey")));
                    answer.put("state", ownKey == null ? 2 : 0);
                    answer.put("publicKey", HexFormat.of().formatHex(ownKey == null ? new byte[0] : ownKey));
                    answer.put("len", ownKey == null ? 0 : ownKey.length);
                    return answer;
                case 4:
                    // the request is the pairing's key sealing four zero bytes
                    if (key == null || !Arrays.equals(new byte[4],
                        open(key, HexFormat.of().parseHex(data.getString("kitAuthRequest"))))) {
                        return null;
                    }
                    // the status and policy; a refusal outright (policy 2) ends the pairing
                    int[] auth = authAnswer;
                    if (auth[0] != 0 && auth[1] == 2) {
                        pairings.remove(transId);
                    }
                    ByteBuffer status = ByteBuffer.allocate(8).putInt(auth[0]).putInt(auth[1]);
                    answer.put("kitAuthResponse", HexFormat.of().formatHex(seal(key, status.array())));
                    return answer;
                case 2:
                    // the pairing's peer names this device, sealed with the pairing's key
                    if (key == null || !new String(open(key, HexFormat.of().parseHex(data.getString("remoteDeviceId"))),
                        StandardCharsets.UTF_8).equals(deviceId)) {
                        return null;
                    }
                    answer.put("port", nextPort.getAndIncrement());
                    return answer;
                case 3:
                    pairings.remove(transId);
                    return answer;
                default:
                    return null;
            }
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Whether the device is one of the homes' devices or in range.
     */
    private static boolean holds(String deviceId) {
        for (List<Map<String, Object>> devices : DEVICES.values()) {
            for (Map<String, Object> device : devices) {
                if (deviceId.equals(device.get("devId"))) {
                    return true;
                }
            }
        }
        for (String nearby : NEARBY) {
            try {
                JSONObject device = JSON.parseObject(nearby);
                if (device != null && deviceId.equals(device.getString("deviceId"))) {
                    return true;
                }
            } catch (JSONException e) {
                // an entry that is no JSON object names no device
            }
        }
        return false;
    }

    /**
     * X25519 with a key pair of the device's own: keeps the pairing's key and gives the own public
     * key, or null where the peer's key is no X25519 key.
     */
    private byte[] negotiate(String transId, byte[] peerKey) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("X25519");
            KeyPair own = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(own.getPrivate());
            byte[] encoded = Arrays.copyOf(X25519_PREFIX, X25519_PREFIX.length + peerKey.length);
            System.arraycopy(peerKey, 0, encoded, X25519_PREFIX.length, peerKey.length);
            // the peer's key is read by the provider that made the own pair
            agreement.doPhase(KeyFactory.getInstance("X25519", generator.getProvider())
                .generatePublic(new X509EncodedKeySpec(encoded)), true);
            pairings.put(transId, agreement.generateSecret());
            byte[] ownEncoded = own.getPublic().getEncoded();
            return Arrays.copyOfRange(ownEncoded, X25519_PREFIX.length, ownEncoded.length);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * AES-CTR with the first 16 bytes of the pairing's key: a fresh IV, then the ciphertext.
     */
    private static byte[] seal(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    private static byte[] open(byte[] key, byte[] sealed) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"),
            new IvParameterSpec(sealed, 0, 16));
        return cipher.doFinal(sealed, 16, sealed.length - 16);
    }
}
