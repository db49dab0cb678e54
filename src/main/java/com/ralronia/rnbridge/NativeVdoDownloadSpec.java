/*
 * Abstract React Native module spec named "VdoDownload" that declares the download operations
 * JavaScript can call. Most methods take a success Callback and an error Callback, so results and
 * failures come back on separate channels. resume, stop and remove take a ReadableArray of media
 * ids, so one call can act on several downloads, while enqueueDownload and isExpired each name a
 * single media id.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Spec for VdoDownload
 */
public abstract class NativeVdoDownloadSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "VdoDownload";

  public NativeVdoDownloadSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void resume(ReadableArray mediaIds,
                              Callback callback,
                              Callback errorCallback);

  @ReactMethod
  public abstract void stop(ReadableArray mediaIds,
                            Callback callback,
                            Callback errorCallback);

  @ReactMethod
  public abstract void remove(ReadableArray mediaIds,
                              Callback callback,
                              Callback errorCallback);

  /**
   * query and getDownloadOptions take a ReadableMap of options instead of ids.
   */
  @ReactMethod
  public abstract void query(ReadableMap options,
                             Callback callback,
                             Callback errorCallback);

  @ReactMethod
  public abstract void getDownloadOptions(ReadableMap options,
                                          Callback callback,
                                          Callback errorCallback);

  @ReactMethod
  public abstract void enqueueDownload(String mediaId,
                                       ReadableMap options,
                                       Callback callback,
                                       Callback errorCallback);

  @ReactMethod
  public abstract void isExpired(String mediaId,
                                 Callback callback,
                                 Callback errorCallback);

  /**
   * addListener and removeListeners are the pair that React Native's NativeEventEmitter calls when
   * JavaScript subscribes and unsubscribes; count arrives as a double because JavaScript numbers
   * map to double.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);

}
