/*
 * Holds the settings a player is started with: credentials, the video to play, the clip range,
 * bitrate and playback flags, a custom config map and display metadata. It carries these between
 * Android components as a Parcelable. Instances come from three static factories or from Builder,
 * and every one of those paths ends in the private field constructor, which rejects an invalid
 * clip range. getBuilder copies an instance back into a Builder, so a changed copy can be derived
 * from it. writeToParcel and the Parcel constructor share one field order, and equals compares
 * every field.
 */
package com.ralronia.aegis.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralronia.aegis.core.guard.BuildGuard;
import com.ralronia.aegis.core.util.VdoUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;

public final class VdoInitParams implements Parcelable {
    private static final String TAG = "VdoInitParams";

    public final String token;
    public final String otp;
    public final String playbackInfo;
    public final String preferredCaptionsLanguage;
    public final boolean offlinePlayback;
    public final String mediaId;
    /**
     * Clip bounds in milliseconds. The field constructor requires 0 <= startTimeMs < endTimeMs;
     * the defaults are 0 and Integer.MAX_VALUE.
     */
    public final long startTimeMs;
    public final long endTimeMs;
    public final boolean clipped;
    public final int markerColor;
    /**
     * Integer.MIN_VALUE is the default in Builder and in two of the three factories;
     * createParamsWithOtp passes 0 instead.
     */
    public final int resumeTimeMs;
    public final boolean autoplay;
    public final boolean forceLowestBitrate;
    public final boolean forceHighestSupportedBitrate;
    public final int maxVideoBitrateKbps;
    /**
     * The factories, Builder and the Parcel constructor all supply a non-null array.
     * Builder(VdoInitParams) depends on this, because it copies the array by its length.
     */
    public final String[] techOverride;
    public final boolean disableAnalytics;
    public final boolean allowAdbDebugging;
    public final String customPlayerId;
    public final boolean isAutoResumeEnabled;
    /**
     * Not final, and passed along by reference: Builder(VdoInitParams), updateConfig and build
     * hand the same map on. Changes to its contents therefore show in every instance and builder
     * holding it.
     */
    public HashMap<String, Object> configMap;
    public final VdoMediaMetadata vdoMediaMetadata;
    public final boolean skipMedia3VersionCheck;
    public final String languageCode;
    public final String mediaUrl;
    public final String licenseUrl;

    /**
     * Same as the two-argument form, with auto-resume off.
     */
    public static VdoInitParams createParamsForOffline(String mediaId) {
        return createParamsForOffline(mediaId, false);
    }

    public static VdoInitParams createParamsForOffline(String mediaId, boolean enableAutoResume) {
        // Arguments follow the field constructor's order, in which resumeTimeMs comes before
        // clipped. Here offlinePlayback is true, there is no token or playbackInfo, and the clip
        // range 0 to Integer.MAX_VALUE passes validation.
        return new VdoInitParams(null, null, null, true, mediaId, 0L, Integer.MAX_VALUE, Integer.MIN_VALUE, true, -1, true, false, false, Integer.MAX_VALUE, new String[0], false, true, enableAutoResume, null, new HashMap(), null, false, null, null, null);
    }

    @Deprecated
    public static VdoInitParams createParamsWithOtp(String otp, String playbackInfo) {
        // The otp is passed in the token position, so both token and otp end up holding it. The
        // resume time here is 0, not Integer.MIN_VALUE.
        return new VdoInitParams(otp, playbackInfo, null, false, null, 0L, Integer.MAX_VALUE, 0, true, -1, true, false, false, Integer.MAX_VALUE, new String[0], false, true, false, null, new HashMap(), null, false, null, null, null);
    }

    public static VdoInitParams createParamsWithToken(String token, String videoId) throws IllegalArgumentException {
        try {
            // The IllegalArgumentException thrown here is caught by the catch below and replaced.
            // A token that fails the JWT check is therefore reported with the videoId message.
            if (!VdoUtils.isJwt(token)) {
                throw new IllegalArgumentException("token is not in required format");
            }
            // playbackInfo is derived from the video id; mediaId stays null and offlinePlayback
            // stays false.
            String playbackInfo = VdoUtils.encodeVideoId(videoId);
            return new VdoInitParams(token, playbackInfo, null, false, null, 0L, Integer.MAX_VALUE, Integer.MIN_VALUE, true, -1, true, false, false, Integer.MAX_VALUE, new String[0], false, true, false, null, new HashMap(), null, false, null, null, null);
        } catch (Exception e) {
            throw new IllegalArgumentException("videoId is not in required format");
        }
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is a contract with VdoInitParams(Parcel). Adding, removing or reordering a
     * field here without the same change there shifts every later read. Booleans are written as
     * int 1 or 0.
     */
    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.token);
        dest.writeString(this.otp);
        dest.writeString(this.playbackInfo);
        dest.writeString(this.preferredCaptionsLanguage);
        dest.writeInt(this.offlinePlayback ? 1 : 0);
        dest.writeString(this.mediaId);
        dest.writeLong(this.startTimeMs);
        dest.writeLong(this.endTimeMs);
        dest.writeInt(this.clipped ? 1 : 0);
        dest.writeInt(this.markerColor);
        dest.writeInt(this.resumeTimeMs);
        dest.writeInt(this.autoplay ? 1 : 0);
        dest.writeInt(this.forceLowestBitrate ? 1 : 0);
        dest.writeInt(this.forceHighestSupportedBitrate ? 1 : 0);
        dest.writeInt(this.maxVideoBitrateKbps);
        dest.writeStringArray(this.techOverride);
        dest.writeInt(this.disableAnalytics ? 1 : 0);
        dest.writeInt(this.allowAdbDebugging ? 1 : 0);
        dest.writeInt(this.isAutoResumeEnabled ? 1 : 0);
        dest.writeString(this.customPlayerId);
        // configMap is written as a Serializable, so every value placed in it must itself be
        // serializable for the write to succeed.
        dest.writeSerializable(this.configMap);
        dest.writeParcelable(this.vdoMediaMetadata, flags);
        dest.writeInt(this.skipMedia3VersionCheck ? 1 : 0);
        dest.writeString(this.languageCode);
        dest.writeString(this.mediaUrl);
        dest.writeString(this.licenseUrl);
    }

    /**
     * The factories and Builder.build all end here. The clip check runs before any assignment, so
     * nothing is set when it throws; for example, start 5000 with end 5000, start -1, or end 0 all
     * throw. No other argument is checked.
     */
    private VdoInitParams(String token, String playbackInfo, String preferredCaptionsLanguage, boolean offlinePlayback, String mediaId, long startTimeMs, long endTimeMs, int resumeTimeMs, boolean clipped, int markerColor, boolean autoplay, boolean forceLowestBitrate, boolean forceHighestSupportedBitrate, int maxVideoBitrateKbps, String[] techOverride, boolean disableAnalytics, boolean allowAdbDebugging, boolean enableAutoResume, String customPlayerId, HashMap configMap, VdoMediaMetadata vdoMediaMetadata, boolean skipMedia3VersionCheck, String languageCode, String mediaUrl, String licenseUrl) {
        if (startTimeMs < 0 || endTimeMs <= 0 || startTimeMs >= endTimeMs) {
            throw new IllegalArgumentException("Invalid clipping data");
        }
        this.token = token;
        // There is no separate otp parameter, so otp is taken from token and the two always hold
        // the same value here.
        this.otp = token;
        this.playbackInfo = playbackInfo;
        this.preferredCaptionsLanguage = preferredCaptionsLanguage;
        this.offlinePlayback = offlinePlayback;
        this.mediaId = mediaId;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.clipped = clipped;
        this.markerColor = markerColor;
        this.resumeTimeMs = resumeTimeMs;
        this.autoplay = autoplay;
        this.forceLowestBitrate = forceLowestBitrate;
        this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
        this.maxVideoBitrateKbps = maxVideoBitrateKbps;
        this.techOverride = techOverride;
        this.disableAnalytics = disableAnalytics;
        this.allowAdbDebugging = allowAdbDebugging;
        this.isAutoResumeEnabled = enableAutoResume;
        this.customPlayerId = customPlayerId;
        this.configMap = configMap;
        this.vdoMediaMetadata = vdoMediaMetadata;
        this.skipMedia3VersionCheck = skipMedia3VersionCheck;
        this.languageCode = languageCode;
        this.mediaUrl = mediaUrl;
        this.licenseUrl = licenseUrl;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The clip check of the field
     * constructor does not run on this path.
     */
    private VdoInitParams(Parcel in) {
        this.token = in.readString();
        this.otp = in.readString();
        this.playbackInfo = in.readString();
        this.preferredCaptionsLanguage = in.readString();
        this.offlinePlayback = in.readInt() != 0;
        this.mediaId = in.readString();
        this.startTimeMs = in.readLong();
        this.endTimeMs = in.readLong();
        this.clipped = in.readInt() != 0;
        this.markerColor = in.readInt();
        this.resumeTimeMs = in.readInt();
        this.autoplay = in.readInt() != 0;
        this.forceLowestBitrate = in.readInt() != 0;
        this.forceHighestSupportedBitrate = in.readInt() != 0;
        this.maxVideoBitrateKbps = in.readInt();
        String[] readStringArray = in.createStringArray();
        // A null array from the parcel becomes an empty one, which keeps techOverride non-null for
        // the Builder copy.
        this.techOverride = readStringArray == null ? new String[0] : readStringArray;
        this.disableAnalytics = in.readInt() != 0;
        this.allowAdbDebugging = in.readInt() != 0;
        this.isAutoResumeEnabled = in.readInt() != 0;
        this.customPlayerId = in.readString();
        // The cast relies on writeToParcel having written a HashMap at this position.
        this.configMap = (HashMap) in.readSerializable();
        // VdoMediaMetadata's class loader is passed so that its CREATOR can be located.
        this.vdoMediaMetadata = in.readParcelable(VdoMediaMetadata.class.getClassLoader());
        this.skipMedia3VersionCheck = in.readInt() != 0;
        this.languageCode = in.readString();
        this.mediaUrl = in.readString();
        this.licenseUrl = in.readString();
    }

    public static final Parcelable.Creator<VdoInitParams> CREATOR = new Parcelable.Creator<VdoInitParams>() {
        @Override // android.os.Parcelable.Creator
        public VdoInitParams createFromParcel(Parcel in) {
            return new VdoInitParams(in);
        }

        @Override // android.os.Parcelable.Creator
        public VdoInitParams[] newArray(int size) {
            return new VdoInitParams[size];
        }
    };

    /**
     * Starts a Builder from this instance's values, so a setting can be changed and a new instance
     * built. This instance itself is not modified.
     */
    public Builder getBuilder() {
        return new Builder(this);
    }

    /**
     * Collects settings through chained setters and creates the instance in build(). Setters other
     * than setVdoMediaMetadata call builderGuard.check() before changing any field. Clip values
     * are validated only in build, and the same builder can be built more than once.
     */
    public static class Builder {
        private final BuildGuard builderGuard = BuildGuard.create(null);
        /**
         * These defaults match createParamsWithToken: clipped, clip 0 to Integer.MAX_VALUE, resume
         * Integer.MIN_VALUE, autoplay on, bitrate cap Integer.MAX_VALUE, ADB debugging allowed,
         * auto-resume off and an empty config map.
         */
        private boolean clipped = true;
        private long clipStartMs = 0;
        private long clipEndMs = Integer.MAX_VALUE;
        private int markerColor = -1;
        private int resumeTimeMs = Integer.MIN_VALUE;
        private boolean autoplay = true;
        private int maxVideoBitrateKbps = Integer.MAX_VALUE;
        private String[] techOverride = new String[0];
        private boolean allowAdbDebugging = true;
        private boolean isAutoResumeEnabled = false;
        private HashMap configMap = new HashMap();
        private boolean skipMedia3VersionCheck = false;
        private String token;
        private String otp;
        private String playbackInfo;
        private String preferredCaptionsLanguage;
        private boolean offlinePlayback;
        private String mediaId;
        private boolean forceLowestBitrate;
        private boolean forceHighestSupportedBitrate;
        private boolean disableAnalytics;
        private String customPlayerId;
        private VdoMediaMetadata vdoMediaMetadata;
        private String languageCode;
        private String mediaUrl;
        private String licenseUrl;

        public Builder() {
        }

        /**
         * Copies every field from source. techOverride is copied into a new array, but configMap
         * and vdoMediaMetadata remain the very same objects held by source.
         */
        private Builder(VdoInitParams source) {
            this.token = source.token;
            this.otp = source.otp;
            this.playbackInfo = source.playbackInfo;
            this.preferredCaptionsLanguage = source.preferredCaptionsLanguage;
            this.offlinePlayback = source.offlinePlayback;
            this.mediaId = source.mediaId;
            this.clipStartMs = source.startTimeMs;
            this.clipEndMs = source.endTimeMs;
            this.clipped = source.clipped;
            this.markerColor = source.markerColor;
            this.resumeTimeMs = source.resumeTimeMs;
            this.autoplay = source.autoplay;
            this.forceLowestBitrate = source.forceLowestBitrate;
            this.forceHighestSupportedBitrate = source.forceHighestSupportedBitrate;
            this.maxVideoBitrateKbps = source.maxVideoBitrateKbps;
            this.techOverride = Arrays.copyOf(source.techOverride, source.techOverride.length);
            this.disableAnalytics = source.disableAnalytics;
            this.allowAdbDebugging = source.allowAdbDebugging;
            this.isAutoResumeEnabled = source.isAutoResumeEnabled;
            this.configMap = source.configMap;
            this.customPlayerId = source.customPlayerId;
            this.vdoMediaMetadata = source.vdoMediaMetadata;
            this.skipMedia3VersionCheck = source.skipMedia3VersionCheck;
            this.languageCode = source.languageCode;
            this.mediaUrl = source.mediaUrl;
            this.licenseUrl = source.licenseUrl;
        }

        /**
         * Has the same effect as setToken: the value goes into both token and otp, and offline
         * playback is turned off.
         */
        @Deprecated
        public Builder setOtp(String otp) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.otp = otp;
            this.token = otp;
            this.offlinePlayback = false;
            return this;
        }

        /**
         * Setting a token switches back to online playback. mediaId and playbackInfo keep whatever
         * they held before.
         */
        public Builder setToken(String token) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.token = token;
            this.otp = token;
            this.offlinePlayback = false;
            return this;
        }

        /**
         * Stores playbackInfo and decodes mediaId from it. playbackInfo and offlinePlayback are
         * changed before the decode, so when decoding fails the builder keeps the new playbackInfo
         * with the old mediaId.
         */
        @Deprecated
        public Builder setPlaybackInfo(String playbackInfo) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.playbackInfo = playbackInfo;
            this.offlinePlayback = false;
            try {
                this.mediaId = VdoUtils.decodeVideoId(playbackInfo);
                return this;
            } catch (UnsupportedEncodingException | JSONException e) {
                VdoUtils.logError(VdoInitParams.TAG, Log.getStackTraceString(e));
                throw new IllegalArgumentException("Invalid playback info");
            }
        }

        /**
         * Encodes the id into playbackInfo. Any failure is swallowed and leaves playbackInfo and
         * offlinePlayback unchanged. mediaId is not touched in either case.
         */
        public Builder setVideoId(String videoId) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            try {
                this.playbackInfo = VdoUtils.encodeVideoId(videoId);
                this.offlinePlayback = false;
                return this;
            } catch (Exception e) {
                return this;
            }
        }

        public Builder setPreferredCaptionsLanguage(String preferredCaptionsLanguage) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.preferredCaptionsLanguage = preferredCaptionsLanguage;
            return this;
        }

        /**
         * Switches to offline mode for a known mediaId and clears token, otp and playbackInfo. A
         * later enableOfflinePlayback would then throw unless those are set again.
         */
        public Builder setOfflinePlayback(String mediaId) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.mediaId = mediaId;
            this.offlinePlayback = true;
            this.token = null;
            this.otp = null;
            this.playbackInfo = null;
            return this;
        }

        /**
         * Delegates with no license URL, so builderGuard.check() runs here and again in the
         * two-argument form.
         */
        public Builder configureMediaSource(String mediaUrl) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            configureMediaSource(mediaUrl, null);
            return this;
        }

        /**
         * Identifies the media by the MD5 hex of its URL: mediaId gets the hash, and playbackInfo
         * gets the encoded hash. If encoding fails, mediaUrl, licenseUrl and mediaId are already
         * set while playbackInfo keeps its old value. token and offlinePlayback are not changed.
         */
        public Builder configureMediaSource(String mediaUrl, String licenseUrl) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.mediaUrl = mediaUrl;
            this.licenseUrl = licenseUrl;
            String hashedId = VdoUtils.md5Hex(mediaUrl);
            this.mediaId = hashedId;
            try {
                this.playbackInfo = VdoUtils.encodeVideoId(hashedId);
                return this;
            } catch (UnsupportedEncodingException | JSONException e) {
                return this;
            }
        }

        public Builder setAutoplay(boolean autoplay) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.autoplay = autoplay;
            return this;
        }

        public Builder setForceLowestBitrate(boolean force) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.forceLowestBitrate = force;
            return this;
        }

        public Builder setForceHighestSupportedBitrate(boolean force) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.forceHighestSupportedBitrate = force;
            return this;
        }

        public Builder setMaxVideoBitrateKbps(int maxVideoBitrateKbps) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.maxVideoBitrateKbps = maxVideoBitrateKbps;
            return this;
        }

        /**
         * A null array is stored as an empty one. A non-null array is kept by reference, not
         * copied.
         */
        public Builder setTechOverride(String[] techOverride) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.techOverride = techOverride == null ? new String[0] : techOverride;
            return this;
        }

        /**
         * The int bounds are widened into the long clip fields. No range check happens here;
         * build() throws if start is negative, end is not positive, or start is not before end.
         * For example, setClips(0, 0) fails only at build.
         */
        public Builder setClips(int startMs, int endMs, boolean clipped, int markerColor) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.clipStartMs = startMs;
            this.clipEndMs = endMs;
            this.clipped = clipped;
            this.markerColor = markerColor;
            return this;
        }

        /**
         * Leaves markerColor as it was.
         */
        public Builder setClips(int startMs, int endMs, boolean clipped) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.clipStartMs = startMs;
            this.clipEndMs = endMs;
            this.clipped = clipped;
            return this;
        }

        /**
         * Always marks the range as clipped and keeps the current markerColor.
         */
        public Builder setClips(int startMs, int endMs) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.clipStartMs = startMs;
            this.clipEndMs = endMs;
            this.clipped = true;
            return this;
        }

        public Builder setResumeTime(int resumeTimeMs) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.resumeTimeMs = resumeTimeMs;
            return this;
        }

        public Builder setDisableAnalytics(boolean disableAnalytics) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.disableAnalytics = disableAnalytics;
            return this;
        }

        public Builder setAllowAdbDebugging(boolean allowAdbDebugging) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.allowAdbDebugging = allowAdbDebugging;
            return this;
        }

        /**
         * No builder call turns auto-resume off again. A builder from getBuilder keeps the
         * source's setting.
         */
        public Builder enableAutoResume() {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.isAutoResumeEnabled = true;
            return this;
        }

        /**
         * Writes the same customPlayerId field as setCustomPlayer.
         */
        @Deprecated
        public Builder setPlayerConfig(String customPlayerId) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.customPlayerId = customPlayerId;
            return this;
        }

        public Builder setCustomPlayer(String customPlayerId) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.customPlayerId = customPlayerId;
            return this;
        }

        /**
         * A null map is ignored and the current one kept. A non-null map replaces it by reference,
         * so the caller's later changes to that map show in the built params.
         */
        public Builder updateConfig(HashMap<String, Object> configMap) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            if (configMap != null) {
                this.configMap = configMap;
            }
            return this;
        }

        /**
         * Needs token and playbackInfo to be set beforehand, and derives mediaId by decoding
         * playbackInfo. Unlike setOfflinePlayback, it keeps the credentials. offlinePlayback is
         * set to true before the checks, so it stays true when either exception is thrown.
         */
        public Builder enableOfflinePlayback() throws IllegalArgumentException {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.offlinePlayback = true;
            if (this.token == null || this.playbackInfo == null) {
                throw new IllegalArgumentException("token/otp and videoId/playbackInfo is required to enable offline playback");
            }
            try {
                this.mediaId = VdoUtils.decodeVideoId(this.playbackInfo);
                return this;
            } catch (UnsupportedEncodingException | JSONException e) {
                throw new IllegalArgumentException("Invalid playback info");
            }
        }

        public Builder setPlayerLanguage(String languageCode) {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.languageCode = languageCode;
            return this;
        }

        /**
         * Stores the object by reference, so later setter calls on it show in params built from
         * this builder.
         */
        public Builder setVdoMediaMetadata(VdoMediaMetadata vdoMediaMetadata) {
            this.vdoMediaMetadata = vdoMediaMetadata;
            return this;
        }

        public Builder skipMedia3VersionCheck() {
            if (builderGuard != null) {
                builderGuard.check();
            }
            this.skipMedia3VersionCheck = true;
            return this;
        }

        /**
         * Passes the current fields to the field constructor, which throws
         * IllegalArgumentException for an invalid clip range. The builder is left as it was, so
         * build can be called again. Built instances share configMap, techOverride and
         * vdoMediaMetadata with the builder.
         */
        public VdoInitParams build() {
            if (builderGuard != null) {
                builderGuard.check();
            }
            return new VdoInitParams(this.token, this.playbackInfo, this.preferredCaptionsLanguage, this.offlinePlayback, this.mediaId, this.clipStartMs, this.clipEndMs, this.resumeTimeMs, this.clipped, this.markerColor, this.autoplay, this.forceLowestBitrate, this.forceHighestSupportedBitrate, this.maxVideoBitrateKbps, this.techOverride, this.disableAnalytics, this.allowAdbDebugging, this.isAutoResumeEnabled, this.customPlayerId, this.configMap, this.vdoMediaMetadata, this.skipMedia3VersionCheck, this.languageCode, this.mediaUrl, this.licenseUrl);
        }
    }

    /**
     * Compares every field. Strings and metadata go through VdoUtils.areEqual, techOverride is
     * compared by element with Arrays.equals, and configMap uses its own equals, called on this
     * instance's map.
     */
    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || VdoInitParams.class != o.getClass()) {
            return false;
        }
        VdoInitParams that = (VdoInitParams) o;
        return this.offlinePlayback == that.offlinePlayback && VdoUtils.areEqual(this.token, that.token) && VdoUtils.areEqual(this.otp, that.otp) && VdoUtils.areEqual(this.playbackInfo, that.playbackInfo) && VdoUtils.areEqual(this.preferredCaptionsLanguage, that.preferredCaptionsLanguage) && VdoUtils.areEqual(this.mediaId, that.mediaId) && this.startTimeMs == that.startTimeMs && this.endTimeMs == that.endTimeMs && this.clipped == that.clipped && this.markerColor == that.markerColor && this.resumeTimeMs == that.resumeTimeMs && this.autoplay == that.autoplay && this.forceLowestBitrate == that.forceLowestBitrate && this.forceHighestSupportedBitrate == that.forceHighestSupportedBitrate && this.maxVideoBitrateKbps == that.maxVideoBitrateKbps && Arrays.equals(this.techOverride, that.techOverride) && this.disableAnalytics == that.disableAnalytics && this.allowAdbDebugging == that.allowAdbDebugging && this.isAutoResumeEnabled == that.isAutoResumeEnabled && this.configMap.equals(that.configMap) && VdoUtils.areEqual(this.customPlayerId, that.customPlayerId) && VdoUtils.areEqual(this.vdoMediaMetadata, that.vdoMediaMetadata) && this.skipMedia3VersionCheck == that.skipMedia3VersionCheck && VdoUtils.areEqual(this.languageCode, that.languageCode) && VdoUtils.areEqual(this.mediaUrl, that.mediaUrl) && VdoUtils.areEqual(this.licenseUrl, that.licenseUrl);
    }

    /**
     * Mixes every field except techOverride and vdoMediaMetadata through Objects.hash, multiplies
     * by 31, and adds Arrays.hashCode of techOverride, so the array counts by content rather than
     * identity. Leaving the metadata out still gives equal instances equal hashes, since leaving a
     * field out only makes the hash coarser.
     */
    @Override // java.lang.Object
    public int hashCode() {
        return (Objects.hash(this.token, this.otp, this.playbackInfo, this.preferredCaptionsLanguage, Boolean.valueOf(this.offlinePlayback), this.mediaId, Long.valueOf(this.startTimeMs), Long.valueOf(this.endTimeMs), Integer.valueOf(this.resumeTimeMs), Boolean.valueOf(this.clipped), Integer.valueOf(this.markerColor), Boolean.valueOf(this.autoplay), Boolean.valueOf(this.forceLowestBitrate), Boolean.valueOf(this.forceHighestSupportedBitrate), Integer.valueOf(this.maxVideoBitrateKbps), Boolean.valueOf(this.disableAnalytics), Boolean.valueOf(this.allowAdbDebugging), Boolean.valueOf(this.isAutoResumeEnabled), this.configMap, this.customPlayerId, Boolean.valueOf(this.skipMedia3VersionCheck), this.languageCode, this.mediaUrl, this.licenseUrl) * 31) + Arrays.hashCode(this.techOverride);
    }
}
