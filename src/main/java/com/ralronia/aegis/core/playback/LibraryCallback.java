package com.ralronia.aegis.core.playback;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * The callback of VdoPlaybackService's library session: the SDK's controllers send items that
 * already carry their URI, so they are played as sent, and the tracker takes up the analytics
 * session of the item that comes first.
 */
public final class LibraryCallback implements MediaLibraryService.MediaLibrarySession.Callback {
    private final PlaybackEventTracker tracker;

    public LibraryCallback(PlaybackEventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession mediaSession,
            MediaSession.ControllerInfo controller, List<MediaItem> mediaItems) {
        // Only the first item updates the tracker. An empty list or a null tracker skips it.
        if (tracker != null && !mediaItems.isEmpty()) tracker.updateSession(mediaItems.get(0));
        // Items are returned unchanged, since they already carry their URI.
        return Futures.immediateFuture(mediaItems);
    }
}
