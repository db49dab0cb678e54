package com.ralronia.aegis.media;

/**
 * Defines an immutable set of media metadata fields.
 */
public final class MediaInfo {

    /**
     * Online streaming.
     */
    public static final int TYPE_STREAMING = 1;

    /**
     * Offline playback.
     */
    public static final int TYPE_OFFLINE = 2;

    /**
     * Media metadata only.
     */
    public static final int TYPE_INFO = 3;

    /**
     * Values: {@link #TYPE_STREAMING}, {@link #TYPE_OFFLINE} or {@link #TYPE_INFO}
     */
    public final int type;

    /**
     * A unique identifier for the media content.
     */
    public final String mediaId;

    /**
     * Title of the media content.
     */
    public final String title;

    /**
     * Description of the media content.
     */
    public final String description;

    /**
     * Duration of the media content.
     */
    public final long duration;

    /**
     * No field is validated. The type may be any int, and the strings may be null.
     */
    public MediaInfo(int type, String mediaId, String title, String description, long duration) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof is used, so only objects of exactly this class can be
        // equal. That keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        MediaInfo that = (MediaInfo) obj;

        if (type != that.type) {
            return false;
        }
        if (duration != that.duration) {
            return false;
        }
        if (mediaId != null ? !mediaId.equals(that.mediaId) : that.mediaId != null) {
            return false;
        }
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        return description != null ? description.equals(that.description) : that.description == null;

    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects get equal hashes. Null strings
        // contribute 0.
        int result = type;
        result = 31 * result + (mediaId != null ? mediaId.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        // Folds the 64-bit duration into 32 bits by XOR-ing its high and low halves. For example,
        // 2^32 + 5 gives 1 ^ 5 = 4.
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }
}
