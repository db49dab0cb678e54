/*
 * Native module registered with JavaScript as RalroniaRnBridge; it forwards each video-screen
 * request to a helper created once in the constructor.
 */
package com.ralronia.rnbridge;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

public class RalroniaRnBridgeModule extends NativeRalroniaRnBridgeSpec {
  ReactApplicationContext context;
  private final RalroniaRnBridgeModuleImpl ralroniaRnBridgeModuleImpl;

  public RalroniaRnBridgeModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;
    ralroniaRnBridgeModuleImpl = new RalroniaRnBridgeModuleImpl(reactContext);
  }

  @Override
  public String getName() {
    return "RalroniaRnBridge";
  }

  @Override
  public void startVideoScreen(ReadableMap videoInfo, boolean keepScreenOn) {
    // Fetched on each call rather than stored, so the helper receives whichever activity is
    // current when JavaScript makes the request.
    Activity activity = context.getCurrentActivity();
    ralroniaRnBridgeModuleImpl.startVideoScreen(videoInfo, keepScreenOn, activity);
  }
}
