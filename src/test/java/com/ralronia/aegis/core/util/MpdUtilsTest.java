/*
 * Checks that MpdUtils turns the DASH metadata of a playback-info response into a manifest file
 * that Media3's DashManifestParser reads back with the same values. The test builds an MPDTable
 * protobuf with one period, a Widevine-protected video set of two representations and an audio set
 * of one. It wraps the table the way the metadata carries it, writes it with writeManifestFile,
 * parses the file, and compares the parsed durations, formats, base URLs and DRM data with the
 * input.
 */
package com.ralronia.aegis.core.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.ralronia.Manifest;
import com.ralronia.PlaybackInfo;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MpdUtilsTest {

    @Test
    public void writesTheMetadataMpdAsDashXml() throws Exception {
        // The two top-level times go in as 3000 and 1500 and come back as milliseconds on the
        // parsed manifest. The pssh field holds the base64 text of a full PSSH box for the
        // Widevine system id with payload bytes 1, 2 and 3, not the raw box bytes.
        Manifest.MPDTable mpd = Manifest.MPDTable.newBuilder()
                .setProfiles("urn:mpeg:dash:profile:isoff-on-demand:2011")
                .setMediaPresentationDuration(3000)
                .setMinBufferTime(1500)
                .addPeriods(Manifest.Period.newBuilder().setId(0)
                        .addAdaptationSet(Manifest.AdaptationSet.newBuilder().setId(0)
                                .setContentType(Manifest.ContentType.VIDEO).setMaxWidth(320).setMaxHeight(180)
                                .addContentProtection(Manifest.ContentProtection.newBuilder()
                                        .setSchemeIdUri(Manifest.ProtectionScheme.WIDEVINE)
                                        .setPssh(ByteString.copyFromUtf8(BaseEncoding.base64().encode(
                                                PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, new byte[]{1, 2, 3})))))
                                .addRepresentation(representation(1, 250000, "video/mp4", "avc1.64000d", 320, 180))
                                .addRepresentation(representation(2, 120000, "video/mp4", "avc1.64000d", 160, 90)))
                        .addAdaptationSet(Manifest.AdaptationSet.newBuilder().setId(1)
                                .setContentType(Manifest.ContentType.AUDIO).setLang("en")
                                .addRepresentation(representation(3, 64000, "audio/mp4", "mp4a.40.2", 0, 0))))
                .build();
        // The metadata holds the MPDTable as base64 with the part before the padding reversed.
        String mpdString = MpdUtils.reverseKeyPart(BaseEncoding.base64().encode(mpd.toByteArray()));
        // The reversed string is stored as UTF-8 in DASH.mpdString, and the whole MetadataTable is
        // base64-encoded once more; writeManifestFile receives this outer string.
        String metadata = BaseEncoding.base64().encode(PlaybackInfo.MetadataTable.newBuilder()
                .setDash(PlaybackInfo.DASH.newBuilder().setMpdString(ByteString.copyFromUtf8(mpdString)))
                .build().toByteArray());

        Context context = RuntimeEnvironment.getApplication();
        Uri file = MpdUtils.writeManifestFile(context, "m1", metadata);

        DashManifest manifest;
        try (InputStream in = new FileInputStream(file.getPath())) {
            manifest = new DashManifestParser().parse(file, in);
        }
        assertEquals(1, manifest.getPeriodCount());
        assertEquals(3000, manifest.durationMs);
        assertEquals(1500, manifest.minBufferTimeMs);
        // Adaptation sets must keep the order they were added in: index 0 is the video set and
        // index 1 the audio set.
        AdaptationSet video = manifest.getPeriod(0).adaptationSets.get(0);
        assertEquals(C.TRACK_TYPE_VIDEO, video.type);
        assertEquals(2, video.representations.size());
        Representation first = video.representations.get(0);
        assertEquals(250000, first.format.bitrate);
        assertEquals(320, first.format.width);
        assertEquals("avc1.64000d", first.format.codecs);
        // The helper below builds each base URL from the representation's id, so representation 1
        // must carry the URL ending in v1.mp4.
        assertEquals("https://cdn.example/v1.mp4", first.baseUrls.get(0).url);
        // This UUID can only come from the protection written from the pssh field, so the
        // protection must reach the parsed format.
        assertEquals(C.WIDEVINE_UUID, first.format.drmInitData.get(0).uuid);
        AdaptationSet audio = manifest.getPeriod(0).adaptationSets.get(1);
        assertEquals(C.TRACK_TYPE_AUDIO, audio.type);
        assertEquals("en", audio.representations.get(0).format.language);
    }

    /**
     * Builds one representation with a single SegmentBase on a timescale of 1000: initialization
     * bytes 0 to 799, followed directly by the index at bytes 800 to 899.
     */
    private static Manifest.Representation representation(int id, long bandwidth, String mime, String codecs,
                                                          int width, int height) {
        Manifest.Representation.Builder rep = Manifest.Representation.newBuilder().setId(id)
                .setBandwidth(bandwidth).setMimeType(mime).setCodecs(codecs)
                .setBaseUrl(ByteString.copyFromUtf8("https://cdn.example/v" + id + ".mp4"))
                .addSegmentBase(Manifest.SegmentBase.newBuilder().setIndexRangeStart(800)
                        .setIndexRangeEnd(899).setTimescale(1000)
                        .setInitialization(Manifest.Initialization.newBuilder().setStart(0).setEnd(799)));
        // Width and height are set only for a positive width, so the audio representation, passed
        // 0 and 0, carries no dimensions.
        if (width > 0) {
            rep.setWidth(width).setHeight(height);
        }
        return rep.build();
    }
}
