/*
 * Wraps a fixed array of tracks, and EMPTY is a shared zero-length instance.
 */
package com.ralronia.aegis.core.download2;

import com.ralronia.aegis.media.Track;

public final class TrackList {
	public final static TrackList EMPTY = new TrackList(new Track[0]);

	public final Track[] tracks;

	TrackList(Track[] tracks) {
		this.tracks = tracks;
	}
}
