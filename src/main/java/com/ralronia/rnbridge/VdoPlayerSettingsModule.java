/*
 * Exposes the player settings module to React Native by forwarding each call to an implementation
 * object built with the same context; the module's registered name also comes from that
 * implementation.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

public class VdoPlayerSettingsModule extends NativeVdoPlayerSettingsSpec {
  private final VdoPlayerSettingsModuleImpl vdoPlayerSettingsModuleImpl;

  public VdoPlayerSettingsModule(ReactApplicationContext context) {
    super(context);
    // Created in the constructor, so applySettings never finds the field null.
    vdoPlayerSettingsModuleImpl = new VdoPlayerSettingsModuleImpl(context);
  }

  @Override
  public String getName() {
    return VdoPlayerSettingsModuleImpl.NAME;
  }

  @Override
  public void applySettings(ReadableMap options) {
    vdoPlayerSettingsModuleImpl.applySettings(options);
  }
}
