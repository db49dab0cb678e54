/*
 * Holds display metadata for a video (a title, a description and a poster Uri) behind plain
 * getters and setters, and carries it across components as a Parcelable. Title and description
 * start as empty strings and the poster as null. equals and hashCode use all three values, so two
 * instances match only when each field matches.
 */
package com.ralronia.aegis.player;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class VdoMediaMetadata implements Parcelable {
    private String title = "";
    private String description = "";
    private Uri poster = null;

    public VdoMediaMetadata() {
    }

    public String getDescription() {
        return this.description;
    }

    public Uri getPoster() {
        return this.poster;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * The setters accept null. A null title or description is written to a parcel and read back as
     * null.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setPoster(Uri poster) {
        this.poster = poster;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        // The order title, description, poster must match the reads in the Parcel constructor.
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeParcelable(this.poster, flags);
    }

    /**
     * Reached through CREATOR. Fields are read in writeToParcel's order, and Uri's class loader is
     * passed so that the poster's creator can be located.
     */
    protected VdoMediaMetadata(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.poster = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<VdoMediaMetadata> CREATOR = new Parcelable.Creator<VdoMediaMetadata>() {
        @Override // android.os.Parcelable.Creator
        public VdoMediaMetadata createFromParcel(Parcel source) {
            return new VdoMediaMetadata(source);
        }

        @Override // android.os.Parcelable.Creator
        public VdoMediaMetadata[] newArray(int size) {
            return new VdoMediaMetadata[size];
        }
    };

    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares with getClass rather than instanceof, so a subclass instance never equals a
        // base instance, even with the same field values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VdoMediaMetadata that = (VdoMediaMetadata) o;
        return Objects.equals(this.title, that.title) && Objects.equals(this.description, that.description) && Objects.equals(this.poster, that.poster);
    }

    @Override // java.lang.Object
    public int hashCode() {
        return Objects.hash(this.title, this.description, this.poster);
    }
}
