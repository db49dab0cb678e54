/*
 * Abstract React Native module spec named "VdoEventEmitter" that declares only the listener
 * bookkeeping methods NativeEventEmitter calls, so that JavaScript can subscribe to events the
 * module sends.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Spec for VdoEventEmitter
 */
public abstract class NativeVdoEventEmitterSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "VdoEventEmitter";

  public NativeVdoEventEmitterSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * count is the number of listeners removed, typed as a double as JavaScript numbers are.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

}
