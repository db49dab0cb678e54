/*
 * Abstract React Native module spec registered as "TrackSelection" through getName. Every method
 * is a query whose answer goes back to JavaScript through the supplied Callback, because these
 * asynchronous @ReactMethod methods return void.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Spec for TrackSelection
 */
public abstract class NativeTrackSelectionSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Must match the name the JavaScript side uses to look the module up.
   */
  public static final String NAME = "TrackSelection";

  public NativeTrackSelectionSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getSelectedAudioQuality(Callback callback);

  @ReactMethod
  public abstract void getVideoQualities(Callback callback);

  @ReactMethod
  public abstract void getSelectedVideoQuality(Callback callback);

  @ReactMethod
  public abstract void getCaptionLanguages(Callback callback);

  @ReactMethod
  public abstract void getSelectedCaptionLanguage(Callback callback);

  @ReactMethod
  public abstract void getDuration(Callback callback);

  @ReactMethod
  public abstract void isAdaptive(Callback callback);

}
