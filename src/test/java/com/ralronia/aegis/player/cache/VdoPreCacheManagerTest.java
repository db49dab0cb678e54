/*
 * Drives VdoPreCacheManager and VideoPreloadWorker against the local server, with WorkManager
 * running each job synchronously. cacheVideo for a known id adds one CacheStore entry and runs
 * unique work named by the manifest URL. The media3 SimpleCache from DownloadUtil must then hold
 * the manifest, both init segments, a segment of each track, and the poster. An unknown id gets
 * neither entry nor work. The worker is then run directly through preload for a DASH URL with a
 * query and for a missing manifest. With the server closed, playback still reaches READY from the
 * cache. clearCache empties entries, keys and .exo files, and a later pre-cache fills the cache
 * again.
 */
package com.ralronia.aegis.player.cache;

import static android.os.Looper.getMainLooper;
import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker;
import com.ralronia.aegis.testing.HostActivity;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.testing.TestDecoders;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job: pre-cache a video into the streaming cache through WorkManager, play it from there, clear the cache. */
@RunWith(RobolectricTestRunner.class)
public class VdoPreCacheManagerTest {

    @Test
    public void cacheVideoFillsTheCacheThatPlaybackReadsAndClearCacheEmptiesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the host's part (unless an earlier test of this JVM started it): workers run on the
        // thread that picks them up
        if (!WorkManager.isInitialized()) {
            // WorkManager.initialize throws when WorkManager is already initialized, so it is
            // called only when no earlier test did it.
            WorkManager.initialize(context, new Configuration.Builder().setExecutor(Runnable::run).build());
        }
        try (StubServer stub = StubServer.start()) {
            Config config = new Config();
            config.setCacheSize(1);
            CacheStore store = CacheStore.getInstance(context);
            String manifest = stub.base + "/media/stub-clear-1/dash/manifest.mpd";

            VdoPreCacheManager.getInstance(context, config).cacheVideo("stub-clear-1", null, "en");
            // Waits for both the store entry and the unique work, named by the manifest URL,
            // reaching SUCCEEDED.
            waitUntil(() -> store.getEntryCount() == 1 && succeeded(context, manifest));

            SimpleCache cache = DownloadUtil.getCache(context);
            Set<String> keys = cache.getKeys();
            // Cache keys are full URLs: the manifest, the init segment of each of the two tracks,
            // and segment 003 of each track.
            for (String file : new String[]{"manifest.mpd", "init-0.m4s", "init-1.m4s", "seg-0-003.m4s", "seg-1-003.m4s"}) {
                String key = stub.base + "/media/stub-clear-1/dash/" + file;
                // getContentLength gives -1 when no length is stored, so length > 0 rules out a
                // key of unknown size before isCached checks the whole span. On failure, the
                // message lists every cached key.
                long length = ContentMetadata.getContentLength(cache.getContentMetadata(key));
                assertTrue(keys.toString(), length > 0 && cache.isCached(key, 0, length));
            }
            File poster = new File(DownloadUtil.getDownloadDir(context), "posters/poster.png");
            assertTrue(poster.length() > 0);

            // a video the server doesn't know: the metadata is refused and no entry is made
            VdoPreCacheManager.getInstance(context).cacheVideo("no-such-video");
            // The request reaching the server shows the lookup ran. The real-time sleep and looper
            // idle give any late work a chance to write before the count is checked.
            waitUntil(() -> stub.hasReceived("no-such-video"));
            Thread.sleep(500);
            shadowOf(getMainLooper()).idle();
            assertEquals(1, store.getEntryCount());
            // No unique work exists under the URL the unknown video's manifest would have had.
            assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(
                    stub.base + "/media/no-such-video/dash/manifest.mpd").get().isEmpty());

            // the worker itself: a DASH manifest URL with a query is preloaded as DASH, and a
            // manifest that can't be had fails the work
            assertEquals(WorkInfo.State.SUCCEEDED, preload(context, config, stub.base + "/media/stub-clear-2/dash/manifest.mpd?v=2"));
            String segment = stub.base + "/media/stub-clear-2/dash/seg-0-003.m4s";
            assertTrue(cache.isCached(segment, 0, ContentMetadata.getContentLength(cache.getContentMetadata(segment))));
            // A manifest the server answers with an error ends the work as FAILED rather than
            // SUCCEEDED.
            assertEquals(WorkInfo.State.FAILED, preload(context, config, stub.base + "/media/no-such-video/dash/manifest.mpd"));

            // a later playback reads the cached segments: it gets ready with the server gone
            stub.close();
            TestDecoders.install();
            ActivityController<HostActivity> host = HostActivity.start();
            VdoPlayer player = host.get().player;
            player.load(new VdoInitParams.Builder().configureMediaSource(manifest).build());
            waitUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_READY);
            host.pause().stop().destroy();

            VdoPreCacheManager.getInstance(context).clearCache();
            assertEquals(0, store.getEntryCount());
            assertTrue(cache.getKeys().isEmpty());
            // Cache spans live as .exo files under the download dir's cache folder; none may
            // survive clearCache.
            try (Stream<Path> files = Files.walk(new File(DownloadUtil.getDownloadDir(context), "cache").toPath())) {
                assertEquals(0, files.filter(f -> f.toString().endsWith(".exo")).count());
            }

            // the cleared cache takes a later pre-cache
            try (StubServer again = StubServer.start()) {
                // Keys are built from the new server's base, since cached URLs include it.
                String key = again.base + "/media/stub-clear-1/dash/manifest.mpd";
                VdoPreCacheManager.getInstance(context).cacheVideo("stub-clear-1", null, "en");
                waitUntil(() -> store.getEntryCount() == 1 && succeeded(context, key));
                assertTrue(cache.isCached(key, 0, ContentMetadata.getContentLength(cache.getContentMetadata(key))));
            }
        }
    }

    /**
     * Builds a worker request through the Kotlin companion with fixed arguments for stub-clear-2,
     * enqueues it, waits until the work is finished and returns its final state.
     */
    private static WorkInfo.State preload(Context context, Config config, String manifest) throws Exception {
        OneTimeWorkRequest request = VideoPreloadWorker.Companion.buildRequest(DownloadUtil.createCacheDataSourceFactory(context),
                DownloadUtil.getCache(context), "stub-clear-2", Uri.parse(manifest), "{}", "/meta", "en", new PlayerOption(), config);
        WorkManager.getInstance(context).enqueue(request);
        waitUntil(() -> state(context, request).isFinished());
        return state(context, request);
    }

    /**
     * Blocks on the WorkInfo future and wraps checked exceptions in AssertionError, so the method
     * can be called inside a waitUntil lambda.
     */
    private static WorkInfo.State state(Context context, OneTimeWorkRequest request) {
        try {
            return WorkManager.getInstance(context).getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True only when the unique work exists and its first WorkInfo has SUCCEEDED; an empty list,
     * i.e. work not queued yet, gives false.
     */
    private static boolean succeeded(Context context, String workName) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(workName).get();
            return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
