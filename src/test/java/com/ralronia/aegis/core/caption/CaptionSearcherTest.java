/*
 * Runs CaptionSearcher against captions from the stub server and from local temporary files,
 * checking the cue texts it returns and the error it reports for each failure case. A helper wraps
 * each search, turning the asynchronous listener into a blocking call by polling its fields.
 */
package com.ralronia.aegis.core.caption;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.testing.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptionSearcherTest {

    /** Collects what the searcher reports: the matching cue texts, or the error. */
    private static final class Result implements SubtitleSearchListener {
        /**
         * Both fields stay null until a callback fires; the helper's loop uses that to tell the
         * search has finished.
         */
        List<String> texts;
        Error error;

        @Override
        public void onResult(List<SubtitleCue> result) {
            texts = new ArrayList<>();
            for (SubtitleCue cue : result) {
                texts.add(cue.getText());
            }
        }

        @Override
        public void onError(Error error) {
            this.error = error;
        }
    }

    /**
     * A null url means no caption object at all, which the searcher reports as not selected.
     */
    private static Result search(String url, String query) throws InterruptedException {
        Result result = new Result();
        new CaptionSearcher().search(url == null ? null : new Caption(url, "en", "English", true, "English"),
                query, result);
        // Up to 200 rounds of 20 ms, idling the main looper each round in case the result is
        // posted there; on timeout both fields stay null and the caller's assertion fails.
        for (int i = 0; i < 200 && result.texts == null && result.error == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void findsCuesContainingTheQueryIgnoringCase() throws Exception {
        try (StubServer stub = StubServer.start()) {
            // The upper-case query "THE T" matches "the test" and "The tone", showing case is
            // ignored and cue order kept.
            assertEquals(List.of("This is the test pattern clip.", "The tone is an A at 440 hertz."),
                    search(stub.base + "/media/stub-clear-1/captions/en.vtt", "THE T").texts);
        }
        // A plain file path is accepted too; this file holds two cues and only the first contains
        // "monde".
        File local = File.createTempFile("captions", ".vtt");
        Files.write(local.toPath(), ("WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nBonjour le monde\n\n"
                + "00:00:03.000 --> 00:00:04.000\nAu revoir\n\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("Bonjour le monde"), search(local.getAbsolutePath(), "monde").texts);
    }

    @Test
    public void reportsEachError() throws Exception {
        assertEquals(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED, search(null, "a").error);
        // a scoped IPv6 literal naming no interface fails name resolution without any lookup
        assertEquals(SubtitleSearchListener.Error.NETWORK_ERROR,
                search("http://[fe80::1%nosuchif]/en.vtt", "a").error);
        // The caption: prefix in front of the address makes it unusable as a file URL.
        assertEquals(SubtitleSearchListener.Error.INVALID_FILE_URL,
                search("caption:http://127.0.0.1/en.vtt", "a").error);
        File notVtt = File.createTempFile("captions", ".vtt");
        // The file has the .vtt suffix but lacks the WEBVTT header and uses a different timing
        // format, so parsing fails.
        Files.write(notVtt.toPath(), "1\n00:01 -> 00:02\nnot webvtt\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE,
                search(notVtt.getAbsolutePath(), "a").error);
    }
}
