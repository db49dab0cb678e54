package com.ralronia.aegis.core.download2;

import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetadataException;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;

import java.util.ArrayList;

/**
 * Download options as {@link OptionsFetcher} builds them: the tracks plus what DownloadTracker
 * writes into the download spec ("dss.*" keys of {@link DownloadSpec}) and fetches beside the
 * media (poster, scrubbing preview, caption files).
 */
public final class DownloadOptions2 extends DownloadOptions {

    /** The metadata JSON of the media; the spec keeps it under "dss.meta". */
    public final String metadata;

    /** Where the DASH manifest is: its URL or the local copy; the spec keeps it under "dss.manf". */
    public final String manifestUrl;

    /** Licence server URL carrying the encoded request; the spec keeps it under "dss.lic". */
    public final String drmToken;

    /** First fallback licence server; the spec keeps it under "dss.fbservers". */
    public final String licenseUrl;

    /** JSON {token, videoId, playbackInfo} for the licence request; spec key "dss.lictokenparams". */
    public final String playbackToken;

    /** Language the options were fetched for; the spec keeps it under "dss.language". */
    public final String language;

    /** The player id the options were fetched for (the analytics session's reference). */
    public final String refVersion;

    /** Scrubbing preview image URL, "" when the metadata has none. */
    public final String scrubUrl;

    /** The captions listed in the metadata. */
    public final ArrayList<Caption> captions;

    /** First poster URL of the metadata, or null. */
    public final String posterUrl;

    /**
     * captions arrives as a raw ArrayList and is stored as ArrayList<Caption>; its elements are
     * not checked here.
     */
    @SuppressWarnings("unchecked")
    public DownloadOptions2(String mediaId, MediaInfo mediaInfo, Track[] availableTracks,
                            String metadata, String manifestUrl, String playbackSpecId,
                            String token, String scrubUrl, String drmToken,
                            ArrayList captions, ArrayList chapters, String playerId,
                            String language) {
        super(mediaId, mediaInfo, availableTracks);
        this.metadata = metadata;
        this.manifestUrl = manifestUrl;
        this.licenseUrl = playbackSpecId;
        this.drmToken = token;
        this.scrubUrl = scrubUrl;
        this.playbackToken = drmToken;
        this.captions = captions;
        this.refVersion = playerId;
        this.language = language;
        // The metadata is parsed here only for its poster list. Unparsable metadata rejects the
        // whole options object.
        String[] posters;
        try {
            posters = new LicenseValidator(metadata).getPosterUrls();
        } catch (MetadataException e) {
            // Rethrown unchecked so the constructor declares no MetadataException; the cause is
            // kept.
            throw new IllegalArgumentException(e);
        }
        // An empty poster list gives null, not "".
        this.posterUrl = posters.length > 0 ? posters[0] : null;
    }
}
