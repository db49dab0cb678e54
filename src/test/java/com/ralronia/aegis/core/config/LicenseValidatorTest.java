/*
 * Checks LicenseValidator, which parses video metadata given as JSON text or as base64 of a
 * serialized MetadataTable protobuf, and its toPlayerOption, which merges that metadata with
 * options from the host app. A single stub server serves the JSON metadata for the whole class,
 * started before the first test and closed after the last. The last test shows that inputs of
 * neither form are refused with MetadataException.
 */
package com.ralronia.aegis.core.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;
import com.ralronia.aegis.testing.StubServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseValidatorTest {

    /**
     * Static so the class-level setup and teardown methods can share one server across all tests.
     */
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = StubServer.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.close();
    }

    /**
     * Returns the stub's response body for the path as UTF-8 text.
     */
    private static String fetch(String path) throws Exception {
        try (java.io.InputStream in = new URL(stub.base + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void parsesMetadataJsonIntoPlayerOption() throws Exception {
        LicenseValidator meta = new LicenseValidator(fetch("/api/meta/stub-clear-1"));
        String media = stub.base + "/media/stub-clear-1";

        // Tech values keep the order the metadata lists them in.
        assertArrayEquals(new String[]{"dash", "hlse", "h6"}, meta.getTechValues());
        assertEquals(media + "/dash/manifest.mpd", meta.getDashManifest());
        assertEquals(media + "/hls/index.m3u8", meta.getH6Manifest());
        // Duration is reported in milliseconds, 3000 for this clip.
        assertEquals(3000, meta.getDurationMillis());
        assertEquals("en", meta.getLanguage().getId());
        assertEquals(stub.base + "/lang/en.json", meta.getLanguage().getUrl());

        // Host options arrive as a map: skipDuration is given in seconds and comes back in
        // milliseconds (30 becomes 30000), and showTimeText overrides to false while
        // showPlayPauseBtn, not given here, stays true.
        HashMap<String, Object> host = new HashMap<>();
        host.put("skipDuration", 30);
        host.put("showTimeText", false);
        PlayerOption option = meta.toPlayerOption("stub-clear-1", host);

        assertEquals("Stand-in clip 1: test pattern", option.getTitle());
        List<Chapter> chapters = option.getChapters();
        // Index 1 is the second chapter; its start time is kept as given.
        assertEquals(new Chapter("Middle", 1), chapters.get(1));
        List<Caption> captions = option.getCaptions();
        assertEquals(2, captions.size());
        assertEquals(new Caption(media + "/captions/en.vtt", "en", "English", true, "English"), captions.get(0));
        // Each poster pairs its URL with its height.
        assertEquals(new Posters(media + "/poster.png", 90), option.getPosters().get(0));
        PlayerOptions options = option.getPlayerConfig().getOptions();
        assertEquals("#3366CC", options.getPrimaryColor());
        assertEquals(Integer.valueOf(30000), options.getSkipDuration());
        assertEquals(Boolean.FALSE, options.getShowTimeText());
        assertEquals(Boolean.TRUE, options.getShowPlayPauseBtn());
        assertEquals(6, options.getPlaybackSpeedOptions().size());
        assertTrue(options.getCollapseInSettings().containsAll(List.of("speed", "saveOffline", "feedback", "aboutPlayer")));

        LicenseValidator drm = new LicenseValidator(fetch("/api/meta/stub-drm-1"));
        // The DRM clip's metadata also names its licence server.
        assertEquals("https://license.video.example/api/lic/stub-drm-1/wv", drm.getLicenseServers());
    }

    @Test
    public void parsesBase64OfSerializedMetadataTable() throws Exception {
        PlaybackInfo.MetadataTable table = PlaybackInfo.MetadataTable.newBuilder()
                .setTitle("proto clip")
                .addTech(PlaybackInfo.TechOptions.hlse)
                .addTech(PlaybackInfo.TechOptions.cbcsi)
                .setDash(PlaybackInfo.DASH.newBuilder()
                        .setManifest(ByteString.copyFromUtf8("https://cdn.example/m.mpd"))
                        .setLicenseServers("https://lic.video.example/wv")
                        .addFallbackLicenseServers("https://a.video.example")
                        .addFallbackLicenseServers("https://b.video.example"))
                .addCaptions(PlaybackInfo.Captions.newBuilder().setUrl("c.vtt").setLang("fr").setLabel("Français"))
                .addChapters(PlaybackInfo.Chapters.newBuilder().setTitle("one").setStartTime(4))
                .addPosters(PlaybackInfo.Posters.newBuilder().setUrl("p.png").setHeight(720))
                .setLanguage(PlaybackInfo.ErrorMessageLanguage.newBuilder().setId("fr").setUrl("l.json"))
                .build();

        // Guava's base64 of the protobuf bytes, the second input form the constructor accepts.
        LicenseValidator meta = new LicenseValidator(BaseEncoding.base64().encode(table.toByteArray()));

        assertArrayEquals(new String[]{"hlse", "cbcsi"}, meta.getTechValues());
        assertEquals("https://cdn.example/m.mpd", meta.getDashManifest());
        assertEquals("https://lic.video.example/wv", meta.getLicenseServers());
        // The fallback servers are joined with a comma after each entry, final one included.
        assertEquals("https://a.video.example,https://b.video.example,", meta.getFallbackLicenseServers());
        assertEquals("fr", meta.getLanguage().getId());
        assertArrayEquals(new String[]{"p.png"}, meta.getPosterUrls());
        // Null host options are accepted; the metadata alone fills the option.
        PlayerOption option = meta.toPlayerOption("m1", null);
        assertEquals(new Chapter("one", 4), option.getChapters().get(0));
        assertEquals("Français", option.getCaptions().get(0).getLabel());
    }

    @Test
    public void rejectsBadMetadata() {
        // Three refusals: text that is neither JSON nor base64, base64 text that does not yield
        // valid metadata, and JSON that is an array instead of an object.
        assertThrows(MetadataException.class, () -> new LicenseValidator("not base64 *"));
        assertThrows(MetadataException.class, () -> new LicenseValidator("AAEC"));
        assertThrows(MetadataException.class, () -> new LicenseValidator("[\"a json array\"]"));
    }
}
