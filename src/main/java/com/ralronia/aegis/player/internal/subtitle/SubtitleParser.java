package com.ralronia.aegis.player.internal.subtitle;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.subtitle.SubtitleData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SubtitleParser {

  private static final String[] byteOrderMarks = new String[] {"\uFEFF"};

  private enum ParserState {
    NONE,
    SIGNATURE,
    EMPTY_LINE,
    CUE_ID,
    CUE_TIMECODE,
    CUE_TEXT
  }

  /**
   * Accepts "HH:MM:SS.mmm" (12 chars) or "MM:SS.mmm"; any other length is read as the short form.
   * Example: "01:02:03.004" gives 3600000 + 120000 + 3000 + 4 = 3723004 ms.
   */
  private long parseTimecode(String timecode) throws Exception {
    try {
      long hour, min, sec, m;
      long time;
      if (timecode.length() == 12) {
        hour = Long.parseLong(timecode.substring(0, 2));
        min = Long.parseLong(timecode.substring(3, 5));
        sec = Long.parseLong(timecode.substring(6, 8));
        m = Long.parseLong(timecode.substring(9, 12));
        time = hour * 3600000L + min * 60000L
            + sec * 1000L + m;
      } else {
        min = Long.parseLong(timecode.substring(0, 2));
        sec = Long.parseLong(timecode.substring(3, 5));
        m = Long.parseLong(timecode.substring(6, 9));
        time = min * 60000L + sec * 1000L + m;
      }
      return time;
    } catch (NumberFormatException nfe) {
      throw new Exception(String.format("Unable to parse time code: %s", timecode));
    }
  }

  public SubtitleData parse(InputStream input) throws Exception {
    return this.parse(input, false);
  }

  /**
   * Only the first matching mark is removed, and only from the start of the line.
   */
  public String stripByteOrderMark(String line) {
    for (String byteOrderMark: byteOrderMarks) {
      if (line.startsWith(byteOrderMark)) {
        line = line.substring(1);
        break;
      }
    }
    return line;
  }

  /**
   * Line-driven WebVTT state machine. A cue is added when a blank line or the end of the input
   * follows it.
   */
  public SubtitleData parse(InputStream input, boolean strictParsing) throws Exception {
    SubtitleData subtitleData = new SubtitleData();
    BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8));
    String textLine;
    ParserState state = ParserState.NONE;
    SubtitleCue cue = null;
    StringBuilder cueText = new StringBuilder();

    while ((textLine = reader.readLine()) != null) {
      // Lines are trimmed first, so whitespace-only lines count as blank.
      textLine = textLine.trim() ;

      // The byte order mark can only precede the signature, so it is stripped only before "WEBVTT"
      // is seen.
      if(state == ParserState.NONE) {
        textLine = stripByteOrderMark(textLine);
      }

      // The signature may be followed by a space or tab and any text.
      if (state == ParserState.NONE && (textLine.equals("WEBVTT")
              || textLine.startsWith("WEBVTT ") || textLine.startsWith("WEBVTT\t"))) {
        state = ParserState.SIGNATURE;
        continue;
      } else if (state == ParserState.SIGNATURE || state == ParserState.EMPTY_LINE){
        if (textLine.isEmpty()) { // blank lines end the header and separate cues
          state = ParserState.EMPTY_LINE;
          continue;
        }
        // Header lines (such as "Kind: captions") run from the signature to the first blank line;
        // they hold no "-->".
        if (state == ParserState.SIGNATURE && !textLine.contains("-->")) {
          continue;
        }

        // a new cue has started
        cue = new SubtitleCue();
        state = ParserState.CUE_ID;

        // Offsets 13 and 10 are where "-->" sits after a long (12-char) or short (9-char) start
        // time plus a space. A line with the arrow is a timing line with no cue id and falls
        // through to be parsed below.
        if (textLine.length() >= 16 &&
                (textLine.substring(13, 16).equals("-->") ||
                        textLine.substring(10,13).equals("-->"))) {
          // cue timecode seen but no cue id, go ahead with it as its not required
          state = ParserState.CUE_ID;
        } else {
          cue.setId(textLine);
          continue;
        }
      }

      if (state == ParserState.CUE_ID) {
        // Long form: start is chars 0-11 and end is chars 17-28, so the line needs at least 29
        // chars; trailing cue settings are ignored.
        if (textLine.length() >= 29 && textLine.substring(13, 16).equals("-->")) { // for HH:MM:SS
          cue.setStartTime(this.parseTimecode(textLine.substring(0, 12)));
          cue.setEndTime(this.parseTimecode(textLine.substring(17, 29)));
          state = ParserState.CUE_TIMECODE;
        } else if (textLine.length() >= 23 && textLine.substring(10, 13).equals("-->")) { // For MM:SS
          cue.setStartTime(this.parseTimecode(textLine.substring(0, 9)));
          cue.setEndTime(this.parseTimecode(textLine.substring(14, 23)));
          state = ParserState.CUE_TIMECODE;
        } else {
          throw new Exception(String.format("Timecode textLine is badly formatted: %s", textLine));
        }
      } else if (state == ParserState.CUE_TIMECODE && textLine.isEmpty() && strictParsing) {
          throw new Exception(String.format("Empty subtitle is not allowed in WebVTT for cue at timecode: %s", cue.getStartTime()));
      } else if ((state == ParserState.CUE_TEXT || state == ParserState.CUE_TIMECODE) && textLine.isEmpty()) {
        // End of cue reached
        // Collect subtitle lines from cueText for the cue created
        List<String> cueLines = this.toCueLines(cueText.toString());
        cue.setLines(cueLines);
        subtitleData.addCue(cue);

        cueText = new StringBuilder();
        state = ParserState.EMPTY_LINE;
      } else if (state == ParserState.CUE_TIMECODE || state == ParserState.CUE_TEXT) {
        // Multi-line cue text is joined with '\n' and split again in toCueLines.
        if (cueText.length() > 0) {
          cueText.append("\n");
        }
        cueText.append(textLine);
        state = ParserState.CUE_TEXT;
      } else {
        throw new Exception(String.format("Unexpected line: %s", textLine));
      }
    }
    // At the end of the input, a cue in progress ends as a blank line would end it.
    if (state == ParserState.CUE_TEXT || (state == ParserState.CUE_TIMECODE && !strictParsing)) {
      cue.setLines(this.toCueLines(cueText.toString()));
      subtitleData.addCue(cue);
    }
    return subtitleData;
  }

  /**
   * Splits on real newlines, drops any "<...>" tag, turns a literal backslash-n into a line break
   * within the current line, and trims lines, skipping empty ones.
   */
  public List<String> toCueLines(String cueText) {

    StringBuilder stringBuilder = new StringBuilder();
    List<String> cueLines = new ArrayList<>();

    int i = 0;
    while (i < cueText.length()) {

      char currentChar = cueText.charAt(i);

      if (currentChar == '<') {
        // ignore tags
        int closeMarkerIndex = cueText.indexOf('>', i);
        // An unclosed '<' is kept as ordinary text.
        if (closeMarkerIndex != -1) {
          i = closeMarkerIndex + 1;
          continue;
        }
      }

      // an escaped "\n" becomes a line break inside the current line
      if (currentChar == '\\' && i + 1 < cueText.length() && cueText.charAt(i + 1) == 'n') {
        stringBuilder.append('\n');
        i += 2;
        continue;
      }

      if (currentChar != 0x0a) {
        stringBuilder.append(currentChar);
      }

      // The last character also flushes the line; the check after the loop covers input that ends
      // on a skipped tag or escape.
      if (currentChar == 0x0a || i == cueText.length() - 1) {
        String line = stringBuilder.toString().trim();
        if (!line.isEmpty()) {
          cueLines.add(line);
        }
        stringBuilder = new StringBuilder();
      }

      i++;
    }

    String line = stringBuilder.toString().trim();
    if (!line.isEmpty()) {
      cueLines.add(line);
    }

    return cueLines;
  }

}
