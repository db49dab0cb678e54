package com.ralronia.aegis.core.crypto;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of the encrypted licence exchange. Each instance (one per licence request) makes a
 * fresh RSA-2048 key pair. The request carries its certificate chain ({@link #getCertChain()},
 * "androidCertChain") and a SHA256withRSA signature over the normalised request ({@link #sign},
 * "androidPayloadSign"); the server may then answer with "eLicense": {key, iv, ct}, where key is
 * an AES key encrypted to the client's public key with RSA-OAEP (SHA-256, MGF1-SHA1) and ct the
 * licence encrypted with that key (AES/CBC/PKCS5Padding for a 16-byte iv, AES/GCM with a 128-bit
 * tag otherwise). {@link #decrypt} returns the licence in base64, as the "license" field holds it.
 *
 * On Android (API 23+) the key lives in the AndroidKeyStore, so the chain is the keystore's
 * X.509 chain: a key attestation chain whose challenge is SHA-256 of the playback token (API 24+,
 * where the device supports it), else the keystore's self-signed certificate. Where there is no
 * AndroidKeyStore (older devices, the JVM), the key is a software key and, since no JDK/Android
 * API builds an X.509 certificate without BouncyCastle, the chain holds the public key itself
 * (base64 X.509 SubjectPublicKeyInfo DER).
 */
public final class LicenseCrypto {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String ALIAS_PREFIX = "aegis_licence_";
    /**
     * Ten minutes, that is 600,000 ms. Older keys are deleted when the next instance is made.
     */
    private static final long STALE_KEY_MS = 10 * 60 * 1000L;
    private static final String RSA_OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    /**
     * Set explicitly so the MGF1 digest does not depend on the provider's default for this
     * transformation; the server must use SHA-256 with MGF1-SHA1 as well.
     */
    private static final OAEPParameterSpec OAEP_SPEC = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    private final PrivateKey privateKey;
    private final String certChain;

    public LicenseCrypto(String otp) throws GeneralSecurityException, IOException {
        // The token becomes the attestation challenge, so an empty one is refused before any key
        // is made.
        if (otp == null || otp.isEmpty()) {
            throw new IllegalArgumentException("playback token required");
        }
        // Hashing gives a fixed 32-byte challenge, whatever the token's length.
        byte[] challenge = MessageDigest.getInstance("SHA-256")
                .digest(otp.getBytes(StandardCharsets.UTF_8));

        List<byte[]> chain = new ArrayList<>();
        KeyStore keyStore = openAndroidKeyStore();
        if (keyStore != null) {
            // Cleanup runs before the new key is added, so the keystore does not grow by one entry
            // for each request.
            removeStaleKeys(keyStore);
            // A random alias per instance means requests running at the same time never replace
            // each other's key.
            String alias = ALIAS_PREFIX + UUID.randomUUID();
            KeyPair keyPair;
            try {
                // Attestation failures arrive as the unchecked ProviderException as well as
                // checked exceptions, and both take the fallback. If the retry also throws, the
                // constructor fails.
                keyPair = generateInKeyStore(alias, challenge);
            } catch (ProviderException | GeneralSecurityException e) {
                // No key attestation on this device: the keystore's self-signed certificate.
                keyPair = generateInKeyStore(alias, null);
            }
            privateKey = keyPair.getPrivate();
            // This is the keystore's chain, leaf first: several certificates with attestation, or
            // the one self-signed certificate without it.
            for (Certificate certificate : keyStore.getCertificateChain(alias)) {
                chain.add(certificate.getEncoded());
            }
        } else {
            // The software key exists only in this instance's memory, so there is nothing stored
            // to clean up.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            privateKey = keyPair.getPrivate();
            // getEncoded on a public key gives its X.509 SubjectPublicKeyInfo DER.
            chain.add(keyPair.getPublic().getEncoded());
        }

        // Base64 needs no JSON escaping, so the array is written directly.
        StringBuilder json = new StringBuilder("[");
        for (byte[] der : chain) {
            // A comma goes before every entry but the first, since length > 1 means something
            // follows "[". For example, two entries give ["A","B"].
            if (json.length() > 1) json.append(',');
            json.append('"').append(Base64.encodeToString(der, Base64.NO_WRAP)).append('"');
        }
        certChain = json.append(']').toString();
    }

    /** JSON array text of base64 DER entries, leaf first. */
    public String getCertChain() {
        return certChain;
    }

    /** Base64 SHA256withRSA (PKCS#1 v1.5) signature over the UTF-8 bytes of data. */
    public String sign(String data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        // The signature covers exactly these UTF-8 bytes, so the server must verify the same
        // normalised text.
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * Opens the {key, iv, ct} envelope (all base64) and returns the plaintext licence in base64.
     * A failure throws IllegalStateException (its caller declares only JSONException).
     */
    public String decrypt(String key, String iv, String ct) {
        try {
            Cipher rsa = Cipher.getInstance(RSA_OAEP);
            rsa.init(Cipher.DECRYPT_MODE, privateKey, OAEP_SPEC);
            // RSA-OAEP unwraps the AES key; its length (16, 24 or 32 bytes) chooses AES-128, 192
            // or 256.
            SecretKeySpec aesKey = new SecretKeySpec(rsa.doFinal(Base64.decode(key, Base64.DEFAULT)), "AES");

            byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
            Cipher aes;
            // The IV length chooses the mode: 16 bytes means CBC, and any other length means GCM,
            // where the 128-bit tag ends ct and is checked by doFinal.
            if (ivBytes.length == 16) {
                aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(ivBytes));
            } else {
                aes = Cipher.getInstance("AES/GCM/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, ivBytes));
            }
            byte[] licence = aes.doFinal(Base64.decode(ct, Base64.DEFAULT));
            // Re-encoded with NO_WRAP, in the form the "license" field holds.
            return Base64.encodeToString(licence, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on bad input, so every failure here
            // comes out as this one type.
            throw new IllegalStateException("licence decryption failed", e);
        }
    }

    /** The AndroidKeyStore on API 23+, or null where there is none (older devices, the JVM). */
    private static KeyStore openAndroidKeyStore() {
        KeyStore keyStore;
        try {
            // Fails where no AndroidKeyStore provider exists, for example on the JVM.
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        } catch (GeneralSecurityException e) {
            return null;
        }
        // KeyGenParameterSpec needs API 23, so an older device is treated as having no keystore
        // even if the provider exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        try {
            // The AndroidKeyStore is opened with load(null); it has no file and no password.
            keyStore.load(null);
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    private static KeyPair generateInKeyStore(String alias, byte[] challenge)
            throws GeneralSecurityException {
        // One key both signs the request and unwraps the AES key. The digest and paddings must
        // match those used in sign and decrypt, or the keystore refuses the operation.
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
        // Attestation challenges exist from API 24 on; below that, and on the fallback, the key
        // has only the self-signed certificate.
        if (challenge != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spec.setAttestationChallenge(challenge);
        }
        KeyPairGenerator generator =
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
        generator.initialize(spec.build());
        return generator.generateKeyPair();
    }

    /** Deletes keys of earlier requests; keys younger than STALE_KEY_MS may still be in use. */
    private static void removeStaleKeys(KeyStore keyStore) {
        // A failed cleanup is ignored, so it never stops the new key from being made.
        try {
            long now = System.currentTimeMillis();
            List<String> stale = new ArrayList<>();
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                // Only this class's keys are checked; other aliases of the app are left alone.
                if (!alias.startsWith(ALIAS_PREFIX)) continue;
                Date created = keyStore.getCreationDate(alias);
                // A key with no creation date is kept.
                if (created != null && now - created.getTime() > STALE_KEY_MS) stale.add(alias);
            }
            // Deleted after the walk, so the alias enumeration is not changed while it is in use.
            for (String alias : stale) keyStore.deleteEntry(alias);
        } catch (GeneralSecurityException ignore) {
        }
    }
}
