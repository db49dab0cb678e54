package com.ralronia.aegis.core.mediainfo;

import com.ralronia.aegis.player.VdoInitParams;

/**
 * What a player's MediaItem carries in its extras: whether it plays offline (a download), its
 * metadata, its media id and the init params it was loaded with.
 */
public class MediaItemInfo {

    private final boolean isOffline;
    private final String meta;
    private final String mediaId;
    private final VdoInitParams initParams;

    public MediaItemInfo(boolean isOffline, String meta, String mediaId, VdoInitParams initParams) {
        this.isOffline = isOffline;
        this.meta = meta;
        this.mediaId = mediaId;
        this.initParams = initParams;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public VdoInitParams getInitParams() {
        return initParams;
    }

    /** An offline item is a download, whose id is the media id. */
    public boolean isDownloaded() {
        // The same flag as isOffline.
        return isOffline;
    }

    public String getDownloadId() {
        // Returns the media id whether or not the item is offline.
        return mediaId;
    }

    /** The init params hold the clip range (clipped, startTimeMs, endTimeMs). */
    public VdoInitParams getClipInfo() {
        // The same object as getInitParams.
        return initParams;
    }
}
