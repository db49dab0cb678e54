/*
 * Exposes the VdoPlayerUIView native component to React Native. The generated delegate in
 * mDelegate routes each prop and command from JS to the matching setter or command method here,
 * and each of those forwards its value unchanged to the view. A created view is registered in the
 * shared PlayerViewRegistry. On drop, the view is cleared from the registry before it is released.
 * Its direct event names are the same set the VdoPlayerView component exports.
 */
package com.ralronia.rnbridge;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManagerDelegate;
import com.facebook.react.viewmanagers.VdoPlayerUIViewManagerDelegate;
import com.facebook.react.viewmanagers.VdoPlayerUIViewManagerInterface;

import java.util.Map;

import javax.annotation.Nullable;

/** The VdoPlayerUIView component; the view lives in the registry from creation to drop. */
@ReactModule(name = "VdoPlayerUIView")
public class ReactVdoPlayerUIViewManager extends ViewGroupManager<ReactVdoPlayerUIView> implements VdoPlayerUIViewManagerInterface<ReactVdoPlayerUIView> {
  private final PlayerViewRegistry registry;
  /**
   * Built once per manager around this object, so the delegate dispatches props and commands only
   * to the interface methods below.
   */
  private final ViewManagerDelegate<ReactVdoPlayerUIView> mDelegate = new VdoPlayerUIViewManagerDelegate<>(this);

  public ReactVdoPlayerUIViewManager(ReactApplicationContext context, PlayerViewRegistry registry) {
    this.registry = registry;
  }

  @Nullable
  @Override
  protected ViewManagerDelegate<ReactVdoPlayerUIView> getDelegate() {
    return mDelegate;
  }

  @NonNull
  @Override
  public String getName() {
    // Has to stay equal to the name in the @ReactModule annotation, since both identify the
    // component to JS.
    return "VdoPlayerUIView";
  }

  @NonNull
  @Override
  public ReactVdoPlayerUIView createViewInstance(@NonNull ThemedReactContext context) {
    ReactVdoPlayerUIView view = new ReactVdoPlayerUIView(context);
    // Registered before the view is returned, so the registry holds it from the moment React
    // Native receives it.
    registry.setPlayerUIView(view);
    return view;
  }

  @Override
  public void onDropViewInstance(@NonNull ReactVdoPlayerUIView view) {
    // The registry entry goes first, so the view cannot be reached through the registry while
    // release runs.
    registry.clearPlayerUIView(view);
    view.release();
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Reuses the other player view's event table: one direct-event registration for each name in
    // ReactVdoPlayerView.EVENTS.
    return ReactVdoPlayerViewManagerImpl.directEvents();
  }

  @Override
  public void setEmbedInfo(ReactVdoPlayerUIView view, @Nullable ReadableMap value) {
    // Props and command arguments reach the view exactly as the delegate parsed them; no range or
    // null check is made at this level.
    view.setEmbedInfo(value);
  }

  @Override
  public void setAspectRatio(ReactVdoPlayerUIView view, float value) {
    view.setAspectRatio(value);
  }

  @Override
  public void setAutoPlay(ReactVdoPlayerUIView view, boolean value) {
    view.setAutoPlay(value);
  }

  @Override
  public void setResizeMode(ReactVdoPlayerUIView view, String value) {
    view.setResizeMode(value);
  }

  @Override
  public void play(ReactVdoPlayerUIView view) {
    view.play();
  }

  @Override
  public void pause(ReactVdoPlayerUIView view) {
    view.pause();
  }

  @Override
  public void seek(ReactVdoPlayerUIView view, int timeInSeconds) {
    view.seek(timeInSeconds);
  }

  @Override
  public void playbackSpeed(ReactVdoPlayerUIView view, double speed) {
    view.playbackSpeed(speed);
  }

  @Override
  public void enterFullscreen(ReactVdoPlayerUIView view) {
    view.enterFullscreen();
  }

  @Override
  public void exitFullscreen(ReactVdoPlayerUIView view) {
    view.exitFullscreen();
  }

  @Override
  public void enableAdaptiveVideo(ReactVdoPlayerUIView view) {
    view.enableAdaptiveVideo();
  }

  @Override
  public void setVideoQuality(ReactVdoPlayerUIView view, String quality) {
    view.setVideoQuality(quality);
  }

  @Override
  public void setCaptionLanguage(ReactVdoPlayerUIView view, String languageCode) {
    view.setCaptionLanguage(languageCode);
  }

  @Override
  public void disableCaptions(ReactVdoPlayerUIView view) {
    view.disableCaptions();
  }

  @Override
  public void setScreenBlurred(ReactVdoPlayerUIView view) {
    view.setScreenBlurred();
  }

  @Override
  public void setScreenFocused(ReactVdoPlayerUIView view) {
    view.setScreenFocused();
  }
}
