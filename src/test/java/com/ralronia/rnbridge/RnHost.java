package com.ralronia.rnbridge;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A React Native app's part: the bridge package loaded into a React context, its modules and view
 * managers by name, and what it sends to JS (device events, view events) recorded as
 * "name data" lines.
 */
public class RnHost {
    public final List<String> sentToJs = new CopyOnWriteArrayList<>();
    public final BridgeReactContext context;
    public final Map<String, NativeModule> modules = new HashMap<>();
    public final Map<String, ViewManager> viewManagers = new HashMap<>();

    public RnHost(Application application) {
        context = new BridgeReactContext(application) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                        (proxy, method, args) -> {
                            // emit(name, data) of RCTDeviceEventEmitter; receiveEvent(tag, name, data) of RCTEventEmitter
                            List<Object> values = Arrays.asList(args);
                            sentToJs.add(values.get(values.size() - 2) + " " + values.get(values.size() - 1));
                            return null;
                        }));
            }
        };
        RalroniaRnBridgePackage bridgePackage = new RalroniaRnBridgePackage();
        for (NativeModule module : bridgePackage.createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        for (ViewManager manager : bridgePackage.createViewManagers(context)) {
            viewManagers.put(manager.getName(), manager);
        }
    }

    /** Mounts the named component in the Activity with the given props, as React Native's UI manager does. */
    @SuppressWarnings("unchecked")
    public <V extends ReactVdoPlayerView> V mount(String component, Activity activity, ReadableMap props) {
        context.onHostResume(activity);
        ViewManager<V, ?> manager = viewManagers.get(component);
        V view = manager.createView(7, new ThemedReactContext(context, activity), new ReactStylesDiffMap(props), null, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(640, 360));
        return view;
    }

    public boolean sent(String eventName) {
        return sentToJs.stream().anyMatch(line -> line.startsWith(eventName + " "));
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.get(name);
    }
}
