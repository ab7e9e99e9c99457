/*
 * Stand-in for the security center's confidential-computing client (outside code that cannot be
 * had): a session encrypts data for the backend with a fresh AES-GCM key, which it wraps with the
 * confidential service's RSA public key, so only the holder of that service's private key can read it.
 */
package com.miui.securitycenter.confidentialcomputing;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class ConfidentialClient {
    private static KeyPair serviceKeys;

    public ConfidentialClient(Context context) {
    }

    private static synchronized KeyPair serviceKeys() throws GeneralSecurityException {
        if (serviceKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            serviceKeys = generator.generateKeyPair();
        }
        return serviceKeys;
    }

    /** The flag picks a kind of session; this stand-in has one kind and ignores it. */
    public Session openSession(boolean flag) throws ConfidentialComputingException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            return new Session(generator.generateKey(), serviceKeys());
        } catch (GeneralSecurityException e) {
            throw new ConfidentialComputingException("openSession", e);
        }
    }

    public static final class Session implements AutoCloseable {
        private SecretKey key;
        private final byte[] wrappedKey;

        Session(SecretKey key, KeyPair service) throws GeneralSecurityException {
            this.key = key;
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.WRAP_MODE, service.getPublic());
            wrappedKey = rsa.wrap(key);
        }

        public Encrypted encrypt(byte[] data) throws ConfidentialComputingException {
            if (key == null) {
                throw new ConfidentialComputingException("session closed", null);
            }
            try {
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
                aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                return new Encrypted(wrappedKey, iv, aes.doFinal(data));
            } catch (GeneralSecurityException e) {
                throw new ConfidentialComputingException("encrypt", e);
            }
        }

        @Override
        public void close() {
            key = null;
        }
    }

    public static final class Encrypted {
        private final byte[] wrappedKey;
        private final byte[] iv;
        private final byte[] cipherText;

        Encrypted(byte[] wrappedKey, byte[] iv, byte[] cipherText) {
            this.wrappedKey = wrappedKey;
            this.iv = iv;
            this.cipherText = cipherText;
        }

        public String toJson() throws JSONException {
            Base64.Encoder b64 = Base64.getEncoder();
            return new JSONObject()
                    .put("encryptedKey", b64.encodeToString(wrappedKey))
                    .put("iv", b64.encodeToString(iv))
                    .put("data", b64.encodeToString(cipherText))
                    .toString();
        }
    }
}
