/*
 * Builds a player setting from a JavaScript map, applies it to the app context, then records the
 * chosen playback mode name in private shared preferences.
 */
package com.ralronia.rnbridge;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.ralronia.aegis.player.VdoPlayerSetting;

public class VdoPlayerSettingsModuleImpl {
  public static final String NAME = "VdoPlayerSettings";
  private static final String TAG = "VdoPlayerSettingsModule";
  private ReactApplicationContext context;

  public VdoPlayerSettingsModuleImpl(ReactApplicationContext reactContext) {
    super();
    context = reactContext;
  }

  public void applySettings(ReadableMap settings) {
    // A missing key falls back to "default", which is also the name saved below.
    String vdoPlaybackMode = settings.hasKey("vdoPlaybackModeAndroid")
      ? settings.getString("vdoPlaybackModeAndroid")
      : "default";

    int bufferingGoalMs = settings.hasKey("bufferingGoalMs")
      ? settings.getInt("bufferingGoalMs")
      : 0;

    VdoPlayerSetting.VdoPlaybackMode playbackMode = Utils.vdoPlaybackModeFromName(vdoPlaybackMode);

    VdoPlayerSetting.Builder builder = new VdoPlayerSetting.Builder().setPlaybackBehavior(playbackMode);
    // A missing key yields 0, so only a positive value such as 5000 sets the builder's max buffer;
    // zero or a negative value leaves it unset.
    if (bufferingGoalMs > 0) {
      builder.setMaxBufferMs(bufferingGoalMs);
    }
    VdoPlayerSetting setting = builder.build();

    setting.applySettings(context);

    SharedPreferences prefs = context.getSharedPreferences("com.ralronia.rnbridge.sharedprefs", Context.MODE_PRIVATE);
    // The raw name is saved, not the parsed mode; apply() commits the write in the background.
    prefs.edit().putString("vdoPlaybackMode", vdoPlaybackMode).apply();
  }
}
