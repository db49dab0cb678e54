/*
 * Loads the track list of a media URI asynchronously through the Media3 DownloadHelper and passes
 * the filtered tracks to a listener. startExtraction stores the context, URI and listener, and
 * prepare later calls onPrepared or onPrepareError on this instance. Both callbacks release the
 * helper before notifying the listener. Each start overwrites the stored fields, so one instance
 * handles one extraction at a time.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.offline.DownloadHelper;

import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TrackExtractor implements DownloadHelper.Callback {
	interface ExtractListener {
		void onTracksReady(String mediaUri, TrackList trackList);
		void onError(IOException ex);
	}

	private Context context;
	private ExtractListener listener;
	private String mediaUri;

	public void startExtraction(Context context, String mediaUri, ExtractListener listener) {
		this.listener = listener;
		this.mediaUri = mediaUri;
		this.context = context;
		DownloadHelper.forMediaItem(context,
				new MediaItem.Builder().setUri(mediaUri).build(),
				DownloadUtil.createRenderersFactory(context),
				DownloadUtil.getHttpDataSourceFactory(context)).prepare(this);
	}

	@Override
	public void onPrepareError(DownloadHelper helper, IOException ex) {
		VdoUtils.logError(
				"VdoTrackExtractor",
				ex instanceof DownloadHelper.LiveContentUnsupportedException ? "Downloading live content unsupported" : "Failed to start download");
		helper.release();
		listener.onError(ex);
	}

	@Override
	public void onPrepared(DownloadHelper helper, boolean lowerBoundStart) {
		// trackIndex counts every group of period 0, including groups whose tracks are all
		// filtered out, so it matches the group's position in helper.getTracks(0).
		int trackIndex = 0;
		final List trackArray = new ArrayList();
		for (final Tracks.Group group : helper.getTracks(0).getGroups()) {
			final TrackGroup mediaTrackGroup = group.getMediaTrackGroup();
			int type = group.getType();
			String id = mediaTrackGroup.id;
			for (int trackGroupIndex = 0; trackGroupIndex < mediaTrackGroup.length; ++trackGroupIndex) {
				final Format format = mediaTrackGroup.getFormat(trackGroupIndex);
				// A track is kept unless it is a text track with no label, a video track whose
				// bitrate is 0 or unknown (Format.NO_VALUE is -1), or a video format that
				// PlayerUtils reports as unsupported on this device.
				if (type != C.TRACK_TYPE_TEXT || format.label != null) {
					if (type != C.TRACK_TYPE_VIDEO || format.bitrate > 0) {
						final Track track = VdoUtils.createTrack(trackIndex, id, trackGroupIndex, type, format);
						if (type != C.TRACK_TYPE_VIDEO || PlayerUtils.INSTANCE.isFormatSupported(context, format)) {
							trackArray.add(track);
						}
					}
				}
			}
			++trackIndex;
		}
		// The helper is released before the listener runs, so the listener cannot use it.
		helper.release();
		// An empty result returns the shared TrackList.EMPTY instance instead of a new empty list.
		final TrackList tracks = trackArray.isEmpty() ? TrackList.EMPTY : new TrackList((Track[])trackArray.toArray(new Track[0]));
		listener.onTracksReady(mediaUri, tracks);
	}
}
