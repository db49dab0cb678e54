/*
 * Static helpers that translate between JS values and the player SDK. They read init params and a
 * playback mode from JS input, and write tracks and errors into bridge maps.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayerSetting;

final class Utils {
  private Utils() {}

  /** "continuePlaybackOnBackPress" or "CONTINUE_PLAYBACK_ON_BACK_PRESS" name the same mode; others are DEFAULT. */
  static VdoPlayerSetting.VdoPlaybackMode vdoPlaybackModeFromName(String name) {
    for (VdoPlayerSetting.VdoPlaybackMode mode : VdoPlayerSetting.VdoPlaybackMode.values()) {
      // Underscores are removed from the constant's name and the result is compared ignoring case,
      // so a constant A_B matches "ab", "AB" or "aB"; null matches nothing and ends at DEFAULT.
      if (mode.name().replace("_", "").equalsIgnoreCase(name)) {
        return mode;
      }
    }
    return VdoPlayerSetting.VdoPlaybackMode.DEFAULT;
  }

  /** The embedInfo / video info of JS: otp + playbackInfo, token + videoId, or offline + mediaId. */
  static VdoInitParams.Builder initParamsFromMap(ReadableMap info) {
    VdoInitParams.Builder builder = new VdoInitParams.Builder();
    // offline set to true wins over every other key. offline set to false, like a missing offline
    // key, falls through to the token check, and a map with neither is read as otp and
    // playbackInfo.
    if (info.hasKey("offline") && info.getBoolean("offline")) {
      builder.setOfflinePlayback(info.getString("mediaId"));
    } else if (info.hasKey("token")) {
      builder.setToken(info.getString("token")).setVideoId(info.getString("videoId"));
    } else {
      builder.setOtp(info.getString("otp")).setPlaybackInfo(info.getString("playbackInfo"));
    }
    // Optional keys are copied only when present; otherwise the builder keeps its own defaults.
    if (info.hasKey("customPlayerId")) {
      builder.setPlayerConfig(info.getString("customPlayerId"));
    }
    if (info.hasKey("preferredCaptionsLanguage")) {
      builder.setPreferredCaptionsLanguage(info.getString("preferredCaptionsLanguage"));
    }
    return builder;
  }

  static WritableMap trackToMap(Track track) {
    WritableMap map = Arguments.createMap();
    map.putInt("id", track.id);
    map.putInt("type", track.type);
    map.putString("language", track.language);
    map.putInt("bitrate", track.bitrate);
    map.putInt("width", track.width);
    map.putInt("height", track.height);
    map.putString("label", track.label);
    return map;
  }

  static WritableMap errorToMap(ErrorDescription error) {
    WritableMap map = Arguments.createMap();
    map.putInt("errorCode", error.errorCode);
    map.putString("errorMsg", error.errorMsg);
    map.putInt("httpStatusCode", error.httpStatusCode);
    return map;
  }
}
