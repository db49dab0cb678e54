/*
 * Opens the native player activity from React Native, passing the video info, turned into init
 * params, and the keep-screen-on flag as intent extras.
 */
package com.ralronia.rnbridge;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

public class RalroniaRnBridgeModuleImpl {
  private final ReactApplicationContext context;

  public RalroniaRnBridgeModuleImpl(ReactApplicationContext reactContext) {
    context = reactContext;
  }

  /** Opens VdoPlayerActivity for the video info; from the application context when no Activity is current. */
  public void startVideoScreen(ReadableMap videoInfo, boolean keepScreenOn, Activity activity) {
    Intent intent = new Intent(context, VdoPlayerActivity.class)
        .putExtra(VdoPlayerActivity.EXTRA_INIT_PARAMS, Utils.initParamsFromMap(videoInfo).build())
        .putExtra(VdoPlayerActivity.EXTRA_KEEP_SCREEN_ON, keepScreenOn);
    // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK, so the
    // flag is added only on that path.
    if (activity != null) {
      activity.startActivity(intent);
    } else {
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }
}
