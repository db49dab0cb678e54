/*
 * Feeds WebVTT text to SubtitleParser as a UTF-8 stream and checks the cues it returns: a leading
 * BOM, optional cue ids, times with and without hours, inline tags stripped from lines, header
 * lines skipped, and a malformed timing arrow rejected with its exact message.
 */
package com.ralronia.aegis.player.internal.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralronia.aegis.core.subtitle.SubtitleData;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleParserTest {

  private static SubtitleData parse(String vtt) throws Exception {
    return new SubtitleParser().parse(new ByteArrayInputStream(vtt.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void parsesCuesWithIdsTimesAndLines() throws Exception {
    // The BOM comes before the signature. The <b> tags must be removed from the first cue's line.
    List<SubtitleCue> cues = parse("\uFEFFWEBVTT\n\n"
        + "intro\n00:00:01.000 --> 00:00:02.500\nHello <b>there</b>\nsecond line\n\n"
        + "01:02.003 --> 01:04.000\nNo id here").getCues(); // the last cue ends with the input

    assertEquals(2, cues.size());
    assertEquals("intro", cues.get(0).getId());
    assertEquals(1000, cues.get(0).getStartTime());
    assertEquals(2500, cues.get(0).getEndTime());
    assertEquals(Arrays.asList("Hello there", "second line"), cues.get(0).getLines());
    assertEquals(null, cues.get(1).getId());
    // 01:02.003 has no hours: 1 min 2 s 3 ms = 60000 + 2000 + 3 = 62003 ms.
    assertEquals(62003, cues.get(1).getStartTime());
    // For a single-line cue, getText equals that line.
    assertEquals("No id here", cues.get(1).getText());
  }

  @Test
  public void skipsTextAfterTheSignatureAndTheHeaderLines() throws Exception {
    List<SubtitleCue> cues = parse("WEBVTT - English captions\nKind: captions\nLanguage: en\n\n"
        + "1\n00:00.000 --> 00:00.900\nHello\n").getCues();

    assertEquals(1, cues.size());
    assertEquals("1", cues.get(0).getId());
    assertEquals("Hello", cues.get(0).getText());
  }

  @Test
  public void rejectsABadTimingLine() {
    // "->" instead of "-->" is rejected, and the message quotes the whole timing line.
    Exception e = assertThrows(Exception.class, () -> parse("WEBVTT\n\ncue\n00:01 -> 00:02\ntext\n\n"));
    assertEquals("Timecode textLine is badly formatted: 00:01 -> 00:02", e.getMessage());
  }
}
