/*
 * Dispatches prop updates and commands for the player view to a manager that implements
 * VdoPlayerViewManagerInterface. It uses the same conversions as the UI variant but has no
 * fullscreen or screen-focus commands. Props that match no case go to the base delegate, and
 * commands that match none are dropped.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * Forwards props and commands to a {@link VdoPlayerViewManagerInterface} view manager.
 */
public class VdoPlayerViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & VdoPlayerViewManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public VdoPlayerViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, Object value) {
    switch (propName) {
      case "embedInfo":
        mViewManager.setEmbedInfo(view, (ReadableMap) value);
        break;
      case "aspectRatio":
        // Null yields 0f; a number such as 0.5625 is read as a Double and narrowed to float.
        mViewManager.setAspectRatio(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "autoPlay":
        // A cleared autoPlay prop defaults to true.
        mViewManager.setAutoPlay(view, value == null ? true : (boolean) value);
        break;
      case "resizeMode":
        // resizeMode and embedInfo are cast without a default, so null reaches the manager
        // unchanged.
        mViewManager.setResizeMode(view, (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, ReadableArray args) {
    switch (commandName) {
      case "play":
        mViewManager.play(view);
        break;
      case "pause":
        mViewManager.pause(view);
        break;
      case "enableAdaptiveVideo":
        mViewManager.enableAdaptiveVideo(view);
        break;
      case "setVideoQuality":
        // The quality string is read from index 0 of args.
        mViewManager.setVideoQuality(view, args.getString(0));
        break;
      case "playbackSpeed":
        mViewManager.playbackSpeed(view, args.getDouble(0));
        break;
      case "setCaptionLanguage":
        mViewManager.setCaptionLanguage(view, args.getString(0));
        break;
      case "disableCaptions":
        mViewManager.disableCaptions(view);
        break;
      case "seek":
        // The position is read as an int, so only whole seconds can be requested.
        mViewManager.seek(view, args.getInt(0));
        break;
      default:
    }
  }
}
