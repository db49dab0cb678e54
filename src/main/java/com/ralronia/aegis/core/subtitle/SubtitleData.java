package com.ralronia.aegis.core.subtitle;

import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;

/** The cues of one parsed caption file, in file order. */
public class SubtitleData {

  private final List<SubtitleCue> cues = new ArrayList<>();

  public void addCue(SubtitleCue cue) {
    cues.add(cue);
  }

  public List<SubtitleCue> getCues() {
    // Returns the live list, not a copy, so changes through it change this data.
    return cues;
  }
}
