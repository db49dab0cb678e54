package com.ralronia.rnbridge;

import static android.os.Looper.getMainLooper;
import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.ralronia.aegis.testing.ShadowWidevineCdm;
import com.ralronia.aegis.testing.TestDecoders;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The RN host example: loads the bridge package as a React Native app does and calls the module
 * method named by -Drn.call=Module.method (-Dtest=RnHostExample#callModule) or the view command
 * named by -Drn.call=Component.command, the component mounted with the JSON props of -Drn.props
 * (-Dtest=RnHostExample#callView), with the JSON arguments of -Drn.args, printing what its
 * callbacks and the events sent to JS return. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge")
public class RnHostExample {

    private final String[] call = System.getProperty("rn.call", "VdoPlayerSettings.applySettings").split("\\.");

    /** The view's player plays clear media: the device here has no Widevine CDM. */
    @Test
    public void callView() throws Exception {
        TestDecoders.install();
        RnHost host = new RnHost(RuntimeEnvironment.getApplication());
        ActivityController<ReactPlayerViewsTest.RnActivity> screen =
                Robolectric.buildActivity(ReactPlayerViewsTest.RnActivity.class).setup();
        ReactVdoPlayerView view = host.mount(call[0], screen.get(),
                (ReadableMap) toJava(new JSONObject(System.getProperty("rn.props", "{}"))));
        waitUntil(() -> host.sent("onLoaded") || host.sent("onLoadError") || host.sent("onError"));
        host.viewManagers.get(call[0]).receiveCommand(view, call[1], (ReadableArray) toJava(args()));
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        host.sentToJs.forEach(line -> System.out.println("event " + line));
        screen.pause().stop().destroy();
    }

    /** Download options are offered to a device with Widevine (an L3 test CDM here). */
    @Test
    @Config(shadows = ShadowWidevineCdm.class)
    public void callModule() throws Exception {
        RnHost host = new RnHost(RuntimeEnvironment.getApplication());
        NativeModule module = host.modules.get(call[0]);
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(call[1])) method = m;
        }
        AtomicBoolean answered = new AtomicBoolean();
        List<Object> values = new ArrayList<>();
        JSONArray args = args();
        int i = 0;
        for (Class<?> type : method.getParameterTypes()) {
            if (type == Callback.class) {
                String name = "callback" + values.size();
                values.add((Callback) result -> {
                    System.out.println(name + " " + java.util.Arrays.toString(result));
                    answered.set(true);
                });
            } else {
                values.add(toJava(args.get(i++)));
            }
        }
        method.invoke(module, values.toArray());
        if (values.stream().anyMatch(v -> v instanceof Callback)) {
            waitUntil(answered::get);
        }
        host.sentToJs.forEach(line -> System.out.println("event " + line));
    }

    private static JSONArray args() throws org.json.JSONException {
        return new JSONArray(System.getProperty("rn.args", "[{}]"));
    }

    private static Object toJava(Object json) throws org.json.JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            JavaOnlyMap map = new JavaOnlyMap();
            for (String key : object.keySet()) {
                Object value = toJava(object.get(key));
                if (value instanceof Integer) map.putInt(key, (Integer) value);
                else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
                else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
                else if (value instanceof JavaOnlyMap) map.putMap(key, (JavaOnlyMap) value);
                else if (value instanceof JavaOnlyArray) map.putArray(key, (JavaOnlyArray) value);
                else map.putString(key, String.valueOf(value));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            Object[] items = new Object[array.length()];
            for (int i = 0; i < items.length; i++) items[i] = toJava(array.get(i));
            return JavaOnlyArray.of(items);
        }
        return json;
    }
}
