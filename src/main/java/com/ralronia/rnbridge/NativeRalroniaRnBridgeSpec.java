/*
 * Abstract React Native module spec: subclasses supply startVideoScreen, and getName exposes the
 * module to JavaScript under NAME.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Spec for RalroniaRnBridge
 */
public abstract class NativeRalroniaRnBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RalroniaRnBridge";

  public NativeRalroniaRnBridgeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * JavaScript passes a ReadableMap of options and a boolean, and nothing is returned to the
   * caller.
   */
  @ReactMethod
  public abstract void startVideoScreen(ReadableMap options,
                                        boolean keepScreenOn);

}
