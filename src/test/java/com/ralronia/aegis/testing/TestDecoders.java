package com.ralronia.aegis.testing;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * A video decoder for the stand-in's media (H.264) in Robolectric's MediaCodec, standing in for a
 * device's: it copies its input to its output. With no audio decoder the audio track is left out
 * and the player's own clock (Robolectric's) drives playback.
 */
public final class TestDecoders {

    private TestDecoders() {
    }

    /**
     * Registers the codec in the codec list and a decoder behind it under one name.
     */
    public static void install() {
        // This name links the list entry to the decoder config below; they must match.
        String name = "test.decoder.avc";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        // Advertised capabilities: High profile at level 5.1, flexible YUV 4:2:0 output.
        profileLevel.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        profileLevel.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel})
                        .setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // Input and output buffers are both 100_000 bytes, so copying a whole input buffer into
        // the output always fits.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(
                100_000, 100_000, (in, out) -> out.put(in)));
    }
}
