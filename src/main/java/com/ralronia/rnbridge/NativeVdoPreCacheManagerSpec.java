/*
 * Abstract React Native module spec named "VdoPreCacheManager" that declares two one-way calls
 * from JavaScript: cacheVideo, driven by a ReadableMap of options, and clearCache. Neither takes a
 * callback, so JavaScript receives no result or error from them.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Spec for VdoPreCacheManager
 */
public abstract class NativeVdoPreCacheManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "VdoPreCacheManager";

  public NativeVdoPreCacheManagerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void cacheVideo(ReadableMap options);

  @ReactMethod
  public abstract void clearCache();

}
