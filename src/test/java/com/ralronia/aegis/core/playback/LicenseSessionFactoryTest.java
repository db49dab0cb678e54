/*
 * Calls LicenseSessionFactory.executeKeyRequest directly with a fixed challenge and checks what is
 * posted and what comes back. One test sends a Widevine request to the shared local server, which
 * refuses it, then unpacks the base64 token in the logged body to check each request field.
 * Another test answers from its own server with a licence wrapped by RSA-OAEP and AES-CBC and
 * checks the decrypted bytes. The last covers expired keys and a licence host the factory does not
 * accept. Listener callbacks are collected in reported, so each test can check exactly which
 * reports were made.
 */
package com.ralronia.aegis.core.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.drm.DrmCallbackConfig;
import com.ralronia.aegis.core.session.SessionFactory;
import com.ralronia.aegis.core.tracking.AnalyticsSessionTracker;
import com.ralronia.aegis.testing.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.security.KeyFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseSessionFactoryTest {

    /**
     * The challenge is sent as licenseRequest in base64 and is only compared in that form.
     */
    private static final byte[] CHALLENGE = {8, 1, 18, 3, 4, 5};

    /**
     * Entries are "code message" from reportError and "mediaId sdkVersion" from reportLicense. The
     * list starts empty for each test because JUnit creates a new instance per test.
     */
    private final List<String> reported = new ArrayList<>();

    /**
     * Only the key-expiry flag, OTP, playbackInfo and licence URL vary. The package name, page
     * href and the tracker's "flags-1" are fixed so the request fields can be checked against
     * them.
     */
    private LicenseSessionFactory factory(boolean keysExpired, String otp, String playbackInfo, String licenceUrl) {
        Context context = RuntimeEnvironment.getApplication();
        return new LicenseSessionFactory(context, "com.example.host", keysExpired, true, otp, playbackInfo,
                "stub-drm-1", new DrmCallbackConfig(context, otp, null, null, false), licenceUrl,
                new ArrayList(), null, new LicenseSessionFactory.LicenseEventListener() {
                    @Override
                    public void reportError(String sessionId, String errorMsg, int errorCode, boolean setScore) {
                        reported.add(errorCode + " " + errorMsg);
                    }

                    @Override
                    public void reportLicense(boolean offline, String mediaId, String devId, String responseData,
                                              long reqTime, String sdkVersion) {
                        reported.add(mediaId + " " + sdkVersion);
                    }
                }, "https://host.example/page", "view-1", new AnalyticsSessionTracker("flags-1"), null);
    }

    /**
     * The factory's DrmRequestException arrives as the cause of a MediaDrmCallbackException. The
     * cast fails with ClassCastException if any other cause is thrown.
     */
    private static LicenseSessionFactory.DrmRequestException keyRequestError(LicenseSessionFactory factory) {
        MediaDrmCallbackException e = assertThrows(MediaDrmCallbackException.class, () -> factory.executeKeyRequest(
                C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(CHALLENGE, "", ExoMediaDrm.KeyRequest.REQUEST_TYPE_INITIAL)));
        return (LicenseSessionFactory.DrmRequestException) e.getCause();
    }

    @Test
    public void postsWrappedRequestAndTurnsRefusalIntoItsCode() throws Exception {
        try (StubServer stub = StubServer.start()) {
            JSONObject credentials = stub.credentials("stub-drm-1");
            String licenceUrl;
            // Fetches the clip's metadata from the server, so that LicenseValidator supplies the
            // licence server URL used for the request.
            try (java.io.InputStream in = new URL(stub.base + "/api/meta/stub-drm-1").openStream()) {
                licenceUrl = new LicenseValidator(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getLicenseServers();
            }
            String otp = credentials.getString("otp");
            String playbackInfo = credentials.getString("playbackInfo");

            LicenseSessionFactory.DrmRequestException refusal = keyRequestError(factory(false, otp, playbackInfo, licenceUrl));

            assertEquals(2005, refusal.code);
            assertEquals(403, refusal.subCode);
            assertFalse(refusal.retryable);
            // Exactly one report is made: the error, carrying the refusal's own message. There is
            // no licence report.
            assertEquals(List.of("2005 " + refusal.message), reported);

            // The server logs each request as JSON with its body. That body holds a token that is
            // base64 of the JSON licence request.
            String line = stub.received().stream().filter(l -> l.contains("/api/lic/")).findFirst().get();
            String token = new JSONObject(new JSONObject(line).getString("body")).getString("token");
            JSONObject request = new JSONObject(new String(Base64.decode(token, Base64.DEFAULT), StandardCharsets.UTF_8));
            assertEquals(otp, request.getString("otp"));
            assertEquals(playbackInfo, request.getString("playbackInfo"));
            assertEquals("com.example.host", request.getString("packageName"));
            assertEquals("wv", request.getString("tech"));
            assertEquals("https://host.example/page", request.getString("href"));
            // The challenge must appear as base64 with NO_WRAP.
            assertEquals(Base64.encodeToString(CHALLENGE, Base64.NO_WRAP), request.getString("licenseRequest"));
            assertTrue(request.getBoolean("skippedIntegrity"));
            assertEquals("flags-1", request.getString("meta"));
            // Only the presence of the certificate chain and signature is checked, since their
            // values are not fixed.
            assertTrue(request.has("androidCertChain") && request.has("androidPayloadSign"));
            assertEquals(SessionFactory.getSdkId(), request.getString("csId"));
        }
    }

    /** A licence server that answers with the licence encrypted to the request's public key. */
    @Test
    public void decryptsAnEncryptedLicence() throws Exception {
        byte[] licence = {10, 20, 30, 40};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            try {
                String token = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getString("token");
                // java.util.Base64's basic decoder rejects line breaks, so this also requires the
                // token to be unwrapped base64.
                JSONObject request = new JSONObject(new String(java.util.Base64.getDecoder().decode(token), StandardCharsets.UTF_8));
                // The first entry of the certificate chain is used as an X.509-encoded RSA public
                // key.
                byte[] publicKey = java.util.Base64.getDecoder().decode(
                        new JSONArray(request.getString("androidCertChain")).getString(0));
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)),
                        new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
                byte[] key = new byte[16];
                byte[] iv = new byte[16];
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
                // The reply carries three base64 values under eLicense: the RSA-encrypted AES key,
                // the IV and the AES ciphertext of the licence.
                byte[] reply = new JSONObject().put("eLicense", new JSONObject().put("key", b64.encodeToString(rsa.doFinal(key)))
                        .put("iv", b64.encodeToString(iv)).put("ct", b64.encodeToString(aes.doFinal(licence))))
                        .toString().getBytes(StandardCharsets.UTF_8);
                // The asserted "v-9 7" shows the factory reports this header's value as the SDK
                // version, next to the video id from playbackInfo.
                ex.getResponseHeaders().add("vdo-version", "7");
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
            } catch (Exception e) {
                // Any failure in parsing or encryption answers 500 with no body, and the assert on
                // the licence bytes then fails.
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        server.start();
        // The licence comes from this local server although the licence URL names another host, so
        // the request goes to the base set by aegis.server. The property is cleared in finally.
        System.setProperty("aegis.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // playbackInfo is base64 of JSON whose videoId is the media id that gets reported.
            String playbackInfo = Base64.encodeToString("{\"videoId\":\"v-9\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            byte[] got = factory(false, "otp-9", playbackInfo, "https://license.video.example/wv").executeKeyRequest(
                    C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(CHALLENGE, "", ExoMediaDrm.KeyRequest.REQUEST_TYPE_INITIAL));
            assertArrayEquals(licence, got);
            assertEquals(List.of("v-9 7"), reported);
        } finally {
            System.clearProperty("aegis.server");
            server.stop(0);
        }
    }

    @Test
    public void expiredKeysAndForeignLicenceHostsAreNotRequested() {
        MediaDrmCallbackException expired = assertThrows(MediaDrmCallbackException.class,
                () -> factory(true, "otp", "pb", "https://license.video.example/wv").executeKeyRequest(C.WIDEVINE_UUID,
                        new ExoMediaDrm.KeyRequest(CHALLENGE, "", ExoMediaDrm.KeyRequest.REQUEST_TYPE_INITIAL)));
        // With the key-expiry flag set, the call fails with KeysExpiredException as the cause.
        assertTrue(expired.getCause() instanceof KeysExpiredException);

        String playbackInfo = Base64.encodeToString("{\"videoId\":\"v\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // A licence URL on a host other than license.video.example fails as a retryable error
        // whose cause says "Invalid key request".
        LicenseSessionFactory.DrmRequestException foreign =
                keyRequestError(factory(false, "otp", playbackInfo, "https://license.elsewhere.example/wv"));
        assertEquals("Invalid key request", foreign.getCause().getMessage());
        assertTrue(foreign.retryable);
    }
}
