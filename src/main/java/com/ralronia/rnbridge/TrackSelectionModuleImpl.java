/*
 * Answers track and duration queries by looking up the current views in the PlayerViewRegistry on
 * every call and passing the caller's callback to the view method of the same name. Each public
 * method follows one pattern: it returns early when neither view is registered, and otherwise
 * queries the plain view if one is present, or the UI view only when the plain view is absent.
 * Nothing is cached, so each result comes from whichever views are registered when the call is
 * made.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Native module to query track selection on the registered player view.
 * Prefers the plain player view and falls back to the player UI view.
 */
public class TrackSelectionModuleImpl {

  public static final String NAME = "TrackSelection";

  private static final String TAG = "TrackSelectionModuleImpl";
  private final PlayerViewRegistry registry;

  public TrackSelectionModuleImpl(ReactApplicationContext reactContext, PlayerViewRegistry registry) {
    this.registry = registry;
  }

  /**
   * Read from the registry on each call rather than stored, so any change to the registry takes
   * effect on the next query.
   */
  private ReactVdoPlayerView playerView() {
    return this.registry.getPlayerView();
  }

  private ReactVdoPlayerUIView playerUIView() {
    return this.registry.getPlayerUIView();
  }

  /**
   * True only when both lookups return null. In that case the public methods return without
   * calling the callback, so the JavaScript side gets no reply at all.
   */
  private boolean hasNoView() {
    return this.playerView() == null && this.playerUIView() == null;
  }
  public void isAdaptive(Callback callback) {
    if(hasNoView()) return;
    if(playerView() != null) {
      this.playerView().isAdaptive(callback);
    }
    else {
      // Reached only when the plain view lookup returned null and hasNoView had found a registered
      // UI view.
      this.playerUIView().isAdaptive(callback);
    }
  }

  public void getVideoQualities(Callback callback) {
    if(hasNoView()) return;
    if(playerView() != null) {
      this.playerView().getVideoQualities(callback);
    }
    else {
      this.playerUIView().getVideoQualities(callback);
    }
  }

  public void getSelectedVideoQuality(Callback callback) {
    if(hasNoView()) return;
    if(playerView() != null) {
      this.playerView().getSelectedVideoQuality(callback);
    }
    else {
      this.playerUIView().getSelectedVideoQuality(callback);
    }
  }

  public void getSelectedAudioQuality(Callback callback) {
    if(hasNoView()) return;
    if(playerView() != null) {
      this.playerView().getSelectedAudioQuality(callback);
    }
    else {
      this.playerUIView().getSelectedAudioQuality(callback);
    }
  }

  public void getCaptionLanguages(Callback callback) {
    if(hasNoView()) return;
    if(playerView() != null) {
      this.playerView().getCaptionLanguages(callback);
    }
    else {
      this.playerUIView().getCaptionLanguages(callback);
    }
  }

  public void getSelectedCaptionLanguage(Callback callback) {
    if(hasNoView()) return;
    if(playerView() != null) {
      this.playerView().getSelectedCaptionLanguage(callback);
    }
    else {
      this.playerUIView().getSelectedCaptionLanguage(callback);
    }
  }


  public void getDuration(Callback callback) {
    if(hasNoView()) return;
    if(playerView() != null) {
      this.playerView().getDuration(callback);
    }
    else {
      this.playerUIView().getDuration(callback);
    }
  }

}
