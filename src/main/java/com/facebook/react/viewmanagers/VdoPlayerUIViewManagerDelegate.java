/*
 * Routes prop updates and named commands for a player view to the matching methods of a view
 * manager that implements VdoPlayerUIViewManagerInterface. setProperty turns each raw prop value
 * into the typed argument the manager expects, and receiveCommand reads any parameter from
 * position 0 of args.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * Forwards props and commands to a {@link VdoPlayerUIViewManagerInterface} view manager.
 */
public class VdoPlayerUIViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & VdoPlayerUIViewManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  /**
   * The manager passed here is held by the base class as mViewManager, and every call below goes
   * to it.
   */
  public VdoPlayerUIViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, Object value) {
    switch (propName) {
      case "embedInfo":
        mViewManager.setEmbedInfo(view, (ReadableMap) value);
        break;
      case "aspectRatio":
        // A missing aspectRatio becomes 0f; otherwise the JS number arrives as a Double and is
        // narrowed, so 1.5 becomes 1.5f.
        mViewManager.setAspectRatio(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "autoPlay":
        // When autoPlay is cleared, the manager receives true rather than null.
        mViewManager.setAutoPlay(view, value == null ? true : (boolean) value);
        break;
      case "resizeMode":
        mViewManager.setResizeMode(view, (String) value);
        break;
      default:
        // Props not listed above go to the base delegate, which handles the props that all views
        // share.
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, ReadableArray args) {
    switch (commandName) {
      case "play":
        mViewManager.play(view);
        break;
      case "exitFullscreen":
        mViewManager.exitFullscreen(view);
        break;
      case "pause":
        mViewManager.pause(view);
        break;
      case "enableAdaptiveVideo":
        mViewManager.enableAdaptiveVideo(view);
        break;
      case "setVideoQuality":
        // Commands that take a parameter read it from index 0 of args; seek takes whole seconds as
        // an int.
        mViewManager.setVideoQuality(view, args.getString(0));
        break;
      case "enterFullscreen":
        mViewManager.enterFullscreen(view);
        break;
      case "playbackSpeed":
        mViewManager.playbackSpeed(view, args.getDouble(0));
        break;
      case "setCaptionLanguage":
        mViewManager.setCaptionLanguage(view, args.getString(0));
        break;
      case "setScreenBlurred":
        mViewManager.setScreenBlurred(view);
        break;
      case "setScreenFocused":
        mViewManager.setScreenFocused(view);
        break;
      case "disableCaptions":
        mViewManager.disableCaptions(view);
        break;
      case "seek":
        mViewManager.seek(view, args.getInt(0));
        break;
      // Unknown command names are ignored without error.
      default:
    }
  }
}
