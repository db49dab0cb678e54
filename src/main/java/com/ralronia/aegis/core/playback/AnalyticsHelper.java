/*
 * Turns player events, playback statistics, errors and track choices into calls on an
 * AnalyticsSession, mostly as named state changes whose payload is a string, often JSON object
 * text built here. Simple events pass through recordEvent, and errors pass through sendError,
 * which chooses a muted or a regular error from the detail's reported flag. The methods are
 * stateless statics, so they can be called in any order; those that build JSON declare
 * JSONException to their callers.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.PlaybackStats;

import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.media.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static record calls of the players onto the analytics session that sends each field. Every
 * call accepts a null session and then does nothing.
 */
final class AnalyticsHelper {

    /**
     * Only static members are used, so the constructor is private and no instance is ever made.
     */
    private AnalyticsHelper() {
    }

    /** Player state code of the periodic report: 0 not ready, 1 playing, 2 paused, 3 buffering, 4 ended, 5 idle. */
    static int getPlayerState(boolean isReady, int playbackState, boolean playWhenReady) {
        // The isReady flag is checked before the state, so STATE_READY with isReady false still
        // gives 0, not 1 or 2.
        if (!isReady) {
            return 0;
        }
        // Example: STATE_READY with playWhenReady false gives 2, and STATE_BUFFERING gives 3
        // whatever playWhenReady is; STATE_IDLE and any unlisted state fall to 5.
        switch (playbackState) {
            case Player.STATE_READY:
                return playWhenReady ? 1 : 2;
            case Player.STATE_BUFFERING:
                return 3;
            case Player.STATE_ENDED:
                return 4;
            default:
                return 5;
        }
    }

    static void recordPlaybackStats(AnalyticsSession session, PlaybackStats stats) throws JSONException {
        // Null stats are skipped as well, because every figure below is read from the stats
        // object.
        if (session == null || stats == null) {
            return;
        }
        // All nine figures go out in one recordPerf call as a single JSON object, not as separate
        // state changes.
        session.recordPerf(new JSONObject()
                .put("playTimeMs", stats.getTotalPlayTimeMs())
                .put("joinTimeMs", stats.getMeanJoinTimeMs())
                .put("rebufferCount", stats.totalRebufferCount)
                .put("rebufferTimeMs", stats.getTotalRebufferTimeMs())
                .put("droppedFrames", stats.totalDroppedFrames)
                .put("meanVideoBitrate", stats.getMeanVideoFormatBitrate())
                .put("meanBandwidth", stats.getMeanBandwidth())
                .put("fatalErrors", stats.fatalErrorCount)
                .put("nonFatalErrors", stats.nonFatalErrorCount));
    }

    static void recordAudioDecoder(AnalyticsSession session, String decoderName) {
        // The decoder name is the payload of the "audioDecoder" event; a null name is passed on as
        // a null payload.
        recordEvent(session, "audioDecoder", decoderName);
    }

    static void recordVideoDecoder(AnalyticsSession session, String decoderName) {
        recordEvent(session, "videoDecoder", decoderName);
    }

    static void recordDrmEvent(AnalyticsSession session, String event) {
        // Every DRM event shares the name "drm", so the event text travels as the payload and the
        // events are told apart only by it.
        recordEvent(session, "drm", event);
    }

    static void recordPlayerEvent(AnalyticsSession session, String event) {
        // Unlike the DRM case, the event text itself becomes the state-change name, and the
        // payload is null.
        recordEvent(session, event, null);
    }

    static void recordBuffering(AnalyticsSession session, boolean started) {
        // Example: started true is sent as "bufferingStart" and started false as "bufferingEnd",
        // both without a payload.
        recordEvent(session, started ? "bufferingStart" : "bufferingEnd", null);
    }

    static void recordVideoSize(AnalyticsSession session, int width, int height,
                                float pixelWidthHeightRatio) throws JSONException {
        if (session == null) {
            return;
        }
        // Example: 1280 by 720 becomes an object with width 1280, height 720 and the ratio under
        // "pixelRatio", sent as one text payload.
        session.recordStateChange("videoSize", new JSONObject()
                .put("width", width)
                .put("height", height)
                .put("pixelRatio", pixelWidthHeightRatio).toString());
    }

    static void reportLicenseDuration(AnalyticsSession session, long licenseRemainingSec,
                                      long playbackRemainingSec) throws JSONException {
        if (session == null) {
            return;
        }
        // Both remaining times are sent in seconds exactly as given; nothing is converted or
        // clamped.
        session.recordStateChange("licenseDuration", new JSONObject()
                .put("license", licenseRemainingSec)
                .put("playback", playbackRemainingSec).toString());
    }

    /** A fallback metadata reply without streams. */
    static void recordMetaBody(AnalyticsSession session, String metaJson) {
        recordEvent(session, "metaBody", metaJson);
    }

    static void recordMetaUrlFailure(AnalyticsSession session, JSONObject failure) {
        // The failure object is sent as its JSON text, under the name "metaUrlFailure".
        recordEvent(session, "metaUrlFailure", failure.toString());
    }

    static void recordMetaJson(AnalyticsSession session, String metaJson) {
        // The whole metadata JSON is the payload of "meta", so its size is the size of the event.
        recordEvent(session, "meta", metaJson);
    }

    /** Metadata request latency in millis, sent as metaLoadDuration. */
    static void recordLatency(AnalyticsSession session, long latencyMs) {
        if (session != null) {
            session.recordMetaLoadDuration(latencyMs);
        }
    }

    /** The metadata's spec hash, sent as metaVersion. */
    static void recordSpecHash(AnalyticsSession session, String specHash) {
        if (session != null) {
            session.recordMetaVersion(specHash);
        }
    }

    static void recordTech(AnalyticsSession session, String tech) {
        if (session != null) {
            session.recordTech(tech);
        }
    }

    /** The device's secure decoders (VdoUtils.getSecureDecoders), sent as device/media/decoder. */
    static void recordDecoders(AnalyticsSession session, JSONArray decoders) {
        if (session != null) {
            session.recordDecoders(decoders);
        }
    }

    static void recordStreamInfo(AnalyticsSession session, String mediaId, String title,
                                 int durationSec, String[] techs) {
        if (session != null) {
            session.recordMedia(mediaId, title, durationSec, techs);
        }
    }

    /** The comma-separated tags of a licence's annotation. */
    static void setTags(AnalyticsSession session, String tags) {
        if (session != null && tags != null) {
            // The split removes commas together with the whitespace around them, so "a, b ,c"
            // gives three tags a, b and c; a trailing comma gives no empty tag, but a leading
            // comma gives an empty first tag.
            session.recordTags(null, tags.split("\\s*,\\s*"));
        }
    }

    /** Licence request time in millis, sent as licenseLoadDuration. */
    static void setLicenseDuration(AnalyticsSession session, long durationMs) {
        if (session != null) {
            session.recordLicenseLoadDuration(durationMs);
        }
    }

    /** The licence reply's "vdo-version" header, sent as licenseVersion. */
    static void setExtraTags(AnalyticsSession session, String version) {
        if (session != null) {
            session.recordLicenseVersion(version);
        }
    }

    static void recordError(AnalyticsSession session, String tag, String networkType,
                            PlaybackError error) throws JSONException {
        // This call is the same as logError: both send under the name "error".
        logError(session, tag, networkType, error);
    }

    static void logError(AnalyticsSession session, String tag, String networkType,
                         PlaybackError error) throws JSONException {
        sendError(session, "error", tag, networkType, error);
    }

    static void logLoadError(AnalyticsSession session, String tag, String networkType,
                             PlaybackError error) throws JSONException {
        // Only the name differs from logError, so load failures reach the session as "loadError".
        sendError(session, "loadError", tag, networkType, error);
    }

    static void logSeek(AnalyticsSession session, boolean userSeek, int positionSec) throws JSONException {
        if (session == null) {
            return;
        }
        // The seek target is in seconds, and "user" tells a viewer's seek from one the player made
        // itself.
        session.recordStateChange("seek", new JSONObject()
                .put("to", positionSec)
                .put("user", userSeek).toString());
    }

    static void logLoaded(AnalyticsSession session, boolean isCached) {
        // The payload is "cached" only for a cached load; otherwise it is null.
        recordEvent(session, "loaded", isCached ? "cached" : null);
    }

    static void logSelectedTracks(AnalyticsSession session, Track[] tracks) throws JSONException {
        // A null track array is skipped like a null session, since the loop below reads its
        // elements.
        if (session == null || tracks == null) {
            return;
        }
        JSONArray array = new JSONArray();
        // Each track becomes one JSON object, kept in the same order as the array.
        for (Track track : tracks) {
            array.put(new JSONObject()
                    .put("type", track.type)
                    .put("id", track.id)
                    .put("bitrate", track.bitrate)
                    .put("width", track.width)
                    .put("height", track.height)
                    .put("language", track.language)
                    .put("codec", track.codec));
        }
        // The whole array goes out as one text payload, not as one event per track.
        session.recordStateChange("selectedTracks", array.toString());
    }

    private static void recordEvent(AnalyticsSession session, String name, String payload) {
        // This is the only null-session check that the simple events need, so their wrappers do
        // not repeat it.
        if (session != null) {
            session.recordStateChange(name, payload);
        }
    }

    /**
     * An error already reported as a playback event (a retry) is sent as a muted error; any other
     * becomes the session's error.
     */
    private static void sendError(AnalyticsSession session, String name, String tag,
                                  String networkType, PlaybackError error) throws JSONException {
        // A null error is skipped, because its code and message are read right away.
        if (session == null || error == null) {
            return;
        }
        JSONObject json = new JSONObject()
                .put("code", error.code)
                .put("message", error.message)
                .put("source", tag)
                .put("network", networkType);
        // The detail keys are added only when details exist, so errors without them carry just
        // code, message, source and network.
        ErrorDetail detail = error.details;
        if (detail != null) {
            json.put("tag", detail.tag)
                    .put("statusCode", detail.code)
                    .put("cause", detail.cause)
                    .put("trace", detail.trace)
                    .put("responseHeaders", detail.responseHeaders)
                    .put("responseBody", detail.responseBody);
        }
        // The muted path sends the error code, the event name and the JSON as text; the other path
        // passes the JSONObject itself, with a null third argument.
        if (detail != null && detail.reported) {
            session.recordMutedError(error.code, name, json.toString());
        } else {
            session.recordError(json, name, null);
        }
    }
}
