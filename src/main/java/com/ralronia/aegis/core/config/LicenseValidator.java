/*
 * Turns playback metadata, given either as JSON text or as Base64 of a serialized
 * PlaybackInfo.MetadataTable protobuf, into one protobuf table and reads values back from it. The
 * constructor picks the format, and JSON goes through parseFromJson, which builds the same
 * protobuf message, so the getters behave alike for both inputs. Getters expose title, duration,
 * manifests, DRM flags, posters, chapters and captions. toPlayerOption merges the stored player
 * config with caller overrides and assembles a PlayerOption from those getters. The table is set
 * once in the constructor and never replaced, so the getters can be called in any order.
 */
package com.ralronia.aegis.core.config;

import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.util.MpdUtils;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback metadata parser and mapper to PlayerOption.
 **/
@SuppressWarnings("ALL")
public final class LicenseValidator {

    /**
     * Holds the parsed metadata for the life of the instance; it is assigned once in the
     * constructor and every getter reads from it.
     */
    private final PlaybackInfo.MetadataTable metadataTable;

    /**
     * Creating a parser instance with meta data.
     * @param  inMetaData  Base64 encoded or JSON meta data.
     **/
    public LicenseValidator(String inMetaData) throws MetadataException {
        // Each parse failure, whether bad JSON, bad Base64 or bytes that are not a valid
        // MetadataTable, is wrapped in a MetadataException, so a constructed instance always holds
        // a parsed table.
        try {
            // The format is decided by PlayerUtils.isJson; any text it does not accept is treated
            // as Base64 and must decode as such.
            if (PlayerUtils.INSTANCE.isJson(inMetaData)) {
                metadataTable = parseFromJson(inMetaData);
            } else {
                // Guava's decoder throws IllegalArgumentException for characters outside the
                // standard Base64 alphabet or a bad length, which the catch below turns into a
                // MetadataException.
                byte[] decodedMetaData = BaseEncoding.base64().decode(inMetaData);
                // Protobuf parsing throws InvalidProtocolBufferException for malformed bytes;
                // fields absent from the bytes read back as protobuf defaults such as empty
                // strings, zero, false and empty lists.
                metadataTable = PlaybackInfo.MetadataTable.parseFrom(decodedMetaData);
            }

        } catch (InvalidProtocolBufferException | JSONException | IllegalArgumentException e) {
            throw new MetadataException("Invalid meta data", e);
        }
    }

    /**
     * fetch captions from Meta Data
     **/
    public ArrayList getCaptions(ArrayList captions) {

        // A null target list gives null rather than a new list; the caller supplies the list that
        // receives the captions.
        if(null == captions) {
            return null;
        }
        List<PlaybackInfo.Captions> captionsValues = metadataTable.getCaptionsList();
        // Metadata with no captions also gives null, not the passed list, so toPlayerOption can
        // hand a null caption list to PlayerOption.
        if(captionsValues.isEmpty()) {
            return null;
        }

        for (int i=0; i < captionsValues.size() ; ++i)  {
            PlaybackInfo.Captions cap = captionsValues.get(i);

            boolean isDefaultCaption = cap.getIsDefault();

            String captionName = null;
            // A failure while reading the name is logged and the caption is still added, with a
            // null name.
            try {
                captionName = cap.getCaptionName();
            } catch (Exception ex) {
                VdoUtils.logError("MetaParser",Log.getStackTraceString(ex));
            }

            // Captions are appended in metadata order after anything already in the list; URL,
            // language, label and the default flag come straight from the protobuf.
            captions.add(new Caption(cap.getUrl(),cap.getLang(),cap.getLabel(),isDefaultCaption,captionName));
        }

        return captions;
    }


    /**
     * fetch Aspect ratio from meta data.
     **/
    public Double getAspectRatio() {
        // The float stored in the protobuf is widened to double; JSON input without aspectRatio
        // yields NaN here.
        return (double) metadataTable.getAspectRatio();
    }
    
    /**
     * fetch clipstat session string from meta data, or null if it is empty
     **/
    public String getClipstatSession() {
        // Protobuf returns "" for an unset string field, so an unset session and an empty one both
        // come back as null.
        String sessionId = metadataTable.getClipstatSession();
        if (sessionId == null || sessionId.isEmpty()) {
            return null;
        } else {
            return sessionId;
        }
    }

    /**
     * fetch description.
     **/
    public String getDescription() {
        return metadataTable.getDescription();
    }

    /**
     * fetch DesiredBitrate.
     **/
    public int getDesiredBitrate() {
        return metadataTable.getDesiredBitrate();
    }

    /**
     * fetch duration in milliseconds.
     **/
    public long getDurationMillis(){
        // Duration is stored as an int number of seconds; multiplying by the long 1000L widens
        // before the multiply, so 90 becomes 90000 with no int overflow even for very long media.
        return metadataTable.getDuration() * 1000L;
    }

    /**
     * fetch enforceAL3.
     **/
    public boolean isEnforceAL3(){
        // When the metadata has no DASH section, protobuf returns a default instance, so this and
        // the other DASH getters give false, "" or an empty list instead of throwing.
        return metadataTable.getDash().getEnforceAL3();
    }

    /**
     * fetch enforceHardwareAttestation.
     **/
    public boolean isEnforceHardwareAttestation(){
        return metadataTable.getDash().getEnforceHardwareAttestation();
    }

    /**
     * Copies the DASH AL3 error codes into a new untyped list of Integers; an exception is logged
     * and the list is still returned, empty when DASH has no codes.
     */
    public ArrayList getErrorCodesAL3()  {

        ArrayList mediaMetaData = new ArrayList();

        try {
            mediaMetaData.addAll(metadataTable.getDash().getErrorCodesAL3List());
        }
        catch (Exception ex) {
            VdoUtils.logError("MetaParser",Log.getStackTraceString(ex));
        }

        return mediaMetaData;
    }

    /**
     * fetch fallback license servers, each followed by a comma.
     **/
    public String getFallbackLicenseServers(){

        // Example: servers a and b give "a,b,"; with no servers the result is an empty string, not
        // null.
        PlaybackInfo.DASH dash = metadataTable.getDash();
        StringBuilder builder = new StringBuilder();
        for (String value : dash.getFallbackLicenseServersList()) {
            builder.append(value).append(",");
        }
        String merge = builder.toString();
        return merge;
    }

    public String getIntegrityCloudId(){
        return metadataTable.getIntegrityCloudId();
    }

    /**
     * Returns the protobuf default instance when the metadata carried no language section.
     */
    public PlaybackInfo.ErrorMessageLanguage getLanguage(){
        return metadataTable.getLanguage();
    }

    /**
     * The manifest is stored as bytes and decoded as UTF-8; with no DASH section this is "".
     */
    public String getDashManifest(){
        return metadataTable.getDash().getManifest().toStringUtf8();
    }

    /** The stream manifest URLs the metadata names (DASH, then H6), empty ones left out. */
    public List<String> getSources(){
        List<String> sources = new ArrayList<>();
        // Both manifest getters return "" rather than null when absent, which is why an emptiness
        // check alone filters them.
        for (String manifest : new String[]{getDashManifest(), getH6Manifest()}) {
            if (!manifest.isEmpty()) {
                sources.add(manifest);
            }
        }
        return sources;
    }

    /**
     * Same as getDashManifest but for the H6 section, "" when that section is absent.
     */
    public String getH6Manifest(){
        return metadataTable.getH6().getManifest().toStringUtf8();
    }

    public String getVersion(){
        return metadataTable.getVersion();
    }

    /**
     * Returns null when the DASH section carries no MPD bytes; otherwise the UTF-8 text goes
     * through MpdUtils.reverseKeyPart and then MpdUtils.protoToXml, in that order, and the
     * resulting XML is returned.
     */
    public String getMpdManifest(){
        if ( !metadataTable.getDash().getMpdString().isEmpty() ) {
            String mpdInBytes = metadataTable.getDash().getMpdString().toStringUtf8();

            if (mpdInBytes.isEmpty()){
                return null;
            } else {
                String mpdString = MpdUtils.reverseKeyPart(mpdInBytes);
                String xmlMpdString = MpdUtils.protoToXml(mpdString);
                return xmlMpdString;
            }
        } else {
            return null;
        }


    }

    /**
     * URLs come out in the same order as getPosters, one per poster entry, and the array is empty
     * when there are none.
     */
    public String[] getPosterUrls(){

        List<PlaybackInfo.Posters> postersList = metadataTable.getPostersList();
        String[] posterUrlList = new String[postersList.size()];

        for(int i=0; i< postersList.size(); i++) {
            posterUrlList[i] = postersList.get(i).getUrl();
        }
        return posterUrlList;
    }

    /**
     * Builds a new list on each call, so toPlayerOption can append an offline poster without
     * affecting later calls.
     */
    public  ArrayList getPosters() {

        List<PlaybackInfo.Posters> postersList = metadataTable.getPostersList();
        ArrayList<Posters> posterInfoList = new ArrayList<>();

        for (int i = 0; i < postersList.size() ; ++i) {
            posterInfoList.add(new Posters(postersList.get(i).getUrl(),
                    postersList.get(i).getHeight()));
        }

        return posterInfoList;
    }

    /**
     * map tech wire values to tech names; unknown values stay null.
     **/
    public String[] getTechValues(){
        // Example: wire values [0, 4, 99] give ["dash", "h6", null], in metadata order; the names
        // are the reverse of mapTechOption.
        List<Integer> techValuesList = metadataTable.getTechValueList();
        String[] techValues = new String[techValuesList.size()];
        for(int i=0; i < techValuesList.size() ;++i)  {
            if(techValuesList.get(i) == 0){
                techValues[i] = "dash";
            }
            else if(techValuesList.get(i) == 5){
                techValues[i] = "hlse";
            }
            else if(techValuesList.get(i) == 4) {
                techValues[i] = "h6";
            }
            else if(techValuesList.get(i) == 6){
                techValues[i] = "h1";
            }
            else if(techValuesList.get(i) == 3) {
                techValues[i] = "zen";
            }
            else if(techValuesList.get(i) == PlaybackInfo.TechOptions.cbcsi_VALUE) {
                techValues[i] = "cbcsi";
            }
        }
        return techValues;
    }

    /** A hash of the parsed metadata, the same for the same metadata. */
    public String getSpecHash(){
        // Hashes the protobuf text form, so tables with the same set fields and values give the
        // same MD5 hex string.
        return VdoUtils.md5Hex(metadataTable.toString());
    }

    /** The folder of the DASH manifest URL, with its trailing slash; "" when there is none. */
    public String getBasePath(){
        String manifest = getDashManifest();
        // lastIndexOf gives -1 when there is no slash, so the substring is empty; for "a/b/c.mpd"
        // the last slash is at index 3 and the result is "a/b/".
        return manifest.substring(0, manifest.lastIndexOf('/') + 1);
    }

    /** The DRM systems the DASH stream needs: Widevine when the metadata names licence servers. */
    public List<String> getDrmSystems(){
        List<String> systems = new ArrayList<>();
        // An unset licence server string reads as "", so DASH without servers gives an empty list.
        if (!getLicenseServers().isEmpty()) {
            systems.add("widevine");
        }
        return systems;
    }

    /** Metadata is valid when it names at least one tech to play it with. */
    public boolean isValid(){
        // Counts the repeated tech field, which parseFromJson fills with one entry per element of
        // the JSON tech array.
        return metadataTable.getTechCount() > 0;
    }

    public String getTitle(){
        return metadataTable.getTitle();
    }

    /**
     * A single string, "" when unset; getDrmSystems decides on Widevine from whether it is empty.
     */
    public String getLicenseServers(){
        return metadataTable.getDash().getLicenseServers();
    }

    /**
     * Turns a collapse setting name from JSON into its CollapseSettings wire value; parseFromJson
     * stores the result with addCollapseInSettingsValue and collectCollapseSettings later turns
     * the enum back into a name.
     */
    private static int mapCollapseSetting(final String value) {
        switch (value) {
            case "chapters": return PlaybackInfo.CollapseSettings.chapters_VALUE;
            case "captions": return PlaybackInfo.CollapseSettings.captions_VALUE;
            case "speed": return PlaybackInfo.CollapseSettings.speed_VALUE;
            case "quality": return PlaybackInfo.CollapseSettings.quality_VALUE;
            case "captionSearch": return PlaybackInfo.CollapseSettings.captionSearch_VALUE;
            case "saveOffline": return PlaybackInfo.CollapseSettings.saveOffline_VALUE;
            default: return value.hashCode();
        }
    }

    // Maps a tech name to its TechOptions wire value
    private static int mapTechOption(String techValue) {
        // Called by parseFromJson once per tech array element; getTechValues maps the known wire
        // values back to these same names.
        if ("dash".equals(techValue)) {
            return PlaybackInfo.TechOptions.dash_VALUE;       // value 0
        }
        else if ("hlse".equals(techValue)) {
            return PlaybackInfo.TechOptions.hlse_VALUE;       // value 5
        }
        else if ("h6".equals(techValue)) {
            return PlaybackInfo.TechOptions.h6_VALUE;         // value 4
        }
        else if("h1".equals(techValue)) {
            return PlaybackInfo.TechOptions.h1_VALUE;         // value 6
        }
        else if("zen".equals(techValue)) {
            return PlaybackInfo.TechOptions.zen_VALUE;        // value 3
        }
        else if("cbcsi".equals(techValue)) {
            return PlaybackInfo.TechOptions.cbcsi_VALUE;
        }
        else {
            return techValue.hashCode();
        }
    }

    /**
     *
     * @param padding padding values, each followed by "px"
     *
     * @return four padding values in float[] format, all zero if the count is not 1, 2 or 4
     *
     **/
    private static float[] parsePadding(String padding) {

        // Null, empty or blank input gives four zeros without any parsing.
        if (padding == null || padding.trim().isEmpty()) {
            return new float[]{0f, 0f, 0f, 0f};
        }

        List<Float> values = new ArrayList<>();

        // Splitting on "px" drops the trailing empty token, so "4px 8px" gives "4" and " 8", which
        // are trimmed before parsing; a token that is not a number throws NumberFormatException,
        // which buildCaptionGlobalStyle catches.
        String[] tokens = padding.trim().split("px");
        for (String token : tokens) {
            values.add(Float.parseFloat(token.trim()));
        }

        int count = values.size();
        switch (count) {
            // One value fills all four slots: "5px" gives {5, 5, 5, 5}.
            case 1:
                return new float[]{
                        values.get(0), values.get(0),
                        values.get(0), values.get(0)
                };

            // Two values alternate with the second one first: "4px 8px" gives {8, 4, 8, 4}.
            case 2:
                return new float[]{
                        values.get(1), values.get(0),
                        values.get(1), values.get(0)
                };

            // Four values keep their order; three values, or more than four, fall through to the
            // all-zero default.
            case 4:
                return new float[]{
                        values.get(0), values.get(1),
                        values.get(2), values.get(3)
                };

            default:
                return new float[]{0f, 0f, 0f, 0f};
        }
    }


    /**
     * fetch chapters from Meta Data
     **/
    public  ArrayList getChapters(ArrayList chapters) {

        // Unlike getCaptions, metadata without chapters still returns the passed list, so
        // toPlayerOption always gets a non-null chapter list.
        if(null == chapters) {
            return null;
        }
        List<PlaybackInfo.Chapters> chapthersValues=metadataTable.getChaptersList();


        for (int i=0; i < chapthersValues.size() ; ++i)  {

             PlaybackInfo.Chapters chap = chapthersValues.get(i);

            // The defaults "" and 0 are kept when a read throws; each failure is logged and the
            // chapter is still added.
            String chapTitle ="";
            int chapStartTime = 0;
            try {
                chapTitle = chap.getTitle();
            } catch (Exception ex) {
                VdoUtils.logError("MetaParser",Log.getStackTraceString(ex));
            }

            try {
                chapStartTime = chap.getStartTime();
            } catch (Exception ex) {
                VdoUtils.logError("MetaParser",Log.getStackTraceString(ex));
            }

            chapters.add(new Chapter(chapTitle,chapStartTime));
        }

        return chapters;
    }

    /**
     * Fields missing from the JSON take org.json opt defaults: "" for strings, 0 for ints, false
     * for booleans and NaN for doubles. The exceptions are ralroniaBranding, which defaults to
     * true, and skipDuration, which defaults to 10.
     */
    PlaybackInfo.MetadataTable parseFromJson(String json) throws JSONException {
        // Builds the whole table from scratch; a section absent from the JSON leaves its
        // sub-message unset, which the getters then read as protobuf defaults.
        PlaybackInfo.MetadataTable.Builder metadataBuilder = PlaybackInfo.MetadataTable.newBuilder();

        // Malformed JSON throws JSONException here, which the constructor wraps; the opt readers
        // used below return fallbacks instead of throwing for missing or mistyped keys.
        JSONObject root = new JSONObject(json);

        metadataBuilder.setTitle(root.optString("title"));
        metadataBuilder.setDescription(root.optString("description"));
        metadataBuilder.setDuration(root.optInt("duration"));
        metadataBuilder.setAspectRatio((float) root.optDouble("aspectRatio"));
        metadataBuilder.setDesiredBitrate(root.optInt("desiredBitrate"));
        metadataBuilder.setIntegrityCloudId(root.optString("integrityCloudId"));
        // With the default of true, collectCollapseSettings adds the aboutPlayer entry whenever
        // any collapse settings exist.
        metadataBuilder.setRalroniaBranding(root.optBoolean("ralroniaBranding", true));
        metadataBuilder.setScrubbingPreviewUrl(root.optString("scrubbingPreviewUrl", ""));
        metadataBuilder.setEmbedUrlBytes(ByteString.copyFromUtf8(root.optString("embedUrl")));
        metadataBuilder.setAudioOnly(root.optBoolean("audioOnly"));
        metadataBuilder.setVersion(root.optString("version"));
        metadataBuilder.setClipstatSession(root.optString("clipstatSession"));

        // tech values
        JSONArray techArray = root.optJSONArray("tech");
        if (techArray != null) {
            for (int i = 0; i < techArray.length(); i++) {
                // optString gives each element as text, so every element of the tech array adds
                // exactly one tech value.
                String tech = techArray.optString(i);
                metadataBuilder.addTechValue(mapTechOption(tech));
            }
        }


        // hostnames
        JSONArray hostnamesArray = root.optJSONArray("hostnames");
        if (hostnamesArray != null) {
            for (int i = 0; i < hostnamesArray.length(); i++) {
                //noinspection CheckResult
                metadataBuilder.addHostnames(hostnamesArray.optString(i));
            }
        }

        // DASH
        JSONObject dashJson = root.optJSONObject("dash");
        PlaybackInfo.DASH.Builder dashBuilder = PlaybackInfo.DASH.newBuilder();
        // The DASH sub-message is set only when the JSON has a dash object; otherwise getDash
        // returns the default instance.
        if (dashJson != null) {
            dashBuilder.setManifest(ByteString.copyFromUtf8(dashJson.optString("manifest")));

            // DASH errorCodesAL3
            JSONArray errorCodesArray = dashJson.optJSONArray("errorCodesAL3");
            if (errorCodesArray != null) {
                for (int i = 0; i < errorCodesArray.length(); i++) {
                    // optInt gives 0 for an element that cannot be read as a number, so such an
                    // entry is stored as code 0.
                    dashBuilder.addErrorCodesAL3(errorCodesArray.optInt(i));
                }
            }

            // DASH licenseServers
            JSONObject licenseServersJson = dashJson.optJSONObject("licenseServers");
            if (licenseServersJson != null) {
                Iterator<String> iter = licenseServersJson.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    //noinspection CheckResult
                    dashBuilder.setLicenseServers(licenseServersJson.optString(key));
                }
            }

            // DASH fallbackLicenseServers
            JSONArray fallbackServers = dashJson.optJSONArray("fallbackLicenseServers");
            if (fallbackServers != null) {
                for (int i = 0; i < fallbackServers.length(); i++) {
                    // Fallback servers are added in array order, which getFallbackLicenseServers
                    // keeps when joining them.
                    dashBuilder.addFallbackLicenseServersBytes(ByteString.copyFromUtf8(fallbackServers.optString(i)));
                }
            }

            dashBuilder.setEnforceAL3(dashJson.optBoolean("enforceAL3"));
            dashBuilder.setEnforceL3Config(dashJson.optBoolean("enforceL3Config"));
            dashBuilder.setEnforceHardwareAttestation(dashJson.optBoolean("enforceHardwareAttestation"));
            dashBuilder.setAllowSafetyDetect(dashJson.optBoolean("allowSafetyDetect"));

            // Built only after every DASH field above is set, so the stored message includes all
            // of them.
            metadataBuilder.setDash(dashBuilder.build());
        }

        // H6
        JSONObject h6Json = root.optJSONObject("h6");
        PlaybackInfo.H6.Builder h6Builder = PlaybackInfo.H6.newBuilder();
        if (h6Json != null) {
            //noinspection CheckResult
            h6Builder.setManifest(ByteString.copyFromUtf8(h6Json.optString("manifest")));
            // As with DASH, the H6 section is set only when the JSON has an h6 object.
            metadataBuilder.setH6(h6Builder.build());
        }

        // chapters
        if (root.has("chapters")) {
            // A chapters key whose value is not an array makes optJSONArray return null, so the
            // section is skipped without error.
            JSONArray chaptersArray = root.optJSONArray("chapters");
            if (chaptersArray != null) {
                for (int i = 0; i < chaptersArray.length(); i++) {
                    JSONObject chapterJson = chaptersArray.optJSONObject(i);
                    PlaybackInfo.Chapters.Builder chapterBuilder = PlaybackInfo.Chapters.newBuilder();
                    chapterBuilder.setTitle(chapterJson.optString("title"));
                    // startTime is read as an int, 0 when missing.
                    chapterBuilder.setStartTime(chapterJson.optInt("startTime"));
                    metadataBuilder.addChapters(chapterBuilder.build());
                }
            }
        }

        // posters
        if (root.has("posters")) {
            JSONArray posterArray = root.optJSONArray("posters");
            if (posterArray != null) {
                for (int i = 0; i < posterArray.length(); i++) {
                    JSONObject posterJson = posterArray.optJSONObject(i);
                    PlaybackInfo.Posters.Builder posterBuilder = PlaybackInfo.Posters.newBuilder();
                    posterBuilder.setUrl(posterJson.optString("url"));
                    posterBuilder.setHeight(posterJson.optInt("height"));
                    metadataBuilder.addPosters(posterBuilder.build());
                }
            }
        }

        // lastPlaybackInfo
        JSONObject lastPlaybackJson = root.optJSONObject("lastPlaybackInfo");
        PlaybackInfo.LastPlaybackInfo.Builder lastPlaybackBuilder = PlaybackInfo.LastPlaybackInfo.newBuilder();
        if (lastPlaybackJson != null) {
            // Resume and sync times are read as longs, 0 when missing.
            lastPlaybackBuilder.setResumeTime(lastPlaybackJson.optLong("resumeTime"));
            lastPlaybackBuilder.setSyncTime(lastPlaybackJson.optLong("syncTime"));
            metadataBuilder.setLastPlaybackInfo(lastPlaybackBuilder.build());
        }

        // playerConfig
        JSONObject playerConfigJson = root.optJSONObject("playerConfig");
        PlaybackInfo.PlayerConfig.Builder playerConfigBuilder = PlaybackInfo.PlayerConfig.newBuilder();
        if (playerConfigJson != null) {
            //noinspection CheckResult
            playerConfigBuilder.setId(ByteString.copyFromUtf8(playerConfigJson.optString("id")));
            //noinspection CheckResult
            playerConfigBuilder.setTheme(ByteString.copyFromUtf8(playerConfigJson.optString("theme")));

            JSONObject optionsJson = playerConfigJson.optJSONObject("options");
            PlaybackInfo.PlayerConfigOptions.Builder optionsBuilder = PlaybackInfo.PlayerConfigOptions.newBuilder();
            if (optionsJson != null) {
                // collapseInSettings
                JSONArray collapseArray = optionsJson.optJSONArray("collapseInSettings");
                if (collapseArray != null) {
                    for (int i = 0; i < collapseArray.length(); i++) {
                        String option = collapseArray.optString(i);
                        // Each name adds one raw enum value, kept in JSON order.
                        optionsBuilder.addCollapseInSettingsValue(mapCollapseSetting(option));
                    }
                }
            }

            // Together with the check above, every options field is read only when options is a
            // JSON object.
            if (optionsJson != null) {
                // playbackSpeedOptions
                JSONArray speedArray = optionsJson.optJSONArray("playbackSpeedOptions");
                if (speedArray != null) {
                    for (int i = 0; i < speedArray.length(); i++) {
                        // optDouble gives NaN for an element that is not a number, and that NaN is
                        // stored as a speed.
                        optionsBuilder.addPlaybackSpeedOptions(speedArray.optDouble(i));
                    }
                }

                optionsBuilder.setPrimaryColor(ByteString.copyFromUtf8(optionsJson.optString("primaryColor")));
                optionsBuilder.setShowTimeText(optionsJson.optBoolean("showTimeText"));
                optionsBuilder.setShowPlayPauseBtn(optionsJson.optBoolean("showPlayPauseBtn"));
                optionsBuilder.setShowProgressBar(optionsJson.optBoolean("showProgressBar"));
                optionsBuilder.setShowSpeedControl(optionsJson.optBoolean("showSpeedControl"));
                optionsBuilder.setShowQualityControl(optionsJson.optBoolean("showQualityControl"));
                optionsBuilder.setShowCaptionsControl(optionsJson.optBoolean("showCaptionsControl"));
                optionsBuilder.setEnableCaptionSearch(optionsJson.optBoolean("enableCaptionSearch"));
                optionsBuilder.setShowFullScreen(optionsJson.optBoolean("showFullScreen"));
                optionsBuilder.setShowVolume(optionsJson.optBoolean("showVolume"));
                optionsBuilder.setShowForward(optionsJson.optBoolean("showForward"));
                optionsBuilder.setShowBackward(optionsJson.optBoolean("showBackward"));
                optionsBuilder.setShowReplayAtEnd(optionsJson.optBoolean("showReplayAtEnd"));
                optionsBuilder.setHideControlsOnPause(optionsJson.optBoolean("hideControlsOnPause"));
                optionsBuilder.setEnableLockControls(optionsJson.optBoolean("enableLockControls"));
                optionsBuilder.setEnableDoubleTapSkip(optionsJson.optBoolean("enableDoubleTapSkip"));
                optionsBuilder.setEnableAutoResumeLocal(optionsJson.optBoolean("enableAutoResumeLocal"));
                optionsBuilder.setConfirmBeforeAutoResume(optionsJson.optBoolean("confirmBeforeAutoResume"));
                // toPlayerOption passes this on multiplied by 1000, so the default of 10 becomes
                // 10000.
                optionsBuilder.setSkipDuration(optionsJson.optInt("skipDuration", 10));
                optionsBuilder.setShowReplayAtEnd(optionsJson.optBoolean("showReplayAtEnd"));
                optionsBuilder.setShowScrubbingPreview(optionsJson.optBoolean("showScrubbingPreview"));
                optionsBuilder.setEnableChapters(optionsJson.optBoolean("enableChapters"));
                optionsBuilder.setEnablePiP(optionsJson.optBoolean("enablePiP"));
                optionsBuilder.setEnableChromecast(optionsJson.optBoolean("enableChromecast"));
                optionsBuilder.setShowCastWhenDeviceReady(optionsJson.optBoolean("showCastWhenDeviceReady"));
                optionsBuilder.setEnableReportBug(optionsJson.optBoolean("enableReportBug"));
                optionsBuilder.setEnableSaveOffline(optionsJson.optBoolean("enableSaveOffline"));
                optionsBuilder.setConserveQualityAcrossSession(false);
                optionsBuilder.setConserveSpeedAcrossSession(optionsJson.optBoolean("conserveSpeedAcrossSession"));
                optionsBuilder.setConserveSelectedCaptionLanguage(optionsJson.optBoolean("conserveSelectedCaptionLanguage"));
                optionsBuilder.setShowClearStorageOption(optionsJson.optBoolean("showClearStorageOption"));

                // Parse quality track labels
                String qualityTrackLabels = optionsJson.optString("qualityTrackLabels");
                // optString returns a nested object as its JSON text, which
                // parseQualityTrackLabels parses again; a missing key gives "", which does not
                // parse and leads to the default labels.
                optionsBuilder.setQualityTrackLabels(parseQualityTrackLabels(qualityTrackLabels));

                // Parse caption global styles
                optionsBuilder.setCaptionGlobalStyles(parseCaptionGlobalStyles(optionsJson));

                playerConfigBuilder.setOptions(optionsBuilder.build());
                // The player config, id and theme included, is attached to the table only here, so
                // it is stored only when playerConfig holds an options object.
                metadataBuilder.setPlayerConfig(playerConfigBuilder.build());
            }
        }

        // captions
        JSONArray captionsArray = root.optJSONArray("captions");
        if (captionsArray != null) {
            for (int i = 0; i < captionsArray.length(); i++) {
                JSONObject captionJson = captionsArray.optJSONObject(i);

                PlaybackInfo.Captions.Builder captionBuilder = PlaybackInfo.Captions.newBuilder();
                //noinspection CheckResult
                captionBuilder.setUrlBytes(ByteString.copyFromUtf8(captionJson.optString("url")));
                captionBuilder.setLang(captionJson.optString("lang"));
                captionBuilder.setLabel(captionJson.optString("label"));
                captionBuilder.setIsDefault(captionJson.optBoolean("isDefault"));
                captionBuilder.setCaptionName(captionJson.optString("captionName"));
                captionBuilder.setSubtitleName(captionJson.optString("subtitleName"));
                metadataBuilder.addCaptions(captionBuilder.build());
            }
        }

        // errorMsgs
        JSONArray errorMsgsArray = root.optJSONArray("errorMsgs");
        if (errorMsgsArray != null) {
            for (int i = 0; i < errorMsgsArray.length(); i++) {
                JSONObject errorMsgJson = errorMsgsArray.optJSONObject(i);
                PlaybackInfo.ErrorMessage.Builder errorMessageBuilder = PlaybackInfo.ErrorMessage.newBuilder();

                // codes
                JSONArray codesArray = errorMsgJson.optJSONArray("codes");
                if (codesArray != null) {
                    for (int j = 0; j < codesArray.length(); j++) {
                        errorMessageBuilder.addCodes(codesArray.optInt(j));
                    }
                }

                errorMessageBuilder.setMsgKey(errorMsgJson.optString("msgKey"));
                errorMessageBuilder.setMsgDefault(errorMsgJson.optString("msgDefault"));

                metadataBuilder.addErrorMsgs(errorMessageBuilder.build());
            }
        }

        // language
        JSONObject languageJson = root.optJSONObject("language");
        // The language sub-message is set only when language is a JSON object; getLanguage
        // otherwise returns the default instance.
        if(languageJson != null) {
            PlaybackInfo.ErrorMessageLanguage languageParsed = PlaybackInfo.ErrorMessageLanguage.newBuilder()
                    .setUrl(languageJson.optString("url"))
                    .setId(languageJson.optString("id")).build();

            metadataBuilder.setLanguage(languageParsed);
        }

        // Everything parsed above goes into one built message, and the builder is not kept after
        // this.
        return metadataBuilder.build();
    }

    /**
     * Reads the flag from the builder, so it reflects an enableSaveOffline override already
     * applied in toPlayerOption.
     */
    private Boolean readEnableSaveOffline(PlaybackInfo.PlayerConfigOptions.Builder optionsBuilder) {
        return optionsBuilder.getEnableSaveOffline();
    }

    /**
     * A caller-supplied URL wins; null or "" falls back to the metadata value, which is itself ""
     * when unset.
     */
    public String getScrubbingPreviewUrl(String url) {
        // If the provided url is not null and not empty, use it.
        // Otherwise fallback to metadataTable.getScrubbingPreviewUrl().
        if (url != null && !url.isEmpty()) {
            return url;
        } else {
            return metadataTable.getScrubbingPreviewUrl();
        }
    }

    /**
     * The short forms pass "" for the preview URL, so the metadata value is used, and null for the
     * offline poster, so none is added.
     */
    public PlayerOption toPlayerOption(String mediaId, HashMap<String, Object> playerOptions) {
        return toPlayerOption(mediaId, playerOptions, "", null);
    }
    public PlayerOption toPlayerOption(String mediaId, HashMap<String, Object> playerOptions, String scrubbingPreviewUrl){
        return toPlayerOption(mediaId, playerOptions, scrubbingPreviewUrl, null);
    }

    public PlayerOption toPlayerOption(String mediaId, HashMap<String, Object> playerOptions, String scrubbingPreviewUrl, Posters offlineVideoPoster) {
        // Works on builder copies of the stored config, so overrides never change metadataTable
        // and each call starts from the same stored values.
        PlaybackInfo.PlayerConfig.Builder playerConfigBuilder = metadataTable.getPlayerConfig().toBuilder();
        PlaybackInfo.PlayerConfigOptions.Builder optionsBuilder = playerConfigBuilder.getOptions().toBuilder();

        if (playerOptions != null) {
            // HashMap iteration order is unspecified and the catch below ends the loop at the
            // first bad value, so overrides visited before that value stay applied and the rest
            // are skipped.
            try {
                for (Map.Entry<String, Object> entry : playerOptions.entrySet()) {

                    // HashMap allows one null key; it is skipped here.
                    if (entry.getKey() == null) {
                        continue;
                    }
                    // skipDuration is applied only when the value is an Integer; any other type is
                    // ignored without ending the loop.
                    if (entry.getKey().equals("skipDuration") && entry.getValue() instanceof Integer) {
                        optionsBuilder.setSkipDuration((Integer) entry.getValue());
                    } else if (entry.getKey().equals("playbackSpeedOptions") && entry.getValue() instanceof List) {
                        List<Object> ops = (List<Object>) entry.getValue();
                        // A speed list replaces the stored speeds entirely; elements that are not
                        // Double, Float or Integer are dropped, so [1, 1.5f, "2"] gives [1.0,
                        // 1.5].
                        optionsBuilder.clearPlaybackSpeedOptions();
                        for (Object opt : ops) {
                            if (opt instanceof Double) {
                                optionsBuilder.addPlaybackSpeedOptions((Double) opt);
                            } else if (opt instanceof Float) {
                                optionsBuilder.addPlaybackSpeedOptions(((Float) opt).doubleValue());
                            } else if (opt instanceof Integer) {
                                optionsBuilder.addPlaybackSpeedOptions(((Integer) opt).doubleValue());
                            }
                        }
                    } else if (entry.getKey().equals("collapseInSettings") && entry.getValue() instanceof List) {
                        List<Object> collapseInSettings = (List<Object>) entry.getValue();
                        // Collapse settings are likewise replaced, keeping only the six known
                        // names in the order given.
                        optionsBuilder.clearCollapseInSettings();
                        for (Object setting : collapseInSettings) {
                            if (setting instanceof String) {
                                String settingStr = (String) setting;
                                if (settingStr.equals("chapters")) {
                                    optionsBuilder.addCollapseInSettings(PlaybackInfo.CollapseSettings.chapters);
                                } else if (settingStr.equals("captions")) {
                                    optionsBuilder.addCollapseInSettings(PlaybackInfo.CollapseSettings.captions);
                                } else if (settingStr.equals("speed")) {
                                    optionsBuilder.addCollapseInSettings(PlaybackInfo.CollapseSettings.speed);
                                } else if (settingStr.equals("quality")) {
                                    optionsBuilder.addCollapseInSettings(PlaybackInfo.CollapseSettings.quality);
                                } else if (settingStr.equals("captionSearch")) {
                                    optionsBuilder.addCollapseInSettings(PlaybackInfo.CollapseSettings.captionSearch);
                                } else if (settingStr.equals("saveOffline")) {
                                    optionsBuilder.addCollapseInSettings(PlaybackInfo.CollapseSettings.saveOffline);
                                }
                            }
                        }
                    } else if (entry.getKey().equals("showTimeText")) {
                        // The Boolean and String casts throw ClassCastException for a wrong type,
                        // and a null value throws when unboxed or encoded; either ends the loop
                        // through the catch.
                        optionsBuilder.setShowTimeText((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("primaryColor")) {
                        optionsBuilder.setPrimaryColor(ByteString.copyFromUtf8((String) entry.getValue()));
                    } else if (entry.getKey().equals("showPlayPauseBtn")) {
                        optionsBuilder.setShowPlayPauseBtn((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showProgressBar")) {
                        optionsBuilder.setShowProgressBar((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showSpeedControl")) {
                        optionsBuilder.setShowSpeedControl((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showQualityControl")) {
                        optionsBuilder.setShowQualityControl((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showCaptionsControl")) {
                        optionsBuilder.setShowCaptionsControl((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableCaptionSearch")) {
                        optionsBuilder.setEnableCaptionSearch((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showFullScreen")) {
                        optionsBuilder.setShowFullScreen((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showVolume")) {
                        optionsBuilder.setShowVolume((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showForward")) {
                        optionsBuilder.setShowForward((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showBackward")) {
                        optionsBuilder.setShowBackward((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("hideControlsOnPause")) {
                        optionsBuilder.setHideControlsOnPause((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableLockControls")) {
                        optionsBuilder.setEnableLockControls((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableDoubleTapSkip")) {
                        optionsBuilder.setEnableDoubleTapSkip((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableAutoResumeLocal")) {
                        optionsBuilder.setEnableAutoResumeLocal((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("confirmBeforeAutoResume")) {
                        optionsBuilder.setConfirmBeforeAutoResume((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableSaveOffline")) {
                        optionsBuilder.setEnableSaveOffline((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showReplayAtEnd")) {
                        optionsBuilder.setShowReplayAtEnd((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showScrubbingPreview")) {
                        optionsBuilder.setShowScrubbingPreview((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableChapters")) {
                        optionsBuilder.setEnableChapters((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enablePiP")) {
                        optionsBuilder.setEnablePiP((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableChromecast")) {
                        optionsBuilder.setEnableChromecast((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("showCastWhenDeviceReady")) {
                        optionsBuilder.setShowCastWhenDeviceReady((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("conserveQualityAcrossSession")) {
                        optionsBuilder.setConserveQualityAcrossSession((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("conserveSpeedAcrossSession")) {
                        optionsBuilder.setConserveSpeedAcrossSession((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("conserveSelectedCaptionLanguage")) {
                        optionsBuilder.setConserveSelectedCaptionLanguage((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("conserveVolumeAcrossSession")) {
                        optionsBuilder.setConserveVolumeAcrossSession((Boolean) entry.getValue());
                    } else if (entry.getKey().equals("enableReportBug")) {
                        optionsBuilder.setEnableReportBug((Boolean) entry.getValue());
                    }
                }

            } catch (Exception ex) {
                // options with values of the wrong type stop the override and are ignored
            }
        }

        /* Build PlayerOptions*/
        List<Double> tempSpeedOptions = optionsBuilder.getPlaybackSpeedOptionsList();

        if (tempSpeedOptions == null) {
            tempSpeedOptions = new ArrayList<Double>();
        }

        ArrayList<Object> playbackSpeedOptions = new ArrayList<>();

        for (int i = 0; i < tempSpeedOptions.size(); i++) {
            // Double.toString followed by parseDouble round-trips exactly, so each speed, such as
            // 1.25, reaches the untyped list unchanged.
            playbackSpeedOptions.add(Double.parseDouble(tempSpeedOptions.get(i).toString()));
        }

        boolean isAudioOnly = metadataTable.getAudioOnly();

        Boolean enableSaveOffline = readEnableSaveOffline(optionsBuilder);

        // Arguments are positional and must follow the PlayerOptions constructor order; a
        // skipDuration of 10 reaches it as 10000.
        PlayerOptions options = new PlayerOptions(optionsBuilder.getPrimaryColor().toStringUtf8(),
                optionsBuilder.getShowTimeText(),
                optionsBuilder.getShowPlayPauseBtn(),
                optionsBuilder.getShowProgressBar(),
                optionsBuilder.getShowSpeedControl(),
                optionsBuilder.getShowQualityControl(),
                optionsBuilder.getShowCaptionsControl(),
                optionsBuilder.getEnableCaptionSearch(),
                optionsBuilder.getShowFullScreen(),
                optionsBuilder.getShowVolume(),
                optionsBuilder.getShowForward(),
                optionsBuilder.getShowBackward(),
                optionsBuilder.getHideControlsOnPause(),
                optionsBuilder.getEnableLockControls(),
                optionsBuilder.getEnableDoubleTapSkip(),
                optionsBuilder.getEnableAutoResumeLocal(),
                optionsBuilder.getConfirmBeforeAutoResume(),
                enableSaveOffline,
                optionsBuilder.getSkipDuration() * 1000,
                optionsBuilder.getShowReplayAtEnd(),
                optionsBuilder.getShowScrubbingPreview(),
                optionsBuilder.getEnableChapters(),
                optionsBuilder.getEnablePiP(),
                optionsBuilder.getEnableChromecast(),
                optionsBuilder.getShowCastWhenDeviceReady(),
                false, // conserveQualityAcrossSession
                optionsBuilder.getConserveSpeedAcrossSession(),
                optionsBuilder.getConserveSelectedCaptionLanguage(),
                optionsBuilder.getShowClearStorageOption(),
                collectCollapseSettings(new ArrayList(), optionsBuilder),
                playbackSpeedOptions,
                getQualityTrackLabels(optionsBuilder),
                buildCaptionGlobalStyle(optionsBuilder));

        // Id and theme are stored as bytes and decoded as UTF-8; both are "" when the metadata has
        // no player config.
        PlayerConfig config = new PlayerConfig(playerConfigBuilder.getId().toStringUtf8(), playerConfigBuilder.getTheme().toStringUtf8(), options);


        ArrayList<Posters> postersList = getPosters();

        // If an offline poster is given, append it to the posters list
        if (offlineVideoPoster != null && !postersList.isEmpty()) {
            postersList.add(offlineVideoPoster);
        } else if (offlineVideoPoster != null) {
            // With no metadata posters the offline poster becomes the only entry of a new list,
            // the same result as appending to the empty list.
            postersList = new ArrayList<>();
            postersList.add(offlineVideoPoster);
        }

        // Chapters and captions are rebuilt into new lists on each call; captions come back null
        // when the metadata has none.
        return new PlayerOption(mediaId, getTitle(), getDurationMillis(), getAspectRatio(),
                isAudioOnly, getChapters(new ArrayList()), getCaptions(new ArrayList()),
                postersList,
                config,
                getScrubbingPreviewUrl(scrubbingPreviewUrl));
    }

    /**
     * Converts the stored caption style into a CaptionGlobalStyle, spreading the four padding
     * slots from parsePadding; any exception, such as a padding token that is not a number, gives
     * null instead of a style.
     */
    private CaptionGlobalStyle buildCaptionGlobalStyle(PlaybackInfo.PlayerConfigOptions.Builder optionsBuilder) {
        if(optionsBuilder.getCaptionGlobalStyles() != null){
            try {
                PlaybackInfo.CaptionGlobalStyles protoStyles = optionsBuilder.getCaptionGlobalStyles();
                
                // Colours are stored as bytes; unset ones decode to "".
                String color = protoStyles.getColor().toStringUtf8();
                String backgroundColor = protoStyles.getBackgroundColor().toStringUtf8();
                String padding = protoStyles.getPadding();
                float maxFont = protoStyles.getCaptionMaxFont();
                float scaleFactor = protoStyles.getCaptionScaleFactor();
                
                float[] parsedPadding = parsePadding(padding);
                
                return new CaptionGlobalStyle(
                        color, backgroundColor,
                        parsedPadding[0], parsedPadding[1], parsedPadding[2], parsedPadding[3],
                        maxFont, scaleFactor
                );
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Maps quality label names from JSON to fixed QualityLabels wire values; matching is
     * case-sensitive, so "KBPS" does not match "kbps".
     */
    private static int mapQualityLabel(String label) {
        if ("kbps".equals(label)) {
            return 4;
        }
        else if ("MB".equals(label)) {
            return 0;
        }
        else if ("GB_PER_HOUR".equals(label)) {
            return 5;
        }
        else if ("NATURAL".equals(label)) {
            return 8;
        }
        else if ("DIMENSION".equals(label)) {
            return 7;
        }
        else if ("PIXELS".equals(label)) {
            return 6;
        }
        else if ("STANDARD_HQ".equals(label)) {
            return 1;
        }
        else if ("STANDARD_HD".equals(label)) {
            return 2;
        }
        else if ("ROUNDED_kbps".equals(label)) {
            return 3;
        }
        else {
            return label.hashCode();
        }
    }

    /**
     * Turns the collapse enum list into the setting names handed to PlayerOptions; the passed list
     * is appended to and returned, and a null list gives a new empty list without reading
     * anything.
     */
    public ArrayList collectCollapseSettings(ArrayList settingsMap, PlaybackInfo.PlayerConfigOptions.Builder optionsBuilder) {
        if(null == settingsMap) {
            return new ArrayList();
        }
        List<PlaybackInfo.CollapseSettings> collapseInSettings = optionsBuilder.getCollapseInSettingsList();
        // With no collapse settings at all, nothing is added, feedback and aboutPlayer included,
        // and the list comes back unchanged.
        if(!collapseInSettings.isEmpty()) {
            // Example: [speed, saveOffline] with save offline disabled, bug reporting enabled and
            // branding on gives ["speed", "feedback", "aboutPlayer"].
            for (int i = 0; i < collapseInSettings.size(); ++i) {
                PlaybackInfo.CollapseSettings sett = collapseInSettings.get(i);
                if(sett == PlaybackInfo.CollapseSettings.chapters) {
                    settingsMap.add("chapters");
                } else if (sett == PlaybackInfo.CollapseSettings.captions) {
                    settingsMap.add("captions");
                } else if (sett == PlaybackInfo.CollapseSettings.speed) {
                    settingsMap.add("speed");
                } else if (sett == PlaybackInfo.CollapseSettings.quality) {
                    settingsMap.add("quality");
                } else if (sett == PlaybackInfo.CollapseSettings.captionSearch) {
                    settingsMap.add("captionSearch");
                } else if (sett == PlaybackInfo.CollapseSettings.saveOffline) {
                    // only show save offline option if it is enabled
                    if (optionsBuilder.getEnableSaveOffline()) {
                        // One saveOffline value expands to two entries, saveOffline followed by
                        // clearOfflineVideos.
                        settingsMap.add("saveOffline");
                        settingsMap.add("clearOfflineVideos");
                    }
                }
            }

            // add feedback only if bug reporting is enabled
            if (optionsBuilder.getEnableReportBug()) {
                settingsMap.add("feedback");
            }

            // add about button unless vdo branding is turned off
            if (metadataTable.getRalroniaBranding()) {
                settingsMap.add("aboutPlayer");
            }
        }
        return settingsMap;
    }

    /**
     * False when the metadata has no DASH section or the flag was absent.
     */
    public boolean isAllowSafetyDetect(){
        return metadataTable.getDash().getAllowSafetyDetect();
    }

    /**
     * Uses the configured labels only when quality control is shown and at least one label is set;
     * otherwise it builds the same kbps then MB default with a bullet separator that
     * parseQualityTrackLabels falls back to.
     */
    private PlaybackInfo.QualityTrackLabels getQualityTrackLabels(PlaybackInfo.PlayerConfigOptions.Builder optionsBuilder) {
        PlaybackInfo.QualityTrackLabels qualityTrackLabels = null;
        if (optionsBuilder.getShowQualityControl()) {
            // Get quality track labels from the protobuf
            qualityTrackLabels = optionsBuilder.getQualityTrackLabels();

            // Check if any labels are configured
            if (!qualityTrackLabels.getLabelList().isEmpty()) {
                return qualityTrackLabels;
            }
        }
        
        // No labels configured or quality control is disabled, use default (kbps•MB)
        qualityTrackLabels = PlaybackInfo.QualityTrackLabels.newBuilder()
                .addLabel(PlaybackInfo.QualityLabels.kbps)
                .addLabel(PlaybackInfo.QualityLabels.MB)
                .setSeparator("•")
                .build();


        return qualityTrackLabels;
    }

    /**
     * Reads the caption style block from the options object; when the key is absent or its value
     * is not an object, an empty style message is returned, which buildCaptionGlobalStyle turns
     * into zero padding and empty colours.
     */
    private PlaybackInfo.CaptionGlobalStyles parseCaptionGlobalStyles(JSONObject optionsJson) {
        PlaybackInfo.CaptionGlobalStyles.Builder builder = PlaybackInfo.CaptionGlobalStyles.newBuilder();

        if (optionsJson.has("captionGlobalStyles")) {
            try {
                // getJSONObject throws JSONException when the value is not an object, caught below
                // before any field is set.
                JSONObject captionGlobalStyles =
                        optionsJson.getJSONObject("captionGlobalStyles");

                builder.setColor(ByteString.copyFromUtf8(captionGlobalStyles.optString("color")));
                builder.setBackgroundColor(ByteString.copyFromUtf8(captionGlobalStyles.optString("backgroundColor")));
                builder.setPadding(captionGlobalStyles.optString("padding"));
                // optDouble gives NaN for a missing or non-numeric value, stored as a float NaN.
                builder.setCaptionMaxFont((float) captionGlobalStyles.optDouble("captionMaxFont"));
                builder.setCaptionScaleFactor((float) captionGlobalStyles.optDouble("captionScaleFactor"));

                return builder.build();

            } catch (JSONException e) {
                // ignore / fallback to default
            }
        }

        return builder.build();
    }

    /**
     * Expects JSON text with a string separator and a label array; for example
     * {"separator":"|","label":["kbps","MB"]} gives label values 4 and 0 with separator "|".
     */
    private static PlaybackInfo.QualityTrackLabels parseQualityTrackLabels(String qualityTrackLabelsJson) {
        PlaybackInfo.QualityTrackLabels.Builder qualityTrackLabels = PlaybackInfo.QualityTrackLabels.newBuilder();

        try {
            JSONObject rootObj = new JSONObject(qualityTrackLabelsJson);
            // get throws JSONException for a missing key and the cast throws ClassCastException
            // for a non-string, both caught below.
            String separator = (String) rootObj.get("separator");

            JSONArray labelJsonArray = (JSONArray) rootObj.get("label");
            for (int i = 0; i < labelJsonArray.length(); i++) {
                String label = labelJsonArray.getString(i);
                qualityTrackLabels.addLabelValue(mapQualityLabel(label));
            }

            qualityTrackLabels.setSeparator(separator);
            return qualityTrackLabels.build();

        } catch (Exception e) {
            // Any failure, including the "" that optString yields when the key is missing, returns
            // labels kbps then MB with a bullet separator.
            return qualityTrackLabels
                    .addLabel(PlaybackInfo.QualityLabels.kbps)
                    .addLabel(PlaybackInfo.QualityLabels.MB)
                    .setSeparator("•")
                    .build();
        }
    }
    
}
