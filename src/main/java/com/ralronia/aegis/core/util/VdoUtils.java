/*
 * Static helpers for a Media3-based player: they parse server JSON (annotations, text overlays,
 * error bodies, string lists), build and decrypt the Widevine license exchange, probe the device's
 * DRM and secure decoders, and turn player, track and network values into labels. The only shared
 * state is the constant hex digit table, so every method can be called from any thread in any
 * order. Some helpers build on others: getSecurityLevel reads the output of base64ToBinary,
 * buildLicenseRequest uses isJwt and normalizeJson before signing, createTrack combines
 * packIndices with mapTrackType, and isPlayingWith relies on getPlaybackInfo. The logInfo,
 * logError and logWarning helpers have empty bodies, so any message passed through them is
 * dropped.
 */
package com.ralronia.aegis.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralronia.aegis.core.cache.UserAgent;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.crypto.LicenseCrypto;
import com.ralronia.aegis.core.integrity.AttestationResult;
import com.ralronia.aegis.core.tracking.AnalyticsSessionTracker;
import com.ralronia.aegis.core.mediainfo.MediaItemInfo;
import com.ralronia.aegis.core.playback.LicenseSessionFactory;
import com.ralronia.aegis.core.session.SessionFactory;
import com.ralronia.aegis.core.annotations.VideoAnnotation;
import com.ralronia.aegis.core.watermark.SubtitleEntry;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and being abstract it cannot be instantiated directly.
 */
@SuppressWarnings("unused")
public abstract class VdoUtils {

    /**
     * Convert a base64 string to a binary string
     * @param base64 byte array encoded in base64 format
     * @return the converted binary string
     */
    public static String base64ToBinary(String base64) {
        // The decoded bytes become lowercase hex and are then parsed as one int, so the result is
        // that number in base 2 with no leading zeros. For example, the single byte 0x0F gives
        // "0f", then 15, then "1111", so bit positions count from the highest set bit.
        byte[] bytes = Base64.decode(base64.getBytes(), Base64.NO_WRAP);
        String hexString = toHexString(bytes);
        return Integer.toBinaryString(Integer.parseInt(hexString, 16));
    }

    /**
     * Compares only the first two dot-separated components, and each string needs a second dot
     * after its minor part. For example, "1.8.0" against "1.8.3" gives true, and against "1.9.0"
     * gives false. A null on either side gives false before any parsing.
     */
    private static boolean isVersionMatch(String expected, String media3LibraryVersion) {
        if (expected == null) {
            return false;
        }
        if (media3LibraryVersion == null) {
            return false;
        }
        int min1 = media3LibraryVersion.indexOf(".");
        int major1 = Integer.parseInt(media3LibraryVersion.substring(0, min1));
        int min2 = media3LibraryVersion.indexOf(".", min1 + 1);
        int major2 = Integer.parseInt(media3LibraryVersion.substring(min1 + 1, min2));
        min1 = expected.indexOf(".");
        int expectedMajor = Integer.parseInt(expected.substring(0, min1));
        min2 = expected.indexOf(".", min1 + 1);
        int expectedMinor = Integer.parseInt(expected.substring(min1 + 1, min2));
        return major2 == expectedMinor && major1 == expectedMajor;
    }

    public static String getSecurityLevel(String securityLevelResponse) {
        // startsWith with offset 6 looks at characters 6 and 7 of the unpadded binary string. Any
        // other pattern, including a string shorter than 8 characters, falls through to L1.
        String binary = base64ToBinary(securityLevelResponse);
        // bits 6 and 7 both set means L3, otherwise L1
        if (binary.startsWith("11", 6))
            return "L3";
        return "L1";
    }

    public static boolean isNullOrEmpty(String input) {
        return (input == null || input.isEmpty());
    }

    public static boolean fileExists(String path) {
        return new java.io.File(path).exists();
    }

    public static boolean isValidLicense(String otp) {
        try {
            LicenseValidator licenseValidator;
            // Any exception from building or checking the validator, for example malformed input,
            // is reported as an invalid license.
            licenseValidator = new LicenseValidator(otp);
            return licenseValidator.isValid();
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean isJwt(String token) {
        if (token == null) return false;
        // True only when splitting on dots yields exactly two pieces. String.split drops trailing
        // empty pieces, so "a.b." also yields two.
        return token.split("\\.").length == 2;
    }

    /** One annotation per entry of the JSON array, in order. */
    public static VideoAnnotation[] parseAnnotations(String annotations) throws JSONException {
        // An entry that is not a JSON object throws JSONException out of this method. Each
        // annotation receives its whole entry re-serialized, type included, as its second
        // argument.
        JSONArray entries = new JSONArray(annotations);
        VideoAnnotation[] result = new VideoAnnotation[entries.length()];
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            result[i] = new VideoAnnotation(entry.optString("type"), entry.toString());
        }
        return result;
    }

    public static SubtitleEntry[] parseTextOverlays(String textOverlays) throws JSONException {
        // Null or empty input returns an empty array without parsing. Malformed JSON in a
        // non-empty string still throws from the JSONArray constructor.
        if (textOverlays == null || textOverlays.isEmpty()) return new SubtitleEntry[0];

        JSONArray entries = new JSONArray(textOverlays);
        List<SubtitleEntry> arrayList = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            try {
                JSONObject entry = entries.getJSONObject(i);
                // Entries of any other type are skipped. An entry missing "type" or "text" throws
                // inside the try and is dropped by the catch below.
                if (!entry.getString("type").equals("rtext")) continue;
                String text = entry.getString("text");

                String colorRgb = entry.has("color") ? entry.getString("color") : "#FFFFFF";
                int color;
                // Converts a "0x" prefix to "#" so Color.parseColor accepts it: "0xFF0000" becomes
                // "#FF0000", which is red. Every occurrence of "0x" in the string is replaced.
                colorRgb = colorRgb.replace("0x", "#");
                try {
                    color = Color.parseColor(colorRgb);
                } catch (IllegalArgumentException e) {
                    // An unparseable color falls back to white instead of dropping the entry.
                    logError("VdoUtils", Log.getStackTraceString(e));
                    color = Color.WHITE;
                }

                // Absent fields take these defaults: alpha 1, size 0, interval 20000, skip 0, and
                // empty x and y positions.
                double alpha = entry.has("alpha") ? entry.getDouble("alpha") : 1;
                int size = entry.has("size") ? entry.getInt("size") : 0;
                int interval = entry.has("interval") ? entry.getInt("interval") : 20000;
                int skip = entry.has("skip") ? entry.getInt("skip") : 0;
                String posX = entry.has("x") ? entry.getString("x") : "";
                String posY = entry.has("y") ? entry.getString("y") : "";
                logInfo("VdoUtils", String.format(Locale.US,"wm: %s, %d, %f, %d, %d, %d", text, color, alpha, size, interval, skip));
                arrayList.add(new SubtitleEntry(text, color, alpha, size, interval, skip, posX, posY));
            } catch (JSONException e) {
                // A malformed entry is dropped alone and the loop continues with the next index.
                logError("VdoUtils", Log.getStackTraceString(e));
            }
        }
        // Both branches return an array, and an empty list gives a fresh zero-length one.
        if (arrayList.size() > 0) {
            return arrayList.toArray(new SubtitleEntry[0]);
        } else return new SubtitleEntry[0];
    }

    public static Pair<Integer, String> parseErrorResponse(String errorResponse) {
        Integer code;
        try {
            // Each field is parsed in its own try, so a body with only "message" still returns the
            // message with a null code. Invalid JSON gives null for both.
            code = new JSONObject(errorResponse).getInt("code");
        } catch (JSONException e) {
            code = null;
        }
        String message;
        try {
            message = new JSONObject(errorResponse).getString("message");
        } catch (JSONException e) {
            message = null;
        }
        return new Pair<>(code, message);
    }

    public static String normalizeJson(String json) throws JsonProcessingException {
        // Re-serializing through Jackson gives a compact form without the original spacing, so two
        // texts that differ only in whitespace normalize to the same string. buildLicenseRequest
        // relies on this before signing.
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonTree = objectMapper.readTree(json);
        return objectMapper.writeValueAsString(jsonTree);
    }

    public static byte[] md5(byte[] input) throws NoSuchAlgorithmException {
        // Get MD5 algorithm instance
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        // Produces the 16-byte digest. Unlike md5Hex, a missing MD5 provider surfaces as
        // NoSuchAlgorithmException.
        messageDigest.update(input);
        // Get the raw byte array of the MD5 hash
        return messageDigest.digest();
    }

    public static String replaceAuthToken(String initUrl, String authToken) {
        // Every ":authToken" placeholder is replaced: "/v/:authToken" with token "abc" gives
        // "/v/abc". A null URL or token returns the URL unchanged.
        if (initUrl == null || authToken == null) return initUrl;
        else if (initUrl.contains(":authToken")) return initUrl.replace(":authToken", authToken);
        return initUrl;
    }

    public static boolean isDebuggable(Context context) {
        if (context == null) {
            return false;
        }
        // Reads the manifest debuggable flag of the running app, not a build-time constant.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Indexed by a nibble value from 0 to 15, which yields lowercase output.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String toHexString(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            // Masking avoids sign extension, so a negative byte such as -1 becomes 255 and never
            // indexes out of range.
            int v = data[j] & 0xFF;
            // High nibble first: 255 gives "ff", and 10 gives "0a".
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static boolean isDebugBuild(Context context) {
        if (context == null) {
            return false;
        }
        try {
            String debugBuildClassName = context.getPackageName() + ".BuildConfig";
            // Looks up the BuildConfig class generated under the app's package name and reads its
            // static DEBUG field reflectively.
            Class<?> debugBuildClass = Class.forName(debugBuildClassName);
            Field debugField = debugBuildClass.getField("DEBUG");
            return debugField.getBoolean(null);
        } catch (Exception ignore) {
            return false;
        }
    }

    public static String getQualityLabel(boolean isAdaptive, Set<Integer> bitrates, Format format) {
        // Adaptive selection wins over everything. A null set or null format then gives an empty
        // label.
        if (isAdaptive) return "Auto";
        else if (format == null || bitrates == null) return "";
        int bitrate = format.bitrate;
        // With one known bitrate there is nothing to rank, so it is labelled "Auto" as well.
        if (bitrates.size() == 1) return "Auto";
        else if (Collections.min(bitrates) == bitrate) return "Lowest";
        else if (Collections.max(bitrates) == bitrate) return "Highest";
        else return "Middle";
    }

    public static boolean isWidevineSupported() {
        try {
            // Check if the device supports Widevine
            MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            try {
                String securityLevel = WidevineInfo.getSecurityLevel(mediaDrm);
                return "L1".equalsIgnoreCase(securityLevel) || "L3".equalsIgnoreCase(securityLevel);
            } finally {
                mediaDrm.release();
            }
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Wraps View.generateViewId, which hands out ids that stay unique within the process and do
     * not clash with resource-generated ids.
     */
    public static abstract class ViewIdGenerator {
        public static int newViewId() {
            return View.generateViewId();
        }
    }

    public static String getPackageName2(Context context) {
        if (context == null) {
            return null;
        }
        // Reads the name through the application context.
        return context.getApplicationContext().getPackageName();
    }

    public static String decodeVideoId(String videoId) throws UnsupportedEncodingException, JSONException {
        if (videoId == null || videoId.isEmpty()) throw new IllegalArgumentException();
        // Inverse of encodeVideoId: Base64-decodes to UTF-8 JSON and reads "videoId". A missing
        // key throws JSONException, and null or empty input throws IllegalArgumentException.
        String decoded = new String(Base64.decode(videoId, Base64.DEFAULT), "UTF-8");
        JSONObject jsonObject = new JSONObject(decoded);
        return jsonObject.getString("videoId");

    }

    public static String encodeVideoId(String videoId) throws UnsupportedEncodingException, JSONException {
        if (videoId == null || videoId.isEmpty()) throw new IllegalArgumentException();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("videoId", videoId);
        // "abc" becomes {"videoId":"abc"} and then Base64 with DEFAULT flags, which wraps long
        // output and ends with a newline. decodeVideoId accepts this form.
        return new String(Base64.encode(jsonObject.toString().getBytes(), Base64.DEFAULT), "UTF-8");
    }

    public static JSONArray getSecureDecoders() {
        List<Object> list = new ArrayList<>();
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecs = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo codecInfo : codecs) {
            // Encoders are skipped. Decoders are kept when their name contains "secure" in any
            // letter case.
            if (!codecInfo.isEncoder()) {
                String decoderName = codecInfo.getName();
                if (decoderName.toLowerCase().contains("secure")) {
                    try {
                        JSONObject secureDecoderJson = new JSONObject();
                        secureDecoderJson.put("decoderName", decoderName);
                        JSONArray supportedTypes = new JSONArray();
                        for (String type : codecInfo.getSupportedTypes()) {
                            supportedTypes.put(type);
                        }
                        secureDecoderJson.put("supportedTypes", supportedTypes);
                        list.add(secureDecoderJson);
                    } catch (JSONException ignore) {
                    }
                }
            }
        }
        return new JSONArray(list);
    }

    public static ArrayList<String> parseStringList(String jsonOrsingleEntry) throws JSONException {
        ArrayList<String> stringList = new ArrayList<>();
        // Null input or input that PlayerUtils does not treat as JSON becomes a one-element list
        // holding the input as is, possibly null.
        if (jsonOrsingleEntry == null || !PlayerUtils.INSTANCE.isJson(jsonOrsingleEntry)) {
            stringList.add(jsonOrsingleEntry);
            return stringList;
        }
        // JSON input is read as an array of strings in order.
        JSONArray jsonArray = new JSONArray(jsonOrsingleEntry);
        for (int i = 0; i < jsonArray.length(); i++) {
            stringList.add(jsonArray.getString(i));
        }
        return stringList;
    }

    public static String getResponseBodyText(HttpDataSource.InvalidResponseCodeException e) {
        if (e == null) {
            return null;
        }
        try {
            if (e.responseBody != null) {
                try {
                    String responseBody = new String(e.responseBody, java.nio.charset.StandardCharsets.UTF_8);
                    // Caps the text at 200 characters plus "..." so long error pages stay small.
                    if (responseBody.length() > 200) {
                        return responseBody.substring(0, 200) + "...";
                    } else {
                        return responseBody;
                    }
                } catch (Exception jsonEx) {
                    return "Failed to decode response body: " + jsonEx.getMessage();
                }
            } else {
                // A missing body yields a fixed placeholder rather than null. Null is returned
                // only for a null exception or an unexpected failure.
                return "No response body";
            }
        } catch (Exception ex) {
            Log.e("VdoUtils", "Failed to build error JSON", ex);
            return null;
        }
    }

    public static JSONObject getDrmInfoJson() throws UnsupportedSchemeException {
        // Delegates to WidevineInfo, and an unsupported scheme propagates to the caller.
        return WidevineInfo.getDrmInfo();
    }

    public static String getSelectedLanguage(Tracks tracks) {
        if (tracks == null) {
            return "";
        }
        Format selectedTrackFormat = null;
        // Iterate through all tracks to find the selected ones
        for (Tracks.Group group : tracks.getGroups()) {
            // Only text groups are inspected, and within a group the first selected track is
            // taken.
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                for (int i = 0; i < group.length; i++) {
                    // Check if the track is selected
                    if (group.isTrackSelected(i)) {
                        selectedTrackFormat = group.getTrackFormat(i);
                        break;
                    }
                }
            }

            // Returns after the first group that yields a selection, and its language may be null.
            // Without any selected text track, the result is the empty string.
            if (selectedTrackFormat != null) {
                return selectedTrackFormat.language;
            }
        }
        return "";
    }

    public static int packIndices(int groupIndex, int trackIndex) {
        // The group index must fit in 8 bits (at most 255) and the track index in 5 bits (at most
        // 31).
        if (groupIndex > 0xFF || trackIndex > 0x1F) {
            throw new IllegalArgumentException("indices too large: [" + groupIndex + ", " + trackIndex + "]");
        }
        int indices = 0;
        // Group goes to the upper bits and track to the low five. For example, group 3 and track 2
        // give 96 | 2 = 98, and getGroupIndex(98) returns 3 while getTrackIndex(98) returns 2.
        indices |= groupIndex << 5;
        indices |= trackIndex;
        return indices;
    }

    public static int getGroupIndex(int indices) {
        // Reverses packIndices by shifting out the five track bits and keeping 8 bits.
        return (indices >> 5) & 0xFF;
    }

    public static int getTrackIndex(int indices) {
        // Keeps the five low bits written by packIndices.
        return indices & 0x1F;
    }

    public static String md5Hex(String input) {
        try {
            // Get MD5 algorithm instance
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Compute the hash
            byte[] messageDigest = md.digest(input.getBytes());

            // Convert the byte array into a hexadecimal string
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                String hex = Integer.toHexString(0xFF & b);
                // Integer.toHexString omits the leading zero, so one is added to keep two
                // characters per byte and 32 in total.
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without an MD5 provider the input itself is returned unhashed.
            return input;
        }
    }

    /**
     * Audio maps to 1, video to 2, text to 3, and every other Media3 track type to -1.
     */
    public static int mapTrackType(@C.TrackType int trackType) {
        if (trackType == C.TRACK_TYPE_AUDIO) {
            return 1;
        } else if (trackType == C.TRACK_TYPE_VIDEO) {
            return 2;
        } else if (trackType == C.TRACK_TYPE_TEXT) {
            return 3;
        } else return -1;
    }

    public static Track createTrack(int rendererIndex, String rendererName, int groupIndex, int trackType, Format format) {
        // The renderer index is passed in packIndices' group slot and groupIndex in its track
        // slot, so groupIndex above 31 or rendererIndex above 255 throws. The format must be
        // non-null.
        int indices = packIndices(rendererIndex, groupIndex);
        int mediaUtilsType = mapTrackType(trackType);
        return new Track(indices,
                mediaUtilsType,
                format.height,
                format.width,
                format.bitrate,
                format.language,
                format.label,
                format.codecs,
                format.containerMimeType,
                rendererName,
                groupIndex);
    }

    public static String getStateName(int state) {
        // Names the four Media3 playback states, and any other value gives "STATE_UNKNOWN".
        if (state == Player.STATE_BUFFERING) {
            return "STATE_BUFFERING";
        } else if (state == Player.STATE_ENDED) {
            return "STATE_ENDED";
        } else if (state == Player.STATE_IDLE) {
            return "STATE_IDLE";
        } else if (state == Player.STATE_READY) {
            return "STATE_READY";
        } else {
            return "STATE_UNKNOWN";
        }
    }

    public static String buildLicenseRequest(String packageName, String otp, String playbackInfo, String videoId,
            String href, AttestationResult attestationResult, byte[] licenseRequest,
            AnalyticsSessionTracker sessionTracker, LicenseCrypto licenseCrypto)
            throws UnsupportedEncodingException, JSONException {
        // The result is a Base64 JSON body for the license server. It carries the SDK id, the
        // authorization, the raw DRM challenge, attestation data, analytics meta and an optional
        // signature, and these fields are added in that order.
        JSONObject requestJson = new JSONObject();
        requestJson.put("csId", SessionFactory.getSdkId());
        // A token that passes isJwt is sent with the videoId. Anything else is treated as an OTP
        // and sent with playbackInfo.
        if (isJwt(otp)) {
            requestJson.put("jwt", otp);
            requestJson.put("videoId", videoId);
        } else {
            // A null OTP cannot use either branch, so the request is refused.
            if (otp == null) {
                throw new IllegalArgumentException("Secure media file. OTP required for secure playback.");
            }
            requestJson.put("otp", otp);
            requestJson.put("playbackInfo", playbackInfo);
        }
        if (packageName != null) {
            requestJson.put("packageName", packageName);
        }
        requestJson.put("tech", "wv");
        if (href != null && !href.isEmpty()) {
            requestJson.put("href", href);
        }
        // The license request bytes are Base64-encoded without line wraps so they fit in a JSON
        // string.
        requestJson.put("licenseRequest", Base64.encodeToString(licenseRequest, Base64.NO_WRAP));
        if (attestationResult != null) {
            // A token is preferred. Only a skipped attestation reports the reason and error, and a
            // result that is neither adds nothing.
            if (attestationResult.hasToken()) {
                requestJson.put("integrityToken", attestationResult.getToken());
            } else if (attestationResult.isSkipped()) {
                requestJson.put("skippedIntegrity", true);
                String attError = attestationResult.error;
                if (attError != null && !attError.isEmpty()) {
                    requestJson.put("attFailReason", attestationResult.failReason);
                    // The error text must itself be a JSON object, otherwise the JSONException
                    // leaves this method.
                    requestJson.put("attError", new JSONObject(attestationResult.error));
                }
            }
        }
        // Meta is included only when the tracker exists and currently has meta.
        if (sessionTracker != null && sessionTracker.getMeta() != null) {
            requestJson.put("meta", sessionTracker.getMeta());
        }
        if (licenseCrypto != null) {
            try {
                String certChain = licenseCrypto.getCertChain();
                // An empty chain skips both the chain and the signature.
                if (!certChain.isEmpty()) {
                    requestJson.put("androidCertChain", normalizeJson(certChain));
                    // Sign the normalized payload, which already contains the cert chain
                    String payloadSign = licenseCrypto.sign(normalizeJson(requestJson.toString()));
                    // The signature covers the normalized request including androidCertChain but
                    // not androidPayloadSign, which is added afterwards. Adding fields after this
                    // line would leave them outside the signed bytes.
                    if (!payloadSign.isEmpty()) {
                        requestJson.put("androidPayloadSign", payloadSign);
                    }
                }
            } catch (Throwable e) {
                // Any crypto failure only loses the chain or signature, and the unsigned request
                // is still returned. If signing fails after the chain was added, the chain stays.
                logError("VdoUtils", Log.getStackTraceString(e));
            }
        }
        // The whole JSON is UTF-8 encoded and Base64 encoded without line wraps.
        return Base64.encodeToString(requestJson.toString().getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public static String decryptLicense(String licenseResponse, LicenseCrypto licenseCrypto) throws JSONException {
        // Decrypts only when "license" is missing or blank and "eLicense" is present.
        // licenseCrypto must be non-null in that case.
        JSONObject responseJson = new JSONObject(licenseResponse);
        String license = responseJson.optString("license", "");
        if (responseJson.has("eLicense") && license.trim().isEmpty()) {
            JSONObject encryptedLicense = responseJson.getJSONObject("eLicense");
            responseJson.put("license", licenseCrypto.decrypt(encryptedLicense.getString("key"),
                    encryptedLicense.getString("iv"), encryptedLicense.getString("ct")));
            // The decrypted license is returned inside the re-serialized response. Otherwise the
            // original string comes back untouched.
            licenseResponse = responseJson.toString();
        }
        return licenseResponse;
    }

    public static boolean areEqual(Object o1, Object o2) {
        // Null-safe: two nulls are equal, and a single null is not.
        return Objects.equals(o1, o2);
    }

    public static String getNetworkTypeName(Context context) {
        // Maps Media3 network types to short labels for reporting.
        switch (NetworkTypeObserver.getInstance(context).getNetworkType()) {
            case C.NETWORK_TYPE_OFFLINE:
                return "offline";
            case C.NETWORK_TYPE_WIFI:
                return "wifi";
            case C.NETWORK_TYPE_2G:
                return "2g";
            case C.NETWORK_TYPE_3G:
                return "3g";
            case C.NETWORK_TYPE_4G:
                return "4g";
            case C.NETWORK_TYPE_CELLULAR_UNKNOWN:
                return "cellular";
            // Both 5G modes share one label, and ethernet is reported as "other".
            case C.NETWORK_TYPE_5G_NSA:
            case C.NETWORK_TYPE_5G_SA:
                return "5g";
            case C.NETWORK_TYPE_ETHERNET:
            case C.NETWORK_TYPE_OTHER:
                return "other";
            case C.NETWORK_TYPE_UNKNOWN:
            default:
                return "unknown";
        }
    }

    public static void verifyMedia3Version() {
        // Checks that the Media3 library at runtime matches the major and minor version this code
        // expects. "1.8.x" passes and any other major or minor throws.
        String media3LibraryVersion = "none";
        final String expected = "1.8.0";
        try {
            Class<?> libraryInfoClass = Class.forName("androidx.media3.common.MediaLibraryInfo");
            Field versionField = libraryInfoClass.getField("VERSION");
            media3LibraryVersion = (String) versionField.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // A failed lookup is only logged, and the check then runs with "none" as the found
            // version.
            Log.e("VdoPlayer", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        if (!isVersionMatch(expected, media3LibraryVersion))
            throw new RuntimeException("Unexpected Media3 version. Expected " + expected + ", but found " + media3LibraryVersion);
    }

    /**
     * Filters allRegions by the given selection: "*" selects all regions, a "-" prefix excludes a region
     * @param allRegions All region strings
     * @param textArrayWithRegions Selected regions
     * @return Filtered array
     */
    public static String[] filterStrings(String[] allRegions, String[] textArrayWithRegions) {
        // An empty selection returns the original array itself, not a copy.
        if (textArrayWithRegions.length == 0)
            return allRegions;

        List<String> regions = Arrays.asList(allRegions);
        List<String> filters = Arrays.asList(textArrayWithRegions);
        List<String> excluded = new ArrayList<>();
        List<String> included = new ArrayList<>();

        // "*" first includes every region in allRegions order. Plain names are then ignored, and
        // only exclusions matter.
        boolean all = filters.contains("*");
        if (all)
            included.addAll(regions);

        // Without "*", a plain name is included only if it exists in allRegions, in selection
        // order. For example, {"a","zz"} over {a,b,c} gives {a}.
        for (String filter : filters) {
            if (filter.startsWith("-"))
                excluded.add(filter.substring(1));
            else if (!all && regions.contains(filter))
                included.add(filter);
        }
        // Exclusions apply last and remove every occurrence. {"*","-b"} over {a,b,c} gives {a,c},
        // while {"-b"} alone gives an empty array.
        included.removeAll(excluded);
        return included.toArray(new String[0]);
    }

    public static boolean hasCaptionLanguage(String language, List<Caption> captions) {
        // Exact, case-sensitive match against each caption's language.
        for (Caption caption : captions) {
            if (caption.getLang().equals(language)) {
                return true;
            }
        }
        return false;
    }

    public static Caption getDefaultCaption(Context context, List<Caption> captions) {
        Caption captionDefault = null;
        // A caption flagged as default wins over the system setting.
        for (Caption caption : captions) {
            if (caption.isDefault()) {
                captionDefault = caption;
                break;
            }
        }
        // Falls back to the user's captioning locale and takes the first caption whose language
        // equals its language code. The result is null when no context is given, no locale is set
        // or nothing matches.
        if (context != null && captionDefault == null) {
            CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            Locale systemLocale = captioningManager.getLocale();
            if (systemLocale != null) {
                String systemLanguage = systemLocale.getLanguage();
                for (Caption caption : captions) {
                    if (caption.getLang().equals(systemLanguage)) {
                        captionDefault = caption;
                        break;
                    }
                }
            }
        }
        return captionDefault;
    }


    public static MediaItemInfo getPlaybackInfo(MediaItem mediaItem) {
        if (mediaItem == null) {
            return null;
        }
        MediaItemInfo mediaInfo = null;

        Bundle extras = mediaItem.mediaMetadata.extras;
        if (extras != null) {
            // A missing "isOffline" extra reads as false.
            boolean isOffline = mediaItem.mediaMetadata.extras.getBoolean("isOffline");
            String mediaId = mediaItem.mediaMetadata.extras.getString("mediaId");
            String metadata = mediaItem.mediaMetadata.extras.getString("metaData");

            VdoInitParams params = PlayerUtils.extractInitParams(mediaItem);
            // Both mediaId and metaData are required, otherwise the item is not treated as one of
            // this player's items and null is returned.
            if (mediaId != null && metadata != null) {
                mediaInfo = new MediaItemInfo(isOffline, metadata, mediaId, params);
            }
        }
        return mediaInfo;
    }

    public static boolean isPlayingWith(Player player, VdoInitParams params) {
        MediaItem currentMediaItem = player.getCurrentMediaItem();
        if (currentMediaItem == null) {
            return false;
        }

        // A request without playbackInfo is treated as offline playback.
        boolean isOffline = params.playbackInfo == null;
        MediaItemInfo mediaInfo = VdoUtils.getPlaybackInfo(currentMediaItem);
        if (mediaInfo == null) {
            return false;
        }
        // Matches only a READY player whose current item has the same offline flag and equal init
        // params. params must be non-null.
        return player.getPlaybackState() == Player.STATE_READY
                && (mediaInfo.isOffline() == isOffline
                && mediaInfo.getInitParams().equals(params));
    }

    public static int resolveThemeColor(Context context, int defaultStyleResId, int attrId) {
        int themeColor = 0;
        // A zero style id skips the style lookup entirely.
        if (defaultStyleResId != 0) {
            TypedArray a = context.obtainStyledAttributes(defaultStyleResId, new int[]{attrId});
            themeColor = a.getColor(0, 0);
            a.recycle();
        }
        // A color of 0 from the style, whether not found or fully transparent, falls through to
        // the theme attribute.
        if (themeColor == 0) {
            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(attrId, tv, true);
            // A resource-backed attribute is read as a color resource, otherwise the attribute's
            // raw data is used as the color.
            if (tv.resourceId != 0) {
                themeColor = context.getResources().getColor(tv.resourceId);
            } else {
                themeColor = tv.data;
            }
        }
        return themeColor;
    }

    // No-op
    public static void logInfo(String tag, String msg) {
    }

    // No-op
    public static void logError(String tag, String msg) {
    }

    // No-op
    public static void logWarning(String tag, String msg) {
    }

    public static List<String> extractHosts(List<String> httpsUrls) {
        List<String> urls = new ArrayList<>();
        // Null or empty input returns an empty list.
        if (httpsUrls == null || httpsUrls.isEmpty()) return urls;

        for (String url : httpsUrls) {
            try {
                // Only the host part is kept. Malformed entries are skipped silently, so the
                // result can be shorter than the input.
                URL parsedUrl = new URL(url);
                urls.add(parsedUrl.getHost());
            } catch (MalformedURLException e) {
            }
        }
        return urls;
    }

    public static String getResponseHeadersJson(HttpDataSource.InvalidResponseCodeException e) {
        if (e == null) {
            return null;
        }
        try {
            JSONObject headersJson = new JSONObject();

            // Each header name maps to an array of all its values. A missing header map yields
            // "{}".
            if (e.headerFields != null) {
                for (Map.Entry<String, List<String>> headerEntry : e.headerFields.entrySet()) {
                    String key = headerEntry.getKey();
                    List<String> values = headerEntry.getValue();

                    // Create a JSONArray for multiple values of the same header
                    JSONArray headerValues = new JSONArray(values);
                    headersJson.put(key, headerValues);
                }
            }
            return headersJson.toString();
        } catch (Exception ex) {
            // Any failure while building the JSON returns null instead of partial output.
            Log.e("VdoUtils", "Failed to build error JSON", ex);
            return null;
        }
    }

    public static Pair<Long, Long> getLicenseDurationSec(HttpDataSource.Factory httpDataSourceFactory, byte[] offlineLicenseKeySetId, PlayerUtils.DrmSecurityLevel securityLevel) throws DrmSession.DrmSessionException {
        // The helper queries a stored offline key set, and the callback gets no default license
        // URL.
        OfflineLicenseHelper offlineLicenseHelper = new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, securityLevel == PlayerUtils.DrmSecurityLevel.L1 ? FrameworkMediaDrm.DEFAULT_PROVIDER : uuid -> {
                    try {
                        FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                        mediaDrm.setPropertyString("securityLevel", "L3");
                        return mediaDrm;
                    } catch (UnsupportedDrmException e) {
                        return new DummyExoMediaDrm();
                    }
                })
                .setLoadErrorHandlingPolicy(new LicenseSessionFactory.LoadErrorPolicy())
                .setKeyRequestParameters(null)
                .build(new HttpMediaDrmCallback(null, false, httpDataSourceFactory)), new DrmSessionEventListener.EventDispatcher());
        try {
            // Returns the remaining license and playback durations in seconds as a pair. The
            // helper is released in finally even when the query throws.
            return offlineLicenseHelper.getLicenseDurationRemainingSec(offlineLicenseKeySetId);
        } finally {
            offlineLicenseHelper.release();
        }
    }

    public static String truncate(String str, int maxLength) {
        // Sentinel strings mark null input and non-positive lengths. Otherwise "abcdef" with 3
        // gives "abc", and a shorter string is returned whole.
        if (str == null) {
            return "NULLSTRING";
        } else if (maxLength <= 0) {
            return "INVALIDINDEX";
        }

        return str.substring(0, Math.min(str.length(), maxLength));
    }

    public static boolean isValidParams(VdoInitParams initParams) {
        // False when otp and playbackInfo are both set, when token and mediaId are both set, or
        // when mediaUrl is null or empty. True needs a non-empty mediaUrl with neither pair
        // complete.
        if ((initParams.otp != null && initParams.playbackInfo != null)
                || ((initParams.token != null && initParams.mediaId != null) || isNullOrEmpty(initParams.mediaUrl))) {
            return false;
        }
        return true;
    }

    public static boolean isInMiddleSegment(long positionMs, long totalDurationMs) {
        // The edge segment is 5% of the duration capped at 2 minutes. For a 10-minute video
        // (600000 ms) it is 30000 ms, so position 15000 gives false, 300000 gives true, and 590000
        // gives false because only 10000 ms remain. A 60-minute video caps the segment at 120000
        // ms.
        long FIVE_MINUTES = 5 * 60 * 1000; // 5 min
        long TWO_MINUTES = 2 * 60 * 1000; // 2 min

        // Video shorter than 5 minutes -> not valid
        if (totalDurationMs < FIVE_MINUTES) {
            return false;
        }

        // Segment size = min(5% of total, 2 min)
        long segment = Math.min((long) (0.05 * totalDurationMs), TWO_MINUTES);

        // In first segment
        if (positionMs < segment) {
            return false;
        }

        // In last segment
        if ((totalDurationMs - positionMs) < segment) {
            return false;
        }
        return true;
    }

    public static String getDeviceId() {
        // Returns the user agent string built with a false argument.
        return UserAgent.Companion.buildUserAgent(false);
    }

}
