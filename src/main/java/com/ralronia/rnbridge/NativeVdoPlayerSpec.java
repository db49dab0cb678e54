/*
 * Abstract React Native module spec named "VdoPlayer" whose one method, getPlaybackPropertiesV2,
 * hands its result to JavaScript through a Callback instead of a return value; subclasses supply
 * the implementation.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Spec for VdoPlayer
 */
public abstract class NativeVdoPlayerSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Returned by getName as the module's name visible to JavaScript.
   */
  public static final String NAME = "VdoPlayer";

  public NativeVdoPlayerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getPlaybackPropertiesV2(Callback callback);

}
