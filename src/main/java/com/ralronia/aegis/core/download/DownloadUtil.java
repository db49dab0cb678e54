/*
 * Builds and keeps the process-wide media objects for streaming and offline playback: one database
 * provider, a download cache under offlineVdos/exoplayer, a 200 MiB LRU streaming cache under
 * offlineVdos/cache, an optional secondary download cache, a shared HTTP source factory and
 * download managers. Each getter creates its object lazily on first call and keeps it in a static
 * field. The synchronized methods lock on the class, so two threads cannot open the same folder
 * twice. Playback reads through a chain of read-only caches ending in HTTP. Downloads go through a
 * DownloadManager chosen by the localStorageFolder named in each request's JSON data.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.cache.CronetEngineProvider;
import com.ralronia.aegis.core.cache.FallbackHttpDataSource;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.chromium.net.CronetEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for media download and offline playback.
 */
public abstract class DownloadUtil {

  /**
   * Base folder, fixed on the first getDownloadDir call; both the download cache and the streaming
   * cache live below it.
   */
  private static File downloadDir;
  /**
   * Shared by every SimpleCache and DownloadManager created here, so all of them use one database.
   */
  private static DatabaseProvider databaseProvider;
  private static SimpleCache downloadCache;
  private static SimpleCache cache;
  /**
   * Cache over a download folder other than the primary one, opened at most once per process; null
   * while no such folder has been found.
   */
  private static SimpleCache secondaryCache;
  private static VdoDownloadNotificationHelper notificationHelper;
  private static FallbackHttpDataSource.Factory httpDataSourceFactory;
  private static DownloadManager downloadManager;
  private static DownloadTracker downloadTracker;
  /**
   * Managers for non-primary folders, keyed by folder, so each folder gets one manager and one
   * open cache.
   */
  private static final Map<File, DownloadManager> folderManagers = new HashMap<>();

  public static RenderersFactory createRenderersFactory(Context context) {
    // Uses the application context so the factory does not hold an activity; extension renderers
    // are turned off, so only the built-in renderers are used.
    return new DefaultRenderersFactory(context.getApplicationContext())
        .forceEnableMediaCodecAsynchronousQueueing()
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
  }

  /** Returns a {@link DataSource.Factory}. */
  public static synchronized DataSource.Factory createDataSourceFactory(Context context) {
    context = context.getApplicationContext();
    // The secondary cache is opened first so the chain built below can include it; the value
    // "none" means an earlier scan found no other folder.
    String path = resolveSecondaryDownloadPath(context);
    if (!path.isEmpty() && !path.contains("none")) {
        getCacheByPath(context, path);
    }
    SimpleCache downloadCache = getDownloadCache(context);
    SimpleCache cache = getCache(context);
    CronetEngine cronetEngine = new CronetEngineProvider(context).getCronetEngine();
    // Innermost layer: reads the streaming cache and falls back to the network. The null sink
    // factory makes the cache read-only here, and FLAG_IGNORE_CACHE_ON_ERROR sends reads straight
    // upstream when a cache read fails.
    DataSource.Factory upstreamDataSourceFactory =
        new CacheDataSource.Factory()
            .setCache(cache)
            .setCacheWriteDataSinkFactory(null)
            .setUpstreamDataSourceFactory(
                    new FallbackHttpDataSource.Factory(cronetEngine).setUserAgent(VdoUtils.getDeviceId())
            )
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    // Downloaded content is checked before the streaming cache, so a fully downloaded item plays
    // without network use.
    DataSource.Factory factory =
        new CacheDataSource.Factory()
            .setCache(downloadCache)
            .setCacheWriteDataSinkFactory(null)
            .setUpstreamDataSourceFactory(upstreamDataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    // With a secondary folder, lookups go secondary cache, then download cache, then streaming
    // cache, then HTTP.
    if (secondaryCache != null) {
      return new CacheDataSource.Factory()
              .setCache(secondaryCache)
              .setCacheWriteDataSinkFactory(null)
              .setUpstreamDataSourceFactory(factory)
              .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    } else {
      return factory;
    }
  }

  /**
   * Finds a download folder other than the primary one and stores the answer in preferences, so
   * the scan runs only until a result, possibly "none", has been saved.
   */
  private static String resolveSecondaryDownloadPath(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("vdo_download", Context.MODE_PRIVATE);
    String secondaryCachePath = preferences.getString("secondaryDownloadPath", "");
    // Any stored value, including "none", ends the lookup; only an empty or blank value triggers a
    // scan.
    if (!secondaryCachePath.trim().isEmpty()) {
      return secondaryCachePath;
    }
    DownloadManager downloadManager = getDownloadManager(context);

    int counter = 0;
    int limit = 5;
    String primaryDownloadPath = getDownloadDir(context).getAbsolutePath() + File.separator + "exoplayer";
    String path = null;
    try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
      // Stops at the first entry whose folder differs from the primary one, or after six entries
      // in the primary folder (counter 0 through 5). Entries whose data has no parsable
      // localStorageFolder are skipped without being counted.
      while (cursor.moveToNext() && counter <= limit) {
        Download download = cursor.getDownload();
        byte[] bytesData = download.request.data;
        String str = new String(bytesData, Charsets.UTF_8);
        try {
          String localStorageFolder = new JSONObject(str).getString("localStorageFolder");
          if (!localStorageFolder.equals(primaryDownloadPath)) {
            path = localStorageFolder;
            break;
          }
          counter++;
        } catch (JSONException exception) {
          // ignore
        }
      }
    } catch (IOException e) {
      // ignore
    }
    // Storing "none" instead of an empty string keeps later calls from rescanning the download
    // index.
    if (path == null || path.isEmpty()) {
      path = "none";
    }
    preferences.edit().putString("secondaryDownloadPath", path).apply();
    return path;
  }

  /**
   * Deletes the cache data for RalroNia player.
   * @param context application or activity context
   */
  public static synchronized void deleteCache(Context context) {
    // The players and the pre-cache manager keep the streaming cache open, so its content is
    // removed through the instance (opened here if this process has not yet), which deletes the
    // span files and their index entries.
    SimpleCache cache = getCache(context);
    for (String key : cache.getKeys()) {
      cache.removeResource(key);
    }
  }

  /**
   * Creates the shared manager for the primary download cache and its tracker together, so both
   * getters return objects built on the same manager; the executor has six threads.
   */
  private static synchronized void initDownloadManager(Context context) {
    if (downloadManager == null) {
      downloadManager =
          new DownloadManager(
              context,
              getDatabaseProvider(context),
              getDownloadCache(context),
              getHttpDataSourceFactory(context),
              Executors.newFixedThreadPool(6));
      downloadTracker =
          new DownloadTracker(
              context,
              getHttpDataSourceFactory(context),
              downloadManager);
    }
  }

  private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
    if (databaseProvider == null) {
      databaseProvider = new StandaloneDatabaseProvider(context);
    }
    return databaseProvider;
  }

  private static synchronized SimpleCache getDownloadCache(Context context) {
    if (downloadCache == null) {
      // A no-op evictor means downloaded content is never removed to save space.
      File downloadContentDirectory = new File(getDownloadDir(context), "exoplayer");
      downloadCache = createNoOpCache(context, downloadContentDirectory);
    }
    return downloadCache;
  }

  public static synchronized File getDownloadDir(Context context) {
    if (downloadDir == null) {
      // External app storage is preferred; when it is null, for example because shared storage is
      // unavailable, internal storage is used instead.
      File dir = context.getExternalFilesDir(null);
      String path = dir != null ? dir.getPath() : context.getFilesDir().getPath();
      downloadDir = new File(path + File.separator + "offlineVdos");
    }
    return downloadDir;
  }

  public static synchronized DownloadManager getDownloadManager(Context context) {
    initDownloadManager(context);
    return downloadManager;
  }

  /**
   * Relies on downloadTracker having been set by an earlier getDownloadManager or
   * getDownloadTracker call. If the tracker names a service class, it is built reflectively
   * through a (Context, String) constructor. Any reflection failure is logged, and the base helper
   * is used instead.
   */
  public static synchronized VdoDownloadNotificationHelper getNotificationHelper(Context context) {
    if (notificationHelper == null) {
      Class<?> serviceClass = downloadTracker.getServiceClass();
      if (serviceClass != null) {
        Constructor<?> constructor;
        try {
          constructor = serviceClass.getConstructor(Context.class, String.class);
          notificationHelper = (VdoDownloadNotificationHelper)
                  constructor.newInstance(context, "download_channel");
        } catch (InvocationTargetException | NoSuchMethodException |
                 IllegalAccessException | InstantiationException e) {
          VdoUtils.logError("DownloadUtil", Log.getStackTraceString(e));
        }
      }
      if (notificationHelper == null) {
        notificationHelper = new VdoDownloadNotificationHelper(context, "download_channel");
      }
    }
    return notificationHelper;
  }

  public static synchronized DownloadTracker getDownloadTracker(Context context) {
    initDownloadManager(context);
    return downloadTracker;
  }

  /**
   * Unlike createDataSourceFactory, this chain writes fetched data into the streaming cache
   * through a sink with a 20 KiB (20,480-byte) buffer, so it fills the cache that the playback
   * chain only reads.
   */
  public static synchronized CacheDataSource.Factory createCacheDataSourceFactory(Context context) {
      context = context.getApplicationContext();
      SimpleCache cache = getCache(context);
      String userAgent = VdoUtils.getDeviceId();
    CronetEngine cronetEngine = new CronetEngineProvider(context).getCronetEngine();
    return new CacheDataSource.Factory()
        .setCache(cache)
        .setCacheWriteDataSinkFactory(
                new CacheDataSink.Factory()
                        .setCache(cache)
                        .setBufferSize(20 * 1024))
        .setUpstreamDataSourceFactory(
                new FallbackHttpDataSource.Factory(cronetEngine)
                        .setUserAgent(userAgent))
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
  }

  /**
   * This is the single instance for offlineVdos/cache, which deleteCache also goes through.
   */
  public static synchronized SimpleCache getCache(Context context) {
    if (cache == null) {
      File dir = new File(getDownloadDir(context), "cache");
      cache = createCache(context, dir);
    }
    return cache;
  }

  /**
   * Built once. The first call also installs a process-wide default CookieHandler that accepts
   * cookies only from the server that set them.
   */
  public static synchronized FallbackHttpDataSource.Factory getHttpDataSourceFactory(Context context) {
    if (httpDataSourceFactory == null) {
      CookieManager manager = new CookieManager();
      manager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
      CookieHandler.setDefault(manager);
      CronetEngine cronetEngine = new CronetEngineProvider(context).getCronetEngine();
      httpDataSourceFactory = new FallbackHttpDataSource.Factory(cronetEngine)
              .setUserAgent(VdoUtils.getDeviceId());
    }
    return httpDataSourceFactory;
  }

  /**
   * The path is ignored once a secondary cache exists, so every caller gets the cache for the
   * first path it was opened with.
   */
  private static synchronized SimpleCache getCacheByPath(Context context, String path) {
    if (secondaryCache == null) {
      File dir = new File(path);
      secondaryCache = createNoOpCache(context, dir);
    }
    return secondaryCache;
  }

  /**
   * Evicts least recently used content once the cache exceeds 200 * 1024 * 1024 = 209,715,200
   * bytes.
   */
  private static SimpleCache createCache(Context context, File dir) {
    return new SimpleCache(
        dir,
            new LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024),
        getDatabaseProvider(context));
  }

  /**
   * Returns the manager of the folder named in the request data: the shared manager for the
   * primary folder (also when the data cannot be parsed), otherwise one kept per folder, as a
   * folder can hold only one open cache.
   */
  public static synchronized DownloadManager createDownloadManager(Context context, DownloadRequest request) {
    String path = null;
    File folder;
    try {
      String str = new String(request.data, Charsets.UTF_8);
      path = new JSONObject(str).getString("localStorageFolder");
      folder = new File(path);
    } catch (JSONException e) {
      VdoUtils.logError("DownloadUtil", Log.getStackTraceString(e));
      folder = new File(getDownloadDir(context), "exoplayer");
    }
    // File equality compares paths, so only the exact primary path reaches the shared manager.
    if (folder.equals(new File(getDownloadDir(context), "exoplayer"))) {
      return getDownloadManager(context);
    }
    DownloadManager folderManager = folderManagers.get(folder);
    if (folderManager == null) {
      // playback may already have opened the secondary folder's cache
      SimpleCache folderCache = folder.getPath().equals(resolveSecondaryDownloadPath(context))
          ? getCacheByPath(context, folder.getPath()) : createNoOpCache(context, folder);
      // Each extra folder gets its own manager and six-thread executor but shares the database and
      // the HTTP factory.
      folderManager = new DownloadManager(
          context,
          getDatabaseProvider(context),
              folderCache,
          getHttpDataSourceFactory(context),
              Executors.newFixedThreadPool(6));
      folderManagers.put(folder, folderManager);
    }
    return folderManager;
  }

  /**
   * Reads the captions array from the request JSON as (caption_path, Caption) pairs. A JSON error
   * stops parsing and returns the pairs read so far, so a bad entry drops itself and every later
   * one.
   */
  public static List<Pair<String, Caption>> getCaptionPairs(DownloadRequest request) {
    List<Pair<String, Caption>> list = new ArrayList<>();
    try {
      String str = new String(request.data, Charsets.UTF_8);
      JSONArray captions = new JSONObject(str).getJSONArray("captions");
        for (int i = 0; i < captions.length(); i++) {
            JSONObject captionJson = captions.getJSONObject(i);
            String path = captionJson.getString("caption_path");
            JSONObject captionInfo = captionJson.getJSONObject("caption_info");
            Caption caption = Caption.Companion.fromJSON(captionInfo);
            list.add(new Pair<>(path, caption));
      }
    } catch (JSONException e) {
        VdoUtils.logError("DownloadUtil", Log.getStackTraceString(e));
    }
    return list;
  }

  /**
   * Used for download folders, whose content must stay until it is deleted explicitly.
   */
  private static SimpleCache createNoOpCache(Context context, File dir) {
    return new SimpleCache(
            dir,
            new NoOpCacheEvictor(),
            getDatabaseProvider(context));
  }

  /**
   * Same walk as getCaptionPairs, but it keeps only caption_path. On a JSON error it returns the
   * paths collected so far, or an empty list when the data has no captions array.
   */
  public static List<String> getCaptionPaths(DownloadRequest request) {
    List<String> list = new ArrayList<>();
    try {
      String str = new String(request.data, Charsets.UTF_8);
      JSONArray captions = new JSONObject(str).getJSONArray("captions");
        for (int i = 0; i < captions.length(); i++) {
            JSONObject obj = captions.getJSONObject(i);
            String path = obj.getString("caption_path");
            list.add(path);
      }
    } catch (JSONException e) {
        VdoUtils.logError("DownloadUtil", Log.getStackTraceString(e));
    }
    return list;
  }
}
