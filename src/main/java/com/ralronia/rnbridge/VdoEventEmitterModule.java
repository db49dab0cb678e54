package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

/**
 * The module JS's NativeEventEmitter subscribes through; the events themselves travel as device
 * events of the React context.
 */
public class VdoEventEmitterModule extends NativeVdoEventEmitterSpec {

  public VdoEventEmitterModule(ReactApplicationContext context) {
    super(context);
  }

  /**
   * Events go out as device events whether or not JS has subscribed; no listener count is checked.
   */
  static void emit(ReactContext context, String eventName, Object data) {
    context.emitDeviceEvent(eventName, data);
  }

  /**
   * NativeEventEmitter calls this and removeListeners; emit never consults them, so nothing is
   * tracked.
   */
  @Override
  public void addListener(String eventName) {
  }

  @Override
  public void removeListeners(double count) {
  }
}
