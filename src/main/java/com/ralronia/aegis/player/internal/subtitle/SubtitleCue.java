package com.ralronia.aegis.player.internal.subtitle;

import java.util.ArrayList;
import java.util.List;

/** One WebVTT cue: its id, start and end time in ms and its text lines. */
public class SubtitleCue {

  private String id;
  private long startTime;
  private long endTime;
  private List<String> lines = new ArrayList<>();

  public SubtitleCue() {
  }

  /**
   * The copy gets its own list, so adding or removing lines leaves the other cue alone. The
   * strings themselves are shared.
   */
  public SubtitleCue(SubtitleCue other) {
    this.id = other.id;
    this.startTime = other.startTime;
    this.endTime = other.endTime;
    this.lines = new ArrayList<>(other.lines);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public List<String> getLines() {
    return lines;
  }

  /**
   * The list is stored as given, not copied. It may be null, which getText handles.
   */
  public void setLines(List<String> lines) {
    this.lines = lines;
  }

  /** The cue's lines joined by line breaks. */
  public String getText() {
    // Example: ["a", "b"] gives "a\nb". An empty list gives "".
    return lines == null ? null : String.join("\n", lines);
  }
}
