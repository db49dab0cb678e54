/*
 * Hosts VdoPlayerUIFragment inside the React view, forwards layout props and fullscreen requests
 * to it, and reports fullscreen changes to JS as events.
 */
package com.ralronia.rnbridge;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.ThemedReactContext;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

/** The VdoPlayerUIView component: the SDK's player screen with its controls. */
public class ReactVdoPlayerUIView extends ReactVdoPlayerView {
  private boolean playingWhenBlurred;

  public ReactVdoPlayerUIView(ThemedReactContext context) {
    super(context);
  }

  private VdoPlayerUIFragment uiFragment() {
    // The cast holds because createFragment always builds a VdoPlayerUIFragment.
    return (VdoPlayerUIFragment) fragment;
  }

  @Override
  protected Fragment createFragment() {
    VdoPlayerUIFragment uiFragment = new VdoPlayerUIFragment();
    // Each press of the fullscreen button becomes an onEnterFullscreen or onExitFullscreen JS
    // event. Returning false reports the action as not handled.
    uiFragment.setFullscreenActionListener(fullscreen -> {
      sendEvent(fullscreen ? "onEnterFullscreen" : "onExitFullscreen", Arguments.createMap());
      return false;
    });
    return uiFragment;
  }

  @Override
  protected void initializeFragment() {
    uiFragment().initialize(this);
  }

  @Override
  protected void applyLayoutProps() {
    uiFragment().setResizeMode(resizeMode);
    uiFragment().setAspectRatio(aspectRatio);
  }

  @Override
  void enterFullscreen() {
    uiFragment().enterFullScreen();
  }

  @Override
  void exitFullscreen() {
    uiFragment().exitFullScreen();
  }

  /** The screen went out of view (JS navigation): playback pauses until it is focused again. */
  void setScreenBlurred() {
    // The view remembers whether it was playing, so that focusing again resumes only a playback
    // that blurring paused.
    playingWhenBlurred = player != null && player.getPlayWhenReady();
    if (playingWhenBlurred) player.setPlayWhenReady(false);
  }

  void setScreenFocused() {
    if (playingWhenBlurred && player != null) player.setPlayWhenReady(true);
    // The flag is cleared so that a later focus without a new blur does not restart playback.
    playingWhenBlurred = false;
  }
}
