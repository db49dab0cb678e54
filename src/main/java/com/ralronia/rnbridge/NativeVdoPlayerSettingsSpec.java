/*
 * Abstract React Native module spec named "VdoPlayerSettings" with a single entry point,
 * applySettings, through which JavaScript passes a ReadableMap of settings; getName ties the
 * module to that name.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Spec for VdoPlayerSettings
 */
public abstract class NativeVdoPlayerSettingsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "VdoPlayerSettings";

  public NativeVdoPlayerSettingsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Returns nothing to JavaScript, so the caller gets no confirmation.
   */
  @ReactMethod
  public abstract void applySettings(ReadableMap options);

}
