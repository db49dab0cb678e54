package com.ralronia.aegis.testing;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;

import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** The device and process around offline downloads, for tests under Robolectric. */
public final class DownloadProcess {

    private DownloadProcess() {
    }

    /** A validated network, as media3's default download requirement wants. */
    public static void validatedNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the active network, which is the one the requirement
        // check reads.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Ends the test's app process: the process-wide singletons that hold its Application (and its
     * folders, deleted after the test) are dropped, so the next test starts as a fresh process.
     */
    public static void end() {
        // The old manager is released first, because it can't be reached once the fields below are
        // nulled.
        DownloadManager downloads = ReflectionHelpers.getStaticField(DownloadUtil.class, "downloadManager");
        if (downloads != null) {
            downloads.release();
        }
        dropSingletons();
    }

    /** Drops the singletons that an earlier test left bound to its own Application. */
    public static void dropSingletons() {
        // These names must match DownloadUtil's static fields. setStaticField fails on a name that
        // doesn't exist.
        for (String field : new String[] {"downloadDir", "databaseProvider", "downloadCache", "cache",
                "secondaryCache", "notificationHelper", "httpDataSourceFactory", "downloadManager",
                "downloadTracker"}) {
            ReflectionHelpers.setStaticField(DownloadUtil.class, field, null);
        }
        ReflectionHelpers.setStaticField(VdoDownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CacheStore.class, "instance", null);
        // DownloadService's static helper map would otherwise keep the previous test's download
        // manager.
        ReflectionHelpers.<Map<?, ?>>getStaticField(DownloadService.class, "downloadManagerHelpers").clear();
    }
}
