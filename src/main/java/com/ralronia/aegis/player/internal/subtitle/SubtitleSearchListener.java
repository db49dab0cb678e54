package com.ralronia.aegis.player.internal.subtitle;

import java.util.List;

/** Receives the cues of the selected caption that match a search, or why the search failed. */
public interface SubtitleSearchListener {

  /**
   * The reasons passed to onError instead of a result.
   */
  enum Error {
    CAPTION_NOT_SELECTED,
    NETWORK_ERROR,
    INVALID_FILE_URL,
    UNABLE_TO_PARSE_CAPTION_FILE
  }

  void onResult(List<SubtitleCue> result);

  void onError(Error error);
}
