package com.ralronia.aegis.cast;

/**
 * Told by CastVdoPlayer when a Cast session's media client comes or goes.
 */
public interface CastSessionAvailabilityListener {

  /**
   * Paired with onCastSessionUnavailable when the media client goes away.
   */
  void onCastSessionAvailable();

  void onCastSessionUnavailable();
}
