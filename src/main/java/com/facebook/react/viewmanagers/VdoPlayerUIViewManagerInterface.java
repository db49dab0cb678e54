/*
 * Declares the props and commands a view manager must handle for the player view that also has
 * fullscreen and screen-focus controls; the delegate in this package calls these methods by prop
 * or command name.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

/**
 * Interface definition for a {@code ViewManager}.
 */
public interface VdoPlayerUIViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setEmbedInfo(T view, ReadableMap value);
  void setAspectRatio(T view, float value);
  void setAutoPlay(T view, boolean value);
  void setResizeMode(T view, String value);
  void play(T view);
  void exitFullscreen(T view);
  void pause(T view);
  void enableAdaptiveVideo(T view);
  void setVideoQuality(T view, String quality);
  void enterFullscreen(T view);
  void playbackSpeed(T view, double speed);
  void setCaptionLanguage(T view, String languageCode);
  void setScreenBlurred(T view);
  void setScreenFocused(T view);
  void disableCaptions(T view);
  /**
   * Receives the first command argument as whole seconds.
   */
  void seek(T view, int timeInSeconds);
}
