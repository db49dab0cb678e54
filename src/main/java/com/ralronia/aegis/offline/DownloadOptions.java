/*
 * Immutable holder pairing a media id and its MediaInfo with the tracks offered for download.
 * DownloadSelections picks entries of availableTracks by index.
 */
package com.ralronia.aegis.offline;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * The tracks that can be downloaded for a media, from
 * {@link OptionsDownloader.Callback#onOptionsReceived(DownloadOptions)}.
 */
@Keep
public class DownloadOptions {
    @NonNull
    @Keep
    public final String mediaId;

    @NonNull
    @Keep
    public final MediaInfo mediaInfo;

    /**
     * Stored as given, not copied, so its order must not change while selections index into it.
     */
    @NonNull
    @Keep
    public final Track[] availableTracks;

    public DownloadOptions(@NonNull String mediaId, @NonNull MediaInfo mediaInfo, @NonNull Track[] availableTracks) {
        this.mediaId = mediaId;
        this.mediaInfo = mediaInfo;
        this.availableTracks = availableTracks;
    }
}
