package com.ralronia.rnbridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RalroniaRnBridgePackage implements ReactPackage {
  // Shared between the modules and view managers so they can look up player views
  private final PlayerViewRegistry registry = new PlayerViewRegistry();

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // TrackSelectionModule and VdoPlayerModule take the registry; the other modules need only the
    // context. VdoEventEmitter is the module JS subscribes to download events through.
    return Arrays.asList(
        new RalroniaRnBridgeModule(reactContext),
        new VdoDownloadModule(reactContext),
        new VdoEventEmitterModule(reactContext),
        new TrackSelectionModule(reactContext, registry),
        new VdoPlayerModule(reactContext, registry),
        new VdoPlayerSettingsModule(reactContext),
        new VdoPreCacheManagerModule(reactContext));
  }

  /**
   * Declares no JS modules, since the list is always empty.
   */
  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    ReactVdoPlayerUIViewManager uiViewManager = new ReactVdoPlayerUIViewManager(reactContext, registry);
    ReactVdoPlayerViewManager viewManager = new ReactVdoPlayerViewManager(reactContext, registry);

    return Arrays.asList(uiViewManager, viewManager);
  }
}
