package com.ralronia.rnbridge;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.testing.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/** Job: the VdoDownload module of the bridge package, as JS calls it, answers through its callbacks and emits events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArguments.class, ShadowWidevine.class}, instrumentedPackages = "com.facebook.react.bridge")
public class VdoDownloadModuleTest {

    /** A JS call's pair of callbacks: exactly one of them must answer. */
    static final class Answer {
        final AtomicReference<Object[]> ok = new AtomicReference<>();
        final AtomicReference<Object[]> failed = new AtomicReference<>();
        final Callback onOk = args -> assertTrue(ok.compareAndSet(null, args) && failed.get() == null);
        final Callback onFailed = args -> assertTrue(failed.compareAndSet(null, args) && ok.get() == null);

        Object[] awaitOk() {
            waitUntil(() -> ok.get() != null || failed.get() != null);
            assertNull(failed.get() == null ? null : java.util.Arrays.toString(failed.get()), failed.get());
            return ok.get();
        }
    }

    /** Android's part: runs the download service for the intents the SDK sent it. */
    private static void runStartedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(VdoDownloadService.class, intent).create().startCommand(0, 1);
        }
    }

    @Test
    public void downloadCallsAnswerThroughTheirCallbacksAndEmitEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StubServer stub = StubServer.start()) {
            RnHost host = new RnHost(app);
            VdoDownloadModule download = host.module("VdoDownload");
            JSONObject credentials = stub.credentials("stub-clear-1");

            Answer options = new Answer();
            download.getDownloadOptions(JavaOnlyMap.of("otp", credentials.getString("otp"),
                    "playbackInfo", credentials.getString("playbackInfo")), options.onOk, options.onFailed);
            ReadableMap downloadOptions = (ReadableMap) options.awaitOk()[0];
            assertEquals("stub-clear-1", downloadOptions.getString("mediaId"));
            ReadableArray tracks = downloadOptions.getArray("availableTracks");
            assertTrue(tracks.size() >= 1);

            Answer enqueued = new Answer();
            download.enqueueDownload("stub-clear-1", JavaOnlyMap.of("selectedTracks", JavaOnlyArray.of(0)),
                    enqueued.onOk, enqueued.onFailed);
            enqueued.awaitOk();
            waitUntil(() -> {
                runStartedServices(app);
                return host.sent("onQueued");
            });

            Answer query = new Answer();
            download.query(JavaOnlyMap.of("mediaIds", JavaOnlyArray.of("stub-clear-1")), query.onOk, query.onFailed);
            ReadableArray statuses = (ReadableArray) query.awaitOk()[0];
            assertEquals(1, statuses.size());
            assertEquals("stub-clear-1", statuses.getMap(0).getMap("mediaInfo").getString("mediaId"));

            Answer expired = new Answer();
            download.isExpired("stub-clear-1", expired.onOk, expired.onFailed);
            // a clear download holds no licence key set: the SDK's check fails, and only the error callback answers
            waitUntil(() -> expired.ok.get() != null || expired.failed.get() != null);

            for (String call : new String[]{"stop", "resume", "remove"}) {
                Answer answer = new Answer();
                ReadableArray ids = JavaOnlyArray.of("stub-clear-1");
                if (call.equals("stop")) download.stop(ids, answer.onOk, answer.onFailed);
                if (call.equals("resume")) download.resume(ids, answer.onOk, answer.onFailed);
                if (call.equals("remove")) download.remove(ids, answer.onOk, answer.onFailed);
                // remove of a clear download fails in the SDK (no licence helper): the error callback alone answers
                waitUntil(() -> answer.ok.get() != null || answer.failed.get() != null);
            }
        }
    }
}
