/*
 * Pre-caches videos through the player library's cache manager singleton, configured from a
 * JavaScript map, and clears that cache on request.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.ralronia.aegis.player.cache.Config;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;

public class VdoPreCacheManagerModuleImpl {
  public static final String NAME = "VdoPreCacheManager";
  private static final String TAG = "VdoPlayerSettingsModule";
  private ReactApplicationContext context;

  public VdoPreCacheManagerModuleImpl(ReactApplicationContext reactContext) {
    super();
    context = reactContext;
  }

  public void cacheVideo(ReadableMap args) {
    String mediaId = args.hasKey("mediaId") ? args.getString("mediaId") : null;
    // Without a media id the request is dropped silently; the other keys may be absent and are
    // passed on as null.
    if (mediaId == null) {
      return;
    }
    String customPlayerId = args.hasKey("customPlayerId")
        ? args.getString("customPlayerId")
        : null;
    String languageCode = args.hasKey("languageCode") ? args.getString("languageCode") : null;
    int cacheSize = args.hasKey("cacheSize") ? args.getInt("cacheSize") : -1;

    Config config = new Config();
    // -1 marks a missing size, so the Config keeps its default unless a size is given; an explicit
    // -1 from JavaScript is treated the same way.
    if (cacheSize != -1) {
      config.setCacheSize(cacheSize);
    }
    VdoPreCacheManager vdoPreCacheManager = VdoPreCacheManager.getInstance(context, config);
    vdoPreCacheManager.cacheVideo(mediaId, customPlayerId, languageCode);
  }

  public void clearCache() {
    VdoPreCacheManager vdoPreCacheManager = VdoPreCacheManager.getInstance(context);
    vdoPreCacheManager.clearCache();
  }
}
