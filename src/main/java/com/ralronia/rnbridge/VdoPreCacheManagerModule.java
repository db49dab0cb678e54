/*
 * Native module registered with JavaScript as VdoPreCacheManager; both calls pass straight to a
 * helper created in the constructor, which holds the context.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

public class VdoPreCacheManagerModule extends NativeVdoPreCacheManagerSpec {
  private static final String TAG = "VdoPlayerSettingsModule";
  private VdoPreCacheManagerModuleImpl vdoPreCacheManagerModuleImpl;

  @Override
  public String getName() {
    return "VdoPreCacheManager";
  }

  public VdoPreCacheManagerModule(ReactApplicationContext context) {
    super(context);
    // Built once per module instance and shared by both calls.
    vdoPreCacheManagerModuleImpl = new VdoPreCacheManagerModuleImpl(context);
  }

  @Override
  public void cacheVideo(ReadableMap args) {
    vdoPreCacheManagerModuleImpl.cacheVideo(args);
  }

  @Override
  public void clearCache() {
    vdoPreCacheManagerModuleImpl.clearCache();
  }
}
