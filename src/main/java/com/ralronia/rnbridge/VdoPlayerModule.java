/*
 * Answers a JavaScript request for playback statistics of the player behind the registered React
 * view, passing the result back through the callback. The registry given at construction is
 * consulted on every call, so a view registered after the module was built is still found.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.ralronia.aegis.player.VdoPlayer;

/** Playback properties of the registered view's player (the plain view first, else the UI view). */
public class VdoPlayerModule extends NativeVdoPlayerSpec {
  private final PlayerViewRegistry registry;

  public VdoPlayerModule(ReactApplicationContext context, PlayerViewRegistry registry) {
    super(context);
    this.registry = registry;
  }

  @Override
  public void getPlaybackPropertiesV2(Callback callback) {
    // The plain player view wins whenever one is registered; the UI view is used only when the
    // plain one is null.
    ReactVdoPlayerView view = registry.getPlayerView() != null ? registry.getPlayerView() : registry.getPlayerUIView();
    VdoPlayer player = view == null ? null : view.getPlayer();
    // With no view or no player the callback still fires, once, with null, so the JavaScript side
    // is not left waiting.
    if (player == null) {
      callback.invoke((Object) null);
      return;
    }
    WritableMap properties = Arguments.createMap();
    // Each property comes back as an Object, so it is cast to Number and converted, which accepts
    // any numeric type the player returns.
    properties.putDouble(VdoPlayer.TOTAL_COVERED, ((Number) player.getPlaybackProperty(VdoPlayer.TOTAL_COVERED)).doubleValue());
    properties.putDouble(VdoPlayer.TOTAL_PLAYED, ((Number) player.getPlaybackProperty(VdoPlayer.TOTAL_PLAYED)).doubleValue());
    callback.invoke(properties);
  }
}
