/*
 * Holds the VdoPlayerView manager's work in plain methods that each take the view as a parameter.
 * View creation and drop go through the shared PlayerViewRegistry, props and commands are
 * forwarded to the view, and the direct event table is built from ReactVdoPlayerView.EVENTS.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.HashMap;
import java.util.Map;

/** What the VdoPlayerView manager does; the view lives in the registry from creation to drop. */
public class ReactVdoPlayerViewManagerImpl {
  private final PlayerViewRegistry registry;

  public ReactVdoPlayerViewManagerImpl(PlayerViewRegistry registry) {
    this.registry = registry;
  }

  public ReactVdoPlayerView createViewInstance(ThemedReactContext context) {
    ReactVdoPlayerView view = new ReactVdoPlayerView(context);
    // Registered as soon as it exists; onDropViewInstance clears it before releasing the view.
    registry.setPlayerView(view);
    return view;
  }

  public void onDropViewInstance(ReactVdoPlayerView view) {
    registry.clearPlayerView(view);
    view.release();
  }

  static Map<String, Object> directEvents() {
    // A fresh map is built on each call. For example, "onProgress" maps to {registrationName:
    // "onProgress"}, so JS handler props carry the same names as the native events.
    Map<String, Object> events = new HashMap<>();
    for (String name : ReactVdoPlayerView.EVENTS) {
      Map<String, Object> registration = new HashMap<>();
      registration.put("registrationName", name);
      events.put(name, registration);
    }
    return events;
  }

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return directEvents();
  }

  public void receiveCommand(ReactVdoPlayerView view, String commandName, ReadableArray args) {
    switch (commandName) {
      case "play":
        view.play();
        break;
      case "pause":
        view.pause();
        break;
      case "seek":
        // Arguments are read by position, and seek takes whole seconds at index 0.
        view.seek(args.getInt(0));
        break;
      case "enterFullscreen":
        view.enterFullscreen();
        break;
      case "exitFullscreen":
        view.exitFullscreen();
        break;
      case "playbackSpeed":
        view.playbackSpeed(args.getDouble(0));
        break;
      case "disableCaptions":
        view.disableCaptions();
        break;
      case "enableAdaptiveVideo":
        view.enableAdaptiveVideo();
        break;
      case "setVideoQuality":
        view.setVideoQuality(args.getString(0));
        break;
      case "setCaptionLanguage":
        view.setCaptionLanguage(args.getString(0));
        break;
      // Command names not listed above fall through to here and are ignored.
      default:
    }
  }

  public void setEmbedInfo(ReactVdoPlayerView view, ReadableMap embedInfo) {
    view.setEmbedInfo(embedInfo);
  }

  public void setResizeMode(ReactVdoPlayerView view, String resizeMode) {
    view.setResizeMode(resizeMode);
  }

  public void setAspectRatio(ReactVdoPlayerView view, float aspectRatio) {
    view.setAspectRatio(aspectRatio);
  }

  public void setAutoPlay(ReactVdoPlayerView view, boolean autoPlay) {
    view.setAutoPlay(autoPlay);
  }
}
