package com.ralronia.aegis.core.playback;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.annotations.VideoAnnotation;
import com.ralronia.aegis.core.watermark.SubtitleEntry;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import java.lang.ref.WeakReference;

/**
 * The per-stream player behind PlayerDelegate: a {@link VdoPlayer} that also takes the view-side
 * references and the prepared session.
 */
public interface PlayerApi extends VdoPlayer {

    /** Reference to the {@link SubtitleListener} that gets text overlays and annotations. */
    void setListenerRef(WeakReference listenerRef);

    /** Reference to the {@link androidx.media3.exoplayer.text.TextOutput} that gets the cues. */
    void setTextOutputRef(WeakReference textOutputRef);

    /** Reference to the {@link VideoSizeListener} of the view. */
    void setViewListener(WeakReference viewListenerRef);

    /** Starts preparing the given session. */
    void setSession(SessionConfig sessionConfig);

    /** Drops every reference; the player cannot be used afterwards. */
    void destroy();

    /**
     * Gets the overlays and annotations of the current media. The player reaches it only through a
     * weak reference, so it does not keep the view side alive.
     */
    interface SubtitleListener {
        void onSubtitles(SubtitleEntry[] subtitles);

        void onAnnotationsLoaded(VideoAnnotation[] annotations);
    }

    interface VideoSizeListener {
        /**
         * pixelWidthHeightRatio corrects non-square pixels, e.g. 1440x1080 at 1.333 shows as 16:9.
         */
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    interface OptionListener {
        void onOptionsLoaded(PlayerOption option);
    }

    /**
     * What LoadSpecPreparer prepared for one load, read by the players.
     */
    final class SessionConfig {
        /**
         * Carries mediaId, playbackInfo and configMap, which the players read.
         */
        public final VdoInitParams initParams;
        /** the metadata (JSON or base64 MetadataTable) */
        public final String metadata;
        /**
         * In milliseconds as an int, so it tops out at about 24.8 days.
         */
        public final int startPositionMs;
        public final String captionLanguage;
        public final Track[] selectedTracks;
        public final String integrityCloudId;
        /** base64 JSON of the text overlays (annotation code) */
        public final String encodedSubtitles;
        /** JSON of the offline keys (ext_manf, ext_kt, ext_k) */
        public final String downloadMetadata;
        public final Download download;
        /**
         * Decides streaming or download mode. H6Player loads captions only when it streams.
         */
        public final DownloadInfo playbackMode;
        /**
         * A factor where 1.0 is normal speed, the same default that PreferenceStore returns.
         */
        public final float playbackSpeed;
        public final boolean playWhenReady;
        /** the player already plays these params: its items are kept */
        public final boolean restored;
        public final String playerViewId;
        public final String basePath;
        /** a direct URL, played as it is */
        public final boolean live;

        /**
         * Stores the values as given. Arrays and objects are not copied, so later changes to them
         * show through.
         */
        public SessionConfig(VdoInitParams initParams, String metadata, int startPositionMs,
                             String captionLanguage, Track[] selectedTracks, String integrityCloudId,
                             String encodedSubtitles, String downloadMetadata, Download download,
                             DownloadInfo playbackMode, float playbackSpeed, boolean playWhenReady,
                             boolean restored, String playerViewId, String basePath, boolean live) {
            this.initParams = initParams;
            this.metadata = metadata;
            this.startPositionMs = startPositionMs;
            this.captionLanguage = captionLanguage;
            this.selectedTracks = selectedTracks;
            this.integrityCloudId = integrityCloudId;
            this.encodedSubtitles = encodedSubtitles;
            this.downloadMetadata = downloadMetadata;
            this.download = download;
            this.playbackMode = playbackMode;
            this.playbackSpeed = playbackSpeed;
            this.playWhenReady = playWhenReady;
            this.restored = restored;
            this.playerViewId = playerViewId;
            this.basePath = basePath;
            this.live = live;
        }
    }
}
