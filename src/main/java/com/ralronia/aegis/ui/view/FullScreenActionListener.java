package com.ralronia.aegis.ui.view;

/**
 * Told when the player screen enters or leaves fullscreen.
 */
public interface FullScreenActionListener {

  /**
   * @param fullscreen true on entering fullscreen, false on leaving it
   * @return whether the action was handled
   */
  boolean onFullscreenAction(boolean fullscreen);
}
