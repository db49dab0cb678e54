/*
 * Holds a download's parameters as an ordered list of key/value pairs and moves them between three
 * forms: JSON text, an Android Parcel, and the JSON payload stored in a media3 Download request.
 * SpecBuilder seeds the ten fixed keys from its constructor and collects positions into a nested
 * JSON object keyed "h_<index>". build then appends that object's text as the last entry under
 * KEY_POSITIONS. fromJson reverses this by reading the fixed keys and feeding each stored position
 * back through addPosition. getValue and toJson only read the list, and nothing in this class
 * changes it after construction.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.util.VdoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of download params
 * */
public final class DownloadSpec implements Parcelable {
    // keys of spec params
    public static final String KEY_VIDEO_ID = "dss.mid";
    public static final String KEY_POSITIONS = "dss.pos";
    static final String KEY_MANIFEST_LOCATION = "dss.loc";
    static final String KEY_PLAYBACK_TYPE = "dss.type";
    static final String KEY_POSTER_URL = "dss.meta";
    static final String KEY_AUTH_URL = "dss.manf";
    static final String KEY_DRM_TOKEN = "dss.lic";
    public static final String KEY_FID_SERVERS = "dss.fbservers";
    public static final String KEY_DRM_TOKEN_PARAMS = "dss.lictokenparams";
    public static final String KEY_DOWNLOAD_OPTS = "dss.dlopts";
    public static final String KEY_LANGUAGE = "dss.language";

    // lowest accepted position index
    static final int LP_INDEX = 0;

    /**
     * Param items in insertion order; keys should be unique, because getValue returns the first
     * match while toJson lets a later duplicate overwrite an earlier one.
     */
    public final List entries;

    public static final class Param {
        public final String key;
        public final String value;

        Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Each pair becomes one property of a flat JSON object; JSONObject.put with a null value
     * removes the key, so a parameter whose value is null is absent from the output.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        Iterator iter = entries.iterator();

        while (iter.hasNext()) {
            DownloadSpec.Param param = (DownloadSpec.Param) iter.next();
            json.put(param.key, param.value);
        }

        return json.toString();
    }

    /**
     * Linear scan that returns the value of the first entry whose key equals the given key, or
     * null when none matches; a stored null value also comes back as null, so callers cannot tell
     * the two cases apart.
     */
    public String getValue(String key) {
        Iterator iter = entries.iterator();

        DownloadSpec.Param param;
        do {
            if (!iter.hasNext()) {
                return null;
            }

            param = (DownloadSpec.Param) iter.next();
        } while (!param.key.equals(key));

        return param.value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count first, then key and value strings alternately; the Parcel constructor
        // reads them back in exactly this order, so both must change together.
        dest.writeInt(entries.size());
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            DownloadSpec.Param item = (DownloadSpec.Param) iterator.next();
            dest.writeString(item.key);
            dest.writeString(item.value);
        }
    }

    /**
     * Stores the given list itself, which for build is the builder's own list.
     */
    private DownloadSpec(List entries) {
        this.entries = entries;
    }

    private DownloadSpec(Parcel source) {
        // Rebuilds the list from the count written by writeToParcel, reading one key and one value
        // per entry in the same order.
        int size = source.readInt();
        entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String key = source.readString();
            String value = source.readString();
            entries.add(new Param(key, value));
        }
    }

    public static final Parcelable.Creator<DownloadSpec> CREATOR = new Parcelable.Creator<DownloadSpec>() {
        public DownloadSpec createFromParcel(Parcel parcel) {
            return new DownloadSpec(parcel);
        }

        public DownloadSpec[] newArray(int size) {
            return new DownloadSpec[size];
        }
    };

    public static DownloadSpec fromJson(String json) throws JSONException {
        JSONObject jobj = new JSONObject(json);
        // Fid servers may be absent, because toJson drops null values, so it is read with a null
        // fallback; every other fixed key must be present or getString throws JSONException.
        String fbServers = jobj.optString(KEY_FID_SERVERS, null);
        DownloadSpec.SpecBuilder builder = new DownloadSpec.SpecBuilder(jobj.getString(KEY_VIDEO_ID)
                , jobj.getString(KEY_MANIFEST_LOCATION)
                , jobj.getString(KEY_PLAYBACK_TYPE)
                , jobj.getString(KEY_POSTER_URL)
                , jobj.getString(KEY_AUTH_URL)
                , jobj.getString(KEY_DRM_TOKEN)
                , fbServers
                , jobj.getString(KEY_DRM_TOKEN_PARAMS)
                , jobj.getString(KEY_DOWNLOAD_OPTS)
                , jobj.getString(KEY_LANGUAGE));
        // The positions entry is itself JSON text whose keys look like "h_3"; the part after the
        // underscore is parsed back to the index, so "h_3" re-adds index 3 through addPosition
        // with the same filtering as when building.
        jobj = new JSONObject(jobj.getString(KEY_POSITIONS));
        Iterator iter = jobj.keys();

        while (iter.hasNext()) {
            String key = (String) iter.next();
            int index = Integer.parseInt(key.split("_")[1]);
            builder.addPosition(index, jobj.getString(key));
        }

        return builder.build();
    }

    public static DownloadSpec fromDownload(Download download, Context context) {
        JSONObject jobj = null;
        try {
            // request.data should hold a UTF-8 JSON object whose "dlspec" field carries the spec's
            // JSON text; missing data or bad JSON is logged and leaves jobj null.
            jobj = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
        }

        String json = null;

        if (jobj != null) {
            try {
                json = jobj.getString("dlspec");
            } catch (JSONException | NullPointerException e) {
                VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
            }
        }

        // json may still be null here after an earlier failure; fromJson is attempted anyway, and
        // any JSON or null-pointer failure is logged, reported through CacheStore with the json
        // text, and turned into a null return.
        try {
            return fromJson(json);
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
            CacheStore.getInstance(context).report(e, json, true);
            return null;
        }
    }

    public static class SpecBuilder {
        /**
         * Positions are kept apart from the fixed entries so that build can add them as one
         * JSON-text entry after all the others.
         */
        private final ArrayList entries = new ArrayList();
        private final JSONObject positions = new JSONObject();

        /**
         * Adds the ten fixed keys in a set order; values are stored as given, null included.
         */
        public SpecBuilder(String videoId, String manifestLocation, String type, String posterUrl, String authUrl, String drmToken, String fidservers, String tParams, String downloadOpts, String language) {
            this.entries.add(new Param(KEY_VIDEO_ID, videoId));
            this.entries.add(new Param(KEY_MANIFEST_LOCATION, manifestLocation));
            this.entries.add(new Param(KEY_PLAYBACK_TYPE, type));
            this.entries.add(new Param(KEY_POSTER_URL, posterUrl));
            this.entries.add(new Param(KEY_AUTH_URL, authUrl));
            this.entries.add(new Param(KEY_DRM_TOKEN, drmToken));
            this.entries.add(new Param(KEY_FID_SERVERS, fidservers));
            this.entries.add(new Param(KEY_DRM_TOKEN_PARAMS, tParams));
            this.entries.add(new Param(KEY_DOWNLOAD_OPTS, downloadOpts));
            this.entries.add(new Param(KEY_LANGUAGE, language));
        }

        public DownloadSpec.SpecBuilder addPosition(int index, String position) throws JSONException {
            // Negative indexes and null or empty positions are skipped silently; a repeated index
            // replaces the earlier position, so adding index 2 twice keeps only the second value.
            if (index >= LP_INDEX && !VdoUtils.isNullOrEmpty(position)) {
                this.positions.put("h_" + String.valueOf(index), position);
            }

            return this;
        }

        /**
         * Each call appends a positions entry to the builder's list and passes that same list to
         * the new spec, so call it once per builder.
         */
        public DownloadSpec build() {
            String txt = this.positions.toString();
            this.entries.add(new Param(KEY_POSITIONS, txt));
            return new DownloadSpec(this.entries);
        }
    }
}
