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
import com.ralronia.aegis.testing.DownloadProcess;
import com.ralronia.aegis.testing.ShadowWidevineCdm;
import com.ralronia.aegis.testing.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/** Job: the VdoDownload module of the bridge package, as JS calls it, answers through its callbacks and emits events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowArguments.class, ShadowWidevineCdm.class}, instrumentedPackages = "com.facebook.react.bridge")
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

    private ServiceController<VdoDownloadService> service;

    /** Android's part: one download service, started with each intent the SDK sent it. */
    private void runStartedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(VdoDownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    @Before
    public void validatedNetwork() {
        DownloadProcess.validatedNetwork();
    }

    @After
    public void endProcess() {
        if (service != null) {
            service.destroy();
        }
        DownloadProcess.end();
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
            assertEquals("stub-clear-1", enqueued.awaitOk()[0]);
            // clear media is saved as it is, through the download service
            waitUntil(() -> {
                runStartedServices(app);
                return host.sent("onCompleted");
            });

            Answer query = new Answer();
            download.query(JavaOnlyMap.of("mediaIds", JavaOnlyArray.of("stub-clear-1")), query.onOk, query.onFailed);
            ReadableArray statuses = (ReadableArray) query.awaitOk()[0];
            assertEquals(1, statuses.size());
            assertEquals("stub-clear-1", statuses.getMap(0).getMap("mediaInfo").getString("mediaId"));
            assertTrue(statuses.getMap(0).getBoolean("isSavedOffline"));

            Answer expired = new Answer();
            download.isExpired("stub-clear-1", expired.onOk, expired.onFailed);
            assertEquals(false, expired.awaitOk()[0]);

            Answer stopped = new Answer();
            download.stop(JavaOnlyArray.of("stub-clear-1"), stopped.onOk, stopped.onFailed);
            stopped.awaitOk();
            Answer resumed = new Answer();
            download.resume(JavaOnlyArray.of("stub-clear-1"), resumed.onOk, resumed.onFailed);
            resumed.awaitOk();
            Answer removed = new Answer();
            download.remove(JavaOnlyArray.of("stub-clear-1"), removed.onOk, removed.onFailed);
            removed.awaitOk();
            waitUntil(() -> {
                runStartedServices(app);
                return host.sent("onDeleted");
            });

            // enqueueing media whose options were never fetched answers through the error callback
            Answer unknown = new Answer();
            download.enqueueDownload("stub-clear-2", JavaOnlyMap.of("selectedTracks", JavaOnlyArray.of(0)),
                    unknown.onOk, unknown.onFailed);
            assertTrue(unknown.failed.get() != null && unknown.ok.get() == null);
        }
    }
}
