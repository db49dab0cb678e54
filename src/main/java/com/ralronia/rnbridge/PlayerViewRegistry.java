/*
 * Holds the current player view and the current player UI view, one of each. Setting a view
 * replaces the previous one, and a clear call only empties a slot that still holds the given view,
 * so when an old view is torn down after its replacement has registered, the newer view stays in
 * place.
 */
package com.ralronia.rnbridge;

public class PlayerViewRegistry {

  private ReactVdoPlayerView playerView;
  private ReactVdoPlayerUIView playerUIView;

  public void setPlayerView(ReactVdoPlayerView view) {
    playerView = view;
  }

  public void clearPlayerView(ReactVdoPlayerView view) {
    if (playerView == view) {
      playerView = null;
    }
  }

  public void setPlayerUIView(ReactVdoPlayerUIView view) {
    playerUIView = view;
  }

  public void clearPlayerUIView(ReactVdoPlayerUIView view) {
    if (playerUIView == view) {
      playerUIView = null;
    }
  }

  public ReactVdoPlayerView getPlayerView() {
    return playerView;
  }

  public ReactVdoPlayerUIView getPlayerUIView() {
    return playerUIView;
  }
}
