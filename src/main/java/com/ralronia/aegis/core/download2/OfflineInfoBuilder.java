/*
 * Turns a DownloadSpec into a DownloadRecord for one video. build reads the spec's fixed values
 * and parses the value under KEY_POSTER_URL with LicenseValidator to get the title, description,
 * duration and flags. It takes the track ids from the download options JSON and the highest-index
 * position, and derives file names from the auth URL and that position. outputPath is the only
 * field build changes.
 */
package com.ralronia.aegis.core.download2;

import android.net.Uri;

import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetadataException;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineInfoBuilder {
    private final DownloadSpec spec;
    private final String videoId;
    private String outputPath;

    public OfflineInfoBuilder(DownloadSpec spec, String videoId, String outputPath) {
        this.spec = spec;
        this.videoId = videoId;
        this.outputPath = outputPath;
    }

    /**
     * Picks the entry whose "h_<index>" key has the largest index, e.g. keys h_0 and h_2 return
     * the h_2 value; an absent, empty or keyless positions object gives null.
     */
    private String getLatestPosition() throws JSONException {
        String jsonString = this.spec.getValue(DownloadSpec.KEY_POSITIONS);
        if (VdoUtils.isNullOrEmpty(jsonString)) {
            return null;
        }

        JSONObject json = new JSONObject(jsonString);
        String key = null;
        int latestIndex = -1;

        for (Iterator iter = json.keys(); iter.hasNext(); ) {
            String k = (String) iter.next();
            int index = Integer.parseInt(k.split("_")[1]);
            if (index > latestIndex) {
                key = k;
                latestIndex = index;
            }
        }

        if (key != null) {
            return json.getString(key);
        }

        return null;
    }

    /**
     * Download options must be JSON with a "tids" integer array; empty options throw
     * JSONException, so build fails without track ids.
     */
    private int[] getTrackIds() throws JSONException {
        String jsonString = this.spec.getValue(DownloadSpec.KEY_DOWNLOAD_OPTS);
        if (VdoUtils.isNullOrEmpty(jsonString)) {
            throw new JSONException("empty options");
        }

        JSONObject json = new JSONObject(jsonString);
        JSONArray tids = json.getJSONArray("tids");

        int[] trackIds = new int[tids.length()];
        for (int i = 0; i < tids.length(); i++) {
            trackIds[i] = tids.getInt(i);
        }

        return trackIds;
    }

    public DownloadRecord build() throws JSONException, MetadataException {
        String playbackType = this.spec.getValue(DownloadSpec.KEY_PLAYBACK_TYPE);
        String language = this.spec.getValue(DownloadSpec.KEY_LANGUAGE);
        String manifestLocation = this.spec.getValue(DownloadSpec.KEY_MANIFEST_LOCATION);
        String authUrl = this.spec.getValue(DownloadSpec.KEY_AUTH_URL);
        String drmToken = this.spec.getValue(DownloadSpec.KEY_DRM_TOKEN);
        ArrayList fidServers = VdoUtils.parseStringList(this.spec.getValue(DownloadSpec.KEY_FID_SERVERS));
        String drmTokenParams = this.spec.getValue(DownloadSpec.KEY_DRM_TOKEN_PARAMS);
        String posterUrl = this.spec.getValue(DownloadSpec.KEY_POSTER_URL);
        // The manifest file name is the last path segment of the auth URL, and the original copy's
        // name adds ".ori", e.g. a path ending in "v.mpd" gives "v.mpd" and "v.mpd.ori".
        String manifestFN = android.net.Uri.parse(authUrl).getLastPathSegment();
        String originalManifestFN = manifestFN + ".ori";

        LicenseValidator metaInfo = new LicenseValidator(posterUrl);
        String vidTitle = metaInfo.getTitle();
        String vidDesc = metaInfo.getDescription();
        // Milliseconds are truncated to whole seconds, e.g. 90500 becomes 90.
        long vidDur = metaInfo.getDurationMillis() / 1000;
        boolean alwaysPreload = metaInfo.isEnforceHardwareAttestation();
        String annotationCode = metaInfo.getIntegrityCloudId();

        MediaInfo mediaInfo = new MediaInfo(3, this.videoId, vidTitle, vidDesc, vidDur);

        int[] tids = getTrackIds();
        String lp = getLatestPosition();
        // The chunklist name is the last path segment of the latest position, or null when there
        // is none.
        String chunklistFN = lp != null ? android.net.Uri.parse(lp).getLastPathSegment() : null;

        // When the metadata does not allow it, the output path becomes empty, and the change stays
        // on the builder for any later build.
        if (!metaInfo.isAllowSafetyDetect()) {
            outputPath = "";
        }

        return new DownloadRecord(this.videoId, playbackType, posterUrl, authUrl, drmToken, fidServers, drmTokenParams, lp, manifestLocation, chunklistFN, manifestFN, originalManifestFN, mediaInfo, tids, annotationCode, outputPath, language, alwaysPreload);
    }
}
