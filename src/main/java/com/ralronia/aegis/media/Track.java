package com.ralronia.aegis.media;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;

import java.util.Objects;

/**
 * Available alternative tracks in a media
 */
@Keep
public final class Track implements Parcelable {

    // api value could be 1(aud), 2(vid), 3(sub), or one of the special values defined below
    /**
     * Represents an unknown track type.
     */
    @Keep
    public static final int TYPE_UNKNOWN = -1;

    /**
     * track type representing audio
     */
    @Keep
    public static final int TYPE_AUDIO = 1;

    /**
     * track type representing video
     */
    @Keep
    public static final int TYPE_VIDEO = 2;

    /**
     * track type representing subtitles/captions
     */
    @Keep
    public static final int TYPE_CAPTIONS = 3;

    // special id used to represent disabled captions/subs
    private static final int ID_CAPTIONS_DISABLED = -1;

    // special id used to set adaptive bitrate switching behaviour
    private static final int ID_SET_ADAPTIVE = -2;

    /**
     * Indicates disabling of captions
     */
    @Keep
    public static final Track DISABLE_CAPTIONS =
            new Track(ID_CAPTIONS_DISABLED, TYPE_CAPTIONS,
                    Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE,
                    null, null, null, null);

    /**
     * Indicates adaptive switching of tracks
     */
    @Keep
    public static final Track SET_ADAPTIVE =
            new Track(ID_SET_ADAPTIVE, TYPE_VIDEO,
                    Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE,
                    null, null, null, null);


    /**
     * The track id
     */
    @Keep
    public final int id;

    /**
     * The media type of the track. Will be one of these allowed values:
     * audio = {@value #TYPE_AUDIO},
     * video = {@value #TYPE_VIDEO},
     * captions/subtitles = {@value #TYPE_CAPTIONS}, or
     * unknown = {@value #TYPE_UNKNOWN}
     */
    @Keep
    public final int type;

    /**
     * The height of the track for video tracks
     */
    @Keep
    public final int height;

    /**
     * The width of the track for video tracks
     */
    @Keep
    public final int width;

    /**
     * The bitrate of the track
     */
    @Keep
    public final int bitrate;

    /**
     * The language of the track
     */
    @Keep
    public final String language;

    /**
     * The id of the group containing the track
     */
    @Keep
    public final String groupId;

    /**
     * The index of its stream in the group to which it belongs
     */
    @Keep
    public final int streamIndex;

    /**
     * The mime type of the track
     */
    @Keep
    public final String mimeType;

    /**
     * The codec of the track
     */
    @Keep
    public final String codec;

    /**
     * A descriptive label for this track which can be used directly
     * as a user-visible string.
     */
    @Keep
    public String label;

    /**
     * Creates an instance of {@link Track} representing a streaming track in a media.
     *
     * @param id             The id of the track
     * @param type           The type of the track; one of media types defined in this class
     * @param height         The height of the track if it is a video track
     * @param width          The width of the track if it is a video track
     * @param bitrate        The bitrate of the track
     * @param language       The language of the track
     * @param label          A descriptive label for the track
     * @param codec          The codec of the track
     * @param mimeType       The mime type of the track
     * @param groupId        The id of the group containing the track
     * @param streamIndex    The index of the track in its group
     */
    public Track(int id, int type, int height, int width, int bitrate,
                 String language, String label, String codec,
                 String mimeType, String groupId, int streamIndex) {
        // Full constructor. It sets every field, including the group id and the stream index
        // inside that group.
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
        this.groupId = groupId;
        this.codec = codec;
        this.mimeType = mimeType;
        this.streamIndex = streamIndex;
    }

    /**
     * Shorter form without group data. It leaves groupId null and streamIndex at Format.NO_VALUE.
     * DISABLE_CAPTIONS and SET_ADAPTIVE are built with it, so those sentinels never carry group
     * information.
     */
    public Track(int id, int type, int height, int width, int bitrate,
                 String language, String label, String codec, String mimeType) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
        this.codec = codec;
        this.mimeType = mimeType;
        this.groupId = null;
        this.streamIndex = Format.NO_VALUE;
    }

    /**
     * Compares id, type, bitrate, width, height, groupId, streamIndex and language;
     * label, codec and mimeType are not compared.
     *
     * @param o the object to compare to
     * @return true if the compared fields are equal, false otherwise
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Track otherTrack = (Track) o;

        // label, codec and mimeType are left out of the comparison. Two tracks that differ only in
        // those fields are equal, so a renamed label does not make a track distinct.
        return id == otherTrack.id &&
                type == otherTrack.type &&
                bitrate == otherTrack.bitrate &&
                width == otherTrack.width &&
                height == otherTrack.height &&
                Objects.equals(groupId, otherTrack.groupId) &&
                streamIndex == otherTrack.streamIndex &&
                (language != null ? language.equals(otherTrack.language) : otherTrack.language == null);
    }

    @Override
    public int hashCode() {
        // Combines the fields that equals compares with the usual multiply-by-31 scheme. A null
        // string field adds 0 to the hash.
        int result = id;
        result = 31 * result + type;
        result = 31 * result + bitrate;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + streamIndex;
        return result;
    }

    @Override
    @NonNull
    public String toString() {
        // These are identity checks against the shared sentinel instances. A separately built
        // Track with the same values prints the long form, not "Auto" or "Turn off captions".
        if (this == DISABLE_CAPTIONS) {
            return "Turn off captions";
        } else if (this == SET_ADAPTIVE) {
            return "Auto";
        }
        String trackType;
        if (type == TYPE_AUDIO) {
            trackType = "aud";
        } else if (type == TYPE_VIDEO) {
            trackType = "vid";
        } else if (type == TYPE_CAPTIONS) {
            trackType = "sub";
        } else {
            trackType = "unknown";
        }
        // Bitrate is divided by 1024 using integer division, so 1,500,000 prints as 1464kbps. A
        // bitrate of Format.NO_VALUE (-1) prints as 0kbps.
        return "[" + id + ": " + trackType + ", " + language + ", " + width + " x " + height + ", " + (bitrate / 1024) + "kbps" + ", groupId " + groupId + ", streamIndex " + streamIndex + ", codec " + codec + ", mimeType " + mimeType + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Track(Parcel) exactly. Bitrate is written
        // before width and height, which differs from the field declaration order. Changing either
        // side alone corrupts every field read after the change.
        dest.writeInt(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.bitrate);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.language);
        dest.writeInt(this.streamIndex);
        dest.writeString(this.groupId);
        dest.writeString(this.codec);
        dest.writeString(this.mimeType);
        dest.writeString(this.label);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. Nullable strings come back as
     * null.
     */
    protected Track(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
        this.bitrate = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.language = in.readString();
        this.streamIndex = in.readInt();
        this.groupId = in.readString();
        this.codec = in.readString();
        this.mimeType = in.readString();
        this.label = in.readString();
    }

    /**
     * Lets Android rebuild Track instances and arrays when they are unparceled.
     */
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel source) {
            return new Track(source);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
