/*
 * Immutable pairing of offered download options with the chosen entries. Each selectedTrackIndices
 * value is a position in downloadOptions.availableTracks; for example, {0, 2} picks the first and
 * third tracks.
 */
package com.ralronia.aegis.offline;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * The tracks chosen for download: indices into {@link DownloadOptions#availableTracks}.
 */
@Keep
public final class DownloadSelections {
    @NonNull
    @Keep
    public final DownloadOptions downloadOptions;

    @NonNull
    @Keep
    public final int[] selectedTrackIndices;

    public DownloadSelections(@NonNull DownloadOptions downloadOptions, @NonNull int[] selectedTrackIndices) {
        this.downloadOptions = downloadOptions;
        this.selectedTrackIndices = selectedTrackIndices;
    }
}
