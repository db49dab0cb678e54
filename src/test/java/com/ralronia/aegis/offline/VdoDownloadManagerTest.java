/*
 * Drives VdoDownloadManager, VdoDownloadService and the helpers around them against a stub server
 * that runs for the whole class. Tests fetch options through OptionsDownloader and queue them.
 * Each service start the SDK requests goes to a Robolectric-built VdoDownloadService, while an
 * Events listener records what the manager reports and waitUntil polls for it. State persists in
 * the manager singleton, the Media3 download index and the download directory. So endProcess
 * destroys every built service and ends the download process after each test. One test pauses the
 * stub server's OS process to hold a transfer mid-flight.
 */
package com.ralronia.aegis.offline;

import static android.os.Looper.getMainLooper;
import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import androidx.media3.exoplayer.offline.DownloadService;
import androidx.startup.InitializationProvider;

import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download.FileDownloader;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.testing.DownloadProcess;
import com.ralronia.aegis.testing.ShadowWidevineCdm;
import com.ralronia.aegis.testing.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidevineCdm.class)
public class VdoDownloadManagerTest {
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = StubServer.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.close();
    }

    /**
     * Every ServiceController a test builds is kept here so that endProcess can destroy it.
     */
    private final List<ServiceController<VdoDownloadService>> services = new ArrayList<>();

    /** Each test runs as a fresh app process would (see HostApplication): the service is destroyed. */
    @After
    public void endProcess() {
        services.forEach(ServiceController::destroy);
        DownloadProcess.end();
    }

    /** Records the events as "name:mediaId:status". */
    static final class Events implements VdoDownloadManager.EventListener {
        /**
         * Entries read "queued:id", "changed:id:status", "completed:id", "failed:id" and
         * "deleted:id"; only changed events carry the status value.
         */
        final List<String> list = new ArrayList<>();
        /**
         * The status passed with the latest onFailed, kept so a test can read its reason and
         * description.
         */
        DownloadStatus failed;

        @Override
        public void onQueued(String mediaId, DownloadStatus status) {
            list.add("queued:" + mediaId);
        }

        @Override
        public void onChanged(String mediaId, DownloadStatus status) {
            list.add("changed:" + mediaId + ":" + status.status);
        }

        @Override
        public void onDeleted(String mediaId) {
            list.add("deleted:" + mediaId);
        }

        @Override
        public void onCompleted(String mediaId, DownloadStatus status) {
            list.add("completed:" + mediaId);
        }

        @Override
        public void onFailed(String mediaId, DownloadStatus status) {
            list.add("failed:" + mediaId);
            failed = status;
        }

        boolean has(String event) {
            return list.contains(event);
        }
    }

    /**
     * Fetches the options of a stub video and builds a request that selects every offered track by
     * index: with three tracks the selection is {0, 1, 2}. If the fetch ends in an
     * ErrorDescription, the cast to DownloadOptions throws.
     */
    private static DownloadRequest requestAllTracks(String videoId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject cred = stub.credentials(videoId);
        Object[] result = new Object[1];
        new OptionsDownloader(app).downloadOptionsWithOtp(cred.getString("otp"),
                cred.getString("playbackInfo"), null, new OptionsDownloader.Callback() {
                    @Override
                    public void onOptionsReceived(DownloadOptions options) {
                        result[0] = options;
                    }

                    @Override
                    public void onOptionsNotReceived(ErrorDescription errorDescription) {
                        result[0] = errorDescription;
                    }
                });
        waitUntil(() -> result[0] != null);
        DownloadOptions options = (DownloadOptions) result[0];
        int[] all = new int[options.availableTracks.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return new DownloadRequest.Builder(new DownloadSelections(options, all)).build();
    }

    /** Starts VdoDownloadService with the next intent the SDK sent it, as the system would. */
    private ServiceController<VdoDownloadService> deliverToService(
            ServiceController<VdoDownloadService> service) {
        Application app = RuntimeEnvironment.getApplication();
        // Waits until the SDK has asked to start a service, then takes that intent off the queue
        // so the next call sees the following one.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // The first delivery creates the service and records it. Later deliveries reuse that
        // instance, the way the system sends a new start command to a running service.
        if (service == null) {
            service = Robolectric.buildService(VdoDownloadService.class, intent).create();
            services.add(service);
        }
        return service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Reads the statuses of one media id, from getSavedMediaItems when saved is true and from
     * query otherwise. The list is returned right after the call, so it holds what the callback
     * delivered by then.
     */
    private static List<DownloadStatus> query(boolean saved, String mediaId) {
        VdoDownloadManager manager = VdoDownloadManager.getInstance(RuntimeEnvironment.getApplication());
        List<DownloadStatus> out = new ArrayList<>();
        VdoDownloadManager.Query query = new VdoDownloadManager.Query().setFilterByMediaId(mediaId);
        if (saved) {
            manager.getSavedMediaItems(query, out::addAll);
        } else {
            manager.query(query, out::addAll);
        }
        return out;
    }

    private static long cachedFiles(Application app) throws Exception {
        // Counts the .exo files at any depth under the exoplayer folder of the download directory;
        // the try block closes the walk's stream.
        try (Stream<Path> files = Files.walk(new File(DownloadUtil.getDownloadDir(app), "exoplayer").toPath())) {
            return files.filter(f -> f.toString().endsWith(".exo")).count();
        }
    }

    @Test
    public void saveOfflineDownloadsIntoTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadProcess.validatedNetwork();
        VdoDownloadManager manager = VdoDownloadManager.getInstance(app);
        Events events = new Events();
        manager.addEventListener(events);

        manager.saveOffline(requestAllTracks("stub-clear-1"));
        // The request passed to saveOffline reaches the service only through this hand-over.
        deliverToService(null);
        waitUntil(() -> events.has("completed:stub-clear-1"));

        assertTrue(events.list.toString(), events.has("queued:stub-clear-1"));
        // Status 3 must be reported on the way, and once complete, both lookups below report
        // status 5.
        assertTrue(events.list.toString(), events.has("changed:stub-clear-1:3"));
        assertTrue(events.list.toString(), events.has("completed:stub-clear-1"));
        // the manifest, and the init and three media segments of the video and the audio track
        assertEquals(9, cachedFiles(app));
        List<DownloadStatus> saved = query(true, "stub-clear-1");
        assertEquals(1, saved.size());
        assertEquals(5, saved.get(0).status);
        assertEquals(5, query(false, "stub-clear-1").get(0).status);
        manager.removeEventListener(events);
    }

    @Test
    public void enqueueWithLicenceFailsWithTheMappedCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VdoDownloadManager manager = VdoDownloadManager.getInstance(app);
        Events events = new Events();
        manager.addEventListener(events);
        // Counted before the enqueue so the release check below compares with the threads that
        // already existed.
        long helpers = threads("ExoPlayer:DownloadHelper");

        manager.enqueueV2(requestAllTracks("stub-drm-1"));
        waitUntil(() -> events.failed != null);

        // the stand-in's licence server refuses with its code 2005 (HTTP 403)
        assertEquals(2005, events.failed.reason);
        assertEquals(403, new JSONObject(events.failed.reasonDescription).getInt("httpStatus"));
        assertTrue(stub.received().stream().anyMatch(
                line -> line.contains("\"POST\"") && line.contains("/api/lic/stub-drm-1")));
        // The failed request leaves no entry in the manager's query.
        assertTrue(query(false, "stub-drm-1").isEmpty());
        // the failed attempt's DownloadHelper, and the options fetch's, are released
        waitUntil(() -> threads("ExoPlayer:DownloadHelper") == helpers);
        manager.removeEventListener(events);
    }

    /** The live threads of the name (earlier tests of this JVM may have left some). */
    static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    @Test
    public void earlierDownloadWithKeySetIsCheckedAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VdoDownloadManager manager = VdoDownloadManager.getInstance(app);
        Events events = new Events();
        manager.addEventListener(events);
        // stopped, with a key set and request data that names no folder
        DownloadUtil.getDownloadManager(app).addDownload(new androidx.media3.exoplayer.offline.DownloadRequest.Builder(
                "old", Uri.parse(stub.base + "/media/stub-drm-1/dash/manifest.mpd"))
                .setData("{}".getBytes()).setKeySetId(new byte[] {1}).build(), 1);
        // The entry was added straight to the Media3 DownloadManager with stop reason 1; a
        // non-zero stop reason keeps it from being downloaded.
        waitUntil(() -> query(false, "old").size() == 1);

        long helpers = threads("ExoPlayer:OfflineLicenseHelper");
        // isExpired must return true for this entry, and the OfflineLicenseHelper thread it uses
        // must then be released, back to the baseline count.
        assertTrue(manager.isExpired("old"));
        waitUntil(() -> threads("ExoPlayer:OfflineLicenseHelper") == helpers);
        manager.remove("old");
        waitUntil(() -> events.has("deleted:old"));
        assertTrue(query(false, "old").isEmpty());
        manager.removeEventListener(events);
    }

    @Test
    public void serviceStartedAsForegroundServiceShowsItsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // the scheduler restarts it as a foreground service while the app is in the background
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo("app", Process.myPid(), null);
        // IMPORTANCE_CACHED on the only listed process makes the app count as being in the
        // background.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(background));
        // The resume intent is built with its foreground flag set, as when the service is
        // restarted as a foreground service.
        ServiceController<VdoDownloadService> service = Robolectric.buildService(VdoDownloadService.class,
                DownloadService.buildResumeDownloadsIntent(app, VdoDownloadService.class, true));
        services.add(service);
        service.create().startCommand(0, 1);
        // The service must have gone to the foreground with notification id 1.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void fileDownloaderReportsOnlyFilesItWrote() {
        File dir = new File(DownloadUtil.getDownloadDir(RuntimeEnvironment.getApplication()), "posters");
        List<String> done = new ArrayList<>();
        FileDownloader downloader = new FileDownloader();
        downloader.setListener(done::add);
        // The first request names a video the server does not know. The listener gets the tag of
        // each reported file, and the list must hold only the second one's.
        downloader.downloadFile(stub.base + "/media/no-such-video/poster.png", dir + "/missing.png", "missing");
        downloader.downloadFile(stub.base + "/media/stub-clear-1/poster.png", dir + "/poster.png", "poster");
        waitUntil(() -> done.contains("poster"));
        assertEquals(List.of("poster"), done);
    }

    /** Holds the stand-in's process (SIGSTOP) so that a transfer in flight stalls. */
    private static AutoCloseable freezeStub() throws Exception {
        // Picks the last live child process whose command line contains PlatformStub; orElseThrow
        // fails the call when there is none.
        ProcessHandle process = ProcessHandle.current().children()
                .filter(p -> p.isAlive() && p.info().commandLine().orElse("").contains("PlatformStub"))
                .reduce((a, b) -> b).orElseThrow();
        // Runs the system kill command to send SIGSTOP; waitFor blocks until that command has
        // exited.
        new ProcessBuilder("kill", "-STOP", String.valueOf(process.pid())).start().waitFor();
        // Closing the returned handle sends SIGCONT, so the stalled transfer can go on.
        return () -> new ProcessBuilder("kill", "-CONT", String.valueOf(process.pid())).start().waitFor();
    }

    @Test
    public void stopResumeRemove() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadProcess.validatedNetwork();
        VdoDownloadManager manager = VdoDownloadManager.getInstance(app);
        Events events = new Events();
        manager.addEventListener(events);

        manager.saveOffline(requestAllTracks("stub-clear-2"));
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent add = shadowOf(app).getNextStartedService();
        // The service is built here rather than in deliverToService so the server is frozen before
        // the first start command runs.
        ServiceController<VdoDownloadService> service = Robolectric.buildService(VdoDownloadService.class, add);
        services.add(service);
        try (AutoCloseable frozen = freezeStub()) {
            service.create().startCommand(0, 1);
            // With the server frozen, the download reaches status 3 but cannot finish before the
            // stop below arrives.
            waitUntil(() -> events.has("changed:stub-clear-2:3"));
            manager.stop("stub-clear-2");
            // The stop request goes to the same service instance, which then reports status 4.
            deliverToService(service);
            waitUntil(() -> events.has("changed:stub-clear-2:4"));
        }
        // Leaving the try block resumed the server, and the stopped download still has status 4.
        assertEquals(4, query(false, "stub-clear-2").get(0).status);

        manager.resume("stub-clear-2");
        deliverToService(service);
        waitUntil(() -> events.has("completed:stub-clear-2"));
        assertEquals(5, query(false, "stub-clear-2").get(0).status);
        // A completed clear download is not expired, and an id with no download at all counts as
        // expired.
        assertFalse(manager.isExpired("stub-clear-2"));
        assertTrue(manager.isExpired("no-such-video"));

        // while it is being played, removal waits for DeleteOfflineMediaWorker
        Robolectric.setupContentProvider(InitializationProvider.class); // app start: WorkManager
        CacheStore store = CacheStore.getInstance(app);
        // With usage updated to false, remove leaves the entry in place; updating it to true
        // afterwards lets the deletion go ahead.
        store.updateUsage("stub-clear-2", false);
        manager.remove("stub-clear-2");
        assertEquals(1, query(false, "stub-clear-2").size());
        store.updateUsage("stub-clear-2", true);
        // Each check advances the main looper by one second so that delayed work posted there can
        // run.
        waitUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return events.has("deleted:stub-clear-2");
        });
        assertTrue(events.list.toString(), events.has("deleted:stub-clear-2"));
        assertTrue(query(false, "stub-clear-2").isEmpty());
        // Removal must also clear the cached files, the poster file and the CacheStore entry.
        assertEquals(0, cachedFiles(app));
        assertFalse(new File(DownloadUtil.getDownloadDir(app), "posters/poster.png").exists());
        assertFalse(store.exists("stub-clear-2"));
    }
}
