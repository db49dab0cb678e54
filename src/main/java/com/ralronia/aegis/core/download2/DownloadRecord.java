/*
 * Holds everything tracked for one download: its identity, source URLs, DRM details, selected
 * track indexes and spec string, plus three status fields that can change. equals and hashCode
 * compare field by field, with trackIndexes compared element by element, so records with the same
 * content match. subtitles takes no part in either method.
 */
package com.ralronia.aegis.core.download2;

import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class DownloadRecord {
	public final String mediaId;
	public final String mediaType;
	public final String filePath;
	public final String manifestUrl;
	public final String posterUrl;
	/**
	 * This is a raw ArrayList, so the element type is not fixed by this class.
	 */
	public final ArrayList subtitles;
	public final String drmToken;
	public final String licenseUrl;
	public final String keyId;
	public final String title;
	public final String sessionKey;
	public final String playbackInfo;
	public final MediaInfo mediaInfo;
	/**
	 * final fixes only the array reference. The elements stay writable, and changing them changes
	 * the results of equals and hashCode.
	 */
	public final int[] trackIndexes;
	public final String downloadSpec;
	/**
	 * These three fields are not final, yet they feed hashCode. A record stored as a HashMap key
	 * or in a HashSet must not have them changed while it is stored.
	 */
	public String errorMessage;
	public String statusText;
	public boolean cancelled;

	/**
	 * Stores every argument as given, with no copying and no null checks. mediaId and mediaType
	 * must be non-null because equals and hashCode dereference them.
	 */
	public DownloadRecord(String mediaId, String mediaType, String filePath, String manifestUrl, String posterUrl, ArrayList subtitles, String drmToken, String licenseUrl, String keyId, String title, String sessionKey, String playbackInfo, MediaInfo mediaInfo, int[] trackIndexes, String downloadSpec, String errorMessage, String statusText, boolean cancelled) {
		this.mediaId = mediaId;
		this.mediaType = mediaType;
		this.filePath = filePath;
		this.manifestUrl = manifestUrl;
		this.posterUrl = posterUrl;
		this.subtitles = subtitles;
		this.drmToken = drmToken;
		this.licenseUrl = licenseUrl;
		this.keyId = keyId;
		this.title = title;
		this.sessionKey = sessionKey;
		this.playbackInfo = playbackInfo;
		this.mediaInfo = mediaInfo;
		this.trackIndexes = trackIndexes;
		this.downloadSpec = downloadSpec;
		this.errorMessage = errorMessage;
		this.statusText = statusText;
		this.cancelled = cancelled;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Comparing classes instead of using instanceof means a subclass instance never equals a
		// DownloadRecord, although the class is final anyway.
		if(other != null && DownloadRecord.class == other.getClass()){
			DownloadRecord that = (DownloadRecord) other;
			// mediaId and mediaType are dereferenced directly, so null there throws
			// NullPointerException. The remaining fields use Objects.equals, where two nulls count
			// as equal.
			if (!this.mediaId.equals(that.mediaId)) return false;
			if (!this.mediaType.equals(that.mediaType)) return false;
			if (!Objects.equals(this.filePath, that.filePath)) return false;
			if (!Objects.equals(this.manifestUrl, that.manifestUrl)) return false;
			if (!Objects.equals(this.posterUrl, that.posterUrl)) return false;
			if (!Objects.equals(this.downloadSpec, that.downloadSpec)) return false;
			if (!Objects.equals(this.drmToken, that.drmToken)) return false;
			if (!Objects.equals(this.licenseUrl, that.licenseUrl)) return false;
			if (!Objects.equals(this.keyId, that.keyId)) return false;
			if (!Objects.equals(this.title, that.title)) return false;
			if (!Objects.equals(this.sessionKey, that.sessionKey)) return false;
			if (!Objects.equals(this.playbackInfo, that.playbackInfo)) return false;
			if (!Objects.equals(this.mediaInfo, that.mediaInfo)) return false;
			if (!Objects.equals(this.errorMessage, that.errorMessage)) return false;
			if (!Objects.equals(this.statusText, that.statusText)) return false;
			// The two booleans are boxed and compared, which gives the same result as ==.
			if (!Objects.equals(this.cancelled, that.cancelled)) return false;
			// Arrays.equals treats two null arrays as equal and otherwise compares elements, so
			// {0, 2} equals a separate {0, 2} array.
			return Arrays.equals(trackIndexes, that.trackIndexes);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the same fields equals uses with multiplier 31, counting 0 for null and 1 or 0 for
		// cancelled, so equal records always hash alike.
		int result = mediaId.hashCode();
		result = 31 * result + mediaType.hashCode();
		result = 31 * result + (filePath != null ? filePath.hashCode() : 0);
		result = 31 * result + (manifestUrl != null ? manifestUrl.hashCode() : 0);
		result = 31 * result + (posterUrl != null ? posterUrl.hashCode() : 0);
		result = 31 * result + (drmToken != null ? drmToken.hashCode() : 0);
		result = 31 * result + (licenseUrl != null ? licenseUrl.hashCode() : 0);
		result = 31 * result + (keyId != null ? keyId.hashCode() : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (sessionKey != null ? sessionKey.hashCode() : 0);
		result = 31 * result + (playbackInfo != null ? playbackInfo.hashCode() : 0);
		result = 31 * result + (mediaInfo != null ? mediaInfo.hashCode() : 0);
		result = 31 * result + (downloadSpec != null ? downloadSpec.hashCode() : 0);
		result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
		result = 31 * result + (statusText != null ? statusText.hashCode() : 0);
		result = 31 * result + (cancelled ? 1 : 0);
		result = 31 * result + Arrays.hashCode(trackIndexes);
		return result;
	}
}
