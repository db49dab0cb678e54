/*
 * Parcelable value holding a playback position, a duration and an ended flag. writeToParcel writes
 * two longs then a byte, and the Parcel constructor reads them in the same order, so the two must
 * change together. The no-arg constructor gives zero position and duration, not ended; as both
 * numbers are final, only ended can change afterwards.
 */
package com.ralronia.aegis.core.playback;

import android.os.Parcel;
import android.os.Parcelable;

public class ProgressSnapshot implements Parcelable {
    public static final Creator<ProgressSnapshot> CREATOR = new Creator() {
        public ProgressSnapshot createFromParcel(Parcel in) {
            return new ProgressSnapshot(in);
        }

        public ProgressSnapshot[] newArray(int size) {
            return new ProgressSnapshot[size];
        }
    };
    public final long positionMs;
    public final long durationMs;
    public boolean ended;

    public ProgressSnapshot() {
        this.positionMs = 0L;
        this.durationMs = 0L;
        this.ended = false;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flag) {
        dest.writeLong(this.positionMs);
        dest.writeLong(this.durationMs);
        // Ended travels as byte 1 or 0; any nonzero byte reads back as true.
        dest.writeByte((byte) (this.ended ? 1 : 0));
    }

    protected ProgressSnapshot(Parcel in) {
        this.positionMs = in.readLong();
        this.durationMs = in.readLong();
        this.ended = in.readByte() != 0;
    }


}
