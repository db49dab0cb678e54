/*
 * Gets a player ready to start: it resolves a media reference from the init params, checks any
 * offline download record, obtains the meta JSON, picks a stream type and hands a session config
 * to the PlaybackSuccess listener. prepare calls fetchMeta. fetchMeta gets the meta from a
 * built-in template, offline storage (loadSpecAsync), the local cache or the network (through the
 * MetaCallback methods), and each route ends in handleSpec. handleSpec picks the stream type on a
 * worker thread and posts startPlayback to the main thread. An analytics session is shared state:
 * withSession queues work until initSession assigns it. release sets a flag that each asynchronous
 * step checks before it continues.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.core.cache.ErrorLanguageStore;
import com.ralronia.aegis.core.cache.ErrorMessageProvider;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.LanguageFetcher;
import com.ralronia.aegis.core.config.LicenseValidator;
import com.ralronia.aegis.core.config.MetaFetcher;
import com.ralronia.aegis.core.config.MetadataException;
import com.ralronia.aegis.core.config.PlayerOptions;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.metastore.MetaCacheEntry;
import com.ralronia.aegis.core.prefs.PreferenceStore;
import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.core.session.PlaybackSessionManager;
import com.ralronia.aegis.core.util.TimeTracker;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MetaFetcher.MetaCallback, so the fetcher started in fetchMeta reports back through
 * onMetaReceived, onMetaNotReceived and onMetaUrlFailed.
 */
public final class LoadSpecPreparer implements MetaFetcher.MetaCallback {
  private final Context context;
  /**
   * When true, startPlayback skips recording the stream type, the cache path in fetchMeta takes
   * the annotation code from the cached entry, and the flag is passed into the SessionConfig.
   */
  final boolean offlineOnly;
  private final VdoInitParams initParams;
  /**
   * Source of the stored meta, annotation, key id and manifest id for offline playback when no
   * download record was found.
   */
  private final CacheStore drmKeyStore;
  private final String clientTag;
  /**
   * When non-null, startPlayback restores position, caption language, tracks, speed and play state
   * from it, and these take precedence over autoplay and the saved speed preference.
   */
  private final PlaybackState playbackState;
  private final PlaybackSuccess listener;

  /**
   * Set by checkDownloadExpiry or loadDownload. When non-null, offline meta and keys are read from
   * its request data rather than from drmKeyStore.
   */
  private Download download = null;
  /**
   * Set only in checkDownloadExpiry from the download's "saved_offline" flag. When true,
   * buildOfflineKeyJson returns an empty JSON object.
   */
  private boolean savedOffline = false;
  /**
   * Opaque handle stored by prepare and passed back unchanged in every listener callback.
   */
  private Object playerHandle = null;
  /**
   * Checked before each posted or asynchronous step continues, so work that arrives after release
   * does nothing.
   */
  private boolean released = false;
  /**
   * Guarded by this. Holds analytics work submitted before a session exists, and initSession runs
   * it once the session is assigned.
   */
  private final List<Consumer<AnalyticsSession>> pendingConsumers = new ArrayList<>();

  private String metaUrl;
  /**
   * Last meta JSON used. The first retry broadcast replays it instead of fetching again.
   */
  private String metaBody;
  /**
   * Media reference from resolveMediaRef. It is the key for the download lookup, the meta cache
   * and the meta URL.
   */
  private String specToken;
  /**
   * Parsed in handleSpec and read afterwards by the tech-selection thread and by startPlayback.
   */
  private LicenseValidator metaSpec = null;
  private AnalyticsSession session = null;

  /**
   * Main-looper handler. release clears anything still queued on it.
   */
  Handler mainHandler;
  private final MetaFetcher metaFetcher;
  private final BroadcastReceiver retryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Stops a retry from restarting work after release.
      if (released) return;
      // Only the first retry broadcast replays playback. It reuses the cached meta body when
      // present, or refetches from the path in its "retry-meta-end-point" extra. Every later
      // broadcast reports the error carried in the intent's "error" extra.
      if (retryCount == 0) {
        retryCount++;
        if (metaBody != null) {
          handleSpec(metaBody, null);
        } else {
          fetchMeta(specToken, initParams.customPlayerId,
                  intent.getStringExtra("retry-meta-end-point"));
        }
      } else {
        // Any retry after the first reports the error carried by the broadcast rather than trying
        // again.
        PlaybackError playbackError = (PlaybackError) intent.getSerializableExtra("error");
        reportError(playbackError, null);
      }
    }
  };
  /**
   * Incremented only on the first retry, so each preparer replays at most once.
   */
  private int retryCount = 0;
  /**
   * Assigned in prepare. fetchMeta, initSession and the tech-selection task all read it, so none
   * of them may run before prepare.
   */
  DownloadInfo playbackMode;

  /**
   * Callbacks to the player owner. onMediaLoaded is posted on the main handler, while
   * onPlayerReady and onError run on the thread that reached them.
   */
  interface PlaybackSuccess {
    void onPlayerReady(Object playerHandle, PlayerApi.SessionConfig sessionConfig, StreamType stream, AnalyticsSession session);
    void onError(Object playerHandle, ErrorDescription error);
    void onMediaLoaded(String metaJson);
  }

  /**
   * Registers the retry receiver immediately, so every instance needs release to unregister it.
   */
  public LoadSpecPreparer(
      Context context,
      String clientTag,
      VdoInitParams initParams,
      PlaybackState playbackState,
      boolean offlineOnly,
      CacheStore drmKeyStore,
      PlaybackSuccess success) {
    this.context = context;
    this.initParams = initParams;
    this.offlineOnly = offlineOnly;
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.playbackState = playbackState;
    this.clientTag = clientTag;
    this.drmKeyStore = drmKeyStore;
    listener = success;
    metaFetcher = new MetaFetcher(context);

    // register for broadcast messages
    LocalBroadcastManager.getInstance(context).registerReceiver(retryReceiver,
            new IntentFilter("vdo-action-retry-playback"));
  }

  @Override
  public void onMetaNotReceived(Object userData, int statusCode, String responseBody, Throwable error,
                                String url, String rayId) {
    // Assigns a session first so that the error recorded by reportError reaches analytics right
    // away instead of waiting in the queue.
    initSession(null);
    VdoUtils.logError("LoadSpecPreparer", "not received " + (error != null ? error.toString() : ""));
    if (!released) {
      reportMetaFailure(statusCode, responseBody, error, url);
    }
  }

  @Override
  public void onMetaReceived(Object userData, int statusCode, String metaJson, long apiLatency,
      String metaUrl, String rayId) {
    VdoUtils.logInfo("LoadSpecPreparer", "received");

    // prepare's first request uses the "/api/meta/o/" path. A reply from that path is kept only if
    // it has chapters, captions or posters. Otherwise the body is recorded and the meta is fetched
    // again from "/api/meta/", which is then always accepted.
    boolean isFallback = metaUrl.contains("/api/meta/o/");
    this.metaBody = metaJson;
    this.metaUrl = metaUrl;

    LicenseValidator spec = null;
    boolean hasStreams = false;
    try {
      spec = new LicenseValidator(metaJson);
      // hasStreams is always true for a non-fallback URL once parsing succeeds. A parse failure
      // leaves it false and spec null, and handleSpec then reparses and reports the failure.
      hasStreams = !isFallback
          || !spec.getChapters(new ArrayList()).isEmpty()
          || spec.getCaptions(new ArrayList()) != null
          || !spec.getPosters().isEmpty();
    } catch (MetadataException ignored) { }
    if (isFallback && !hasStreams) {
      // Queued if no session exists yet, because initSession has not run on this path.
      withSession(s -> AnalyticsHelper.recordMetaBody(s, metaJson));
      fetchMeta(specToken, initParams.customPlayerId, "/api/meta/");
      return;
    }
    if (hasStreams) {
      // spec is non-null here, because hasStreams becomes true only after the constructor
      // succeeds.
      initSession(spec.getClipstatSession());
    } else {
      initSession(null);
    }

    AnalyticsHelper.recordLatency(session, apiLatency);

    if (!released) {
      handleSpec(metaJson, null);
    }
  }

  /**
   * Packs the failed host, status, transport flag and stack trace into JSON for analytics. A
   * JSONException drops the record silently.
   */
  @Override
  public void onMetaUrlFailed(Object userData, int errorCode, String host,
      boolean isCronetEnabled,
      String stackTrace) {
    try {

      JSONObject json = new JSONObject();
      json.put("metaUrl", host);
      json.put("statusCode", errorCode);
      json.put("isCronetEnabled", isCronetEnabled);
      json.put("stackTrace", stackTrace);
      withSession(s -> AnalyticsHelper.recordMetaUrlFailure(s, json));

    } catch (JSONException e) {
    }
  }

  /**
   * Reads the download's request data as UTF-8 JSON. getString and getBoolean throw JSONException
   * if "annotationCode" or "external_display" is missing, so both keys must be present even though
   * the boolean is discarded. Returns null when there is no download.
   */
  private String readAnnotationCode() throws JSONException {
    JSONObject dlspec = download != null
            ? new JSONObject(new String(download.request.data, Charsets.UTF_8))
            : null;
    String annotationCode = null;
    if (dlspec != null) {
      annotationCode = dlspec.getString("annotationCode");
      dlspec.getBoolean("external_display");
    }
    return annotationCode;
  }

  /**
   * The "dlspec" value is itself a JSON string, so it is parsed a second time to reach "dss.meta".
   * For example, {"dlspec":"{\"dss.meta\":\"M\"}"} yields M.
   */
  private String readDssMeta() throws JSONException {
    JSONObject dlspec = download != null
            ? new JSONObject(new String(download.request.data, Charsets.UTF_8))
            : null;
    String encodedMeta = dlspec != null ? dlspec.getString("dlspec") : null;
    return encodedMeta != null ? new JSONObject(encodedMeta).getString("dss.meta") : null;
  }

  /**
   * Reads offline meta on a one-shot worker thread, then posts either handleSpec or an error
   * report to the main looper.
   */
  private void loadSpecAsync(String mediaId) {
    HandlerThread offlineThread = new HandlerThread("LoadSpecPreparer");
    offlineThread.start();
    new Handler(offlineThread.getLooper()).post(() -> {
      Handler handler = new Handler(Looper.getMainLooper());
      String diffMeta = null;
      String annotationCode = null;
      Exception cause = null;
      try {

        // A download record takes precedence. Without one, the spec and annotation are looked up
        // in drmKeyStore by media id.
        if (download != null) {
          diffMeta = readDssMeta();
          annotationCode = readAnnotationCode();
        } else {
          diffMeta = drmKeyStore.loadSpec(mediaId);
          annotationCode = drmKeyStore.loadAnnotation(mediaId);
        }

        VdoUtils.logInfo("LoadSpecPreparer", "got : " + diffMeta);
      } catch (Exception e) {
        VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        cause = e;
      }
      // Effectively final copies so the posted lambdas can capture the results.
      String finalMeta = diffMeta;
      Exception finalCause = cause;
      String finalAnnotationCode = annotationCode;
      if (finalMeta != null) {
        try {
          // The session is set on the worker thread before handleSpec is posted, so handleSpec
          // sees it. A failure here is logged and playback still continues.
          initSession(null);
        } catch (Exception e) {
          VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        }
        // Uses a fresh main-looper handler rather than mainHandler, so release does not remove
        // this post. The released check inside the lambda covers that case.
        handler.post(() -> {
          if (!released) {
            handleSpec(finalMeta, finalAnnotationCode);
          }
        });
      } else {
        // A null meta, whether from a missing value or an exception, becomes an offline error
        // whose code reportOfflineMetaError picks from the cause.
        handler.post(() -> {
          if (!released) {
            reportOfflineMetaError(finalCause);
          }
        });
      }
    });
    // quitSafely lets the task already posted run to completion before the looper stops.
    offlineThread.quitSafely();
  }

  public void release() {
    // The flag is set first so that tasks already in flight on other threads stop at their
    // released checks.
    released = true;
    LocalBroadcastManager.getInstance(context).unregisterReceiver(retryReceiver);
    metaFetcher.stop();
    mainHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Returns false when the request data is not valid JSON or has no "saved_offline" flag.
   */
  public boolean isSavedOffline(Download download) {
    JSONObject dlspec = null;
    try {
      dlspec = new JSONObject(new String(download.request.data, Charsets.UTF_8));
    } catch (JSONException e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
    }
    return dlspec != null ? dlspec.optBoolean("saved_offline", false) : false;
  }

  /**
   * Returns (download found, expired). A null token, a missing record or an exception gives
   * (false,false). A saved-offline download gives (true,false) without checking expiry. Otherwise
   * expiry is checked, and an expired download is reported here with code 6187 before (true,true)
   * is returned.
   */
  private synchronized Pair<Boolean, Boolean> checkDownloadExpiry(
          String specToken, Context context) {
    if (specToken == null) {
      return new Pair<>(false, false);
    }
    DownloadTracker downloadTracker = DownloadUtil.getDownloadTracker(context);
    try {
      download = downloadTracker.getDownload(specToken);
      if (download == null) {
        return new Pair<>(false, false);
      }
      savedOffline = isSavedOffline(download);
      if (savedOffline) {
        return new Pair<>(true, false);
      }
      boolean expired = DownloadStatus.getDownloadStatus(download).isExpired(context);
      if (expired) {
        ErrorDetail errorDetail = new ErrorDetail("DRM KEYS EXPIRED",
                -1, null, null);
        PlaybackError playbackError = new PlaybackError(
                6187,
                ErrorMessages.messageFor(6187),
                errorDetail);
        reportError(playbackError, null);
      }
      return new Pair<>(true, expired);
    } catch (Exception e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      // Lookup or status failures go to the cache store's reporter and count as "no download".
      CacheStore.getInstance(context).report(e, null, true);
    }
    return new Pair<>(false, false);
  }

  /**
   * Parses the meta, refreshes the error-message language, records analytics, notifies
   * onMediaLoaded, caches the license, then picks a stream type off the main thread and posts
   * startPlayback.
   */
  private void handleSpec(String metaJson, String annotationCode) {
    try {
      metaSpec = new LicenseValidator(metaJson);
      PlaybackInfo.ErrorMessageLanguage language = metaSpec.getLanguage();
      PlaybackInfo.ErrorMessageLanguage existing =
              ErrorLanguageStore.INSTANCE.getErrorMessageLanguage(language.getId());
      // Downloads the language only when shouldUpdateLanguage says the meta's URL is new.
      // Otherwise the stored language feeds the error messages.
      if (shouldUpdateLanguage(existing, language)) {
        new LanguageFetcher(context).fetch(metaSpec.getLanguage());
      } else {
        ErrorMessageProvider.getInstance(context).loadErrorMessages(null, existing);
      }
    } catch (MetadataException e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      // Unparseable meta ends the flow here with a 3102 report.
      reportFailure(e, metaJson);
      return;
    }

    // Analytics failures are logged but never stop playback.
    try {
      applyMetaToSession(session, metaJson, metaSpec, initParams);
    } catch (Exception e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
    }
    AnalyticsHelper.recordSpecHash(session, metaSpec.getSpecHash());

    // Posted through mainHandler, so release drops it if it has not run yet.
    mainHandler.post(() -> listener.onMediaLoaded(metaJson));
    // The license is cached only when a session exists, keyed by media ref and session id.
    // fetchMeta later compares this session id to detect a stale cache.
    if (session != null) {
      CacheStore.getInstance(context)
              .saveLicense(specToken, session.sessionId, metaJson, annotationCode);
    }

    // startPlayback or error down the line
    HandlerThread techThread = new HandlerThread("bgThread");
    techThread.start();

    new Handler(techThread.getLooper()).post(() -> {
      StreamType tech = null;
      // Order of precedence: valid params, which use the template meta, give OPEN_URL. Download
      // mode gives DASH. Otherwise the meta's tech list decides through selectTech.
      boolean validParams = VdoUtils.isValidParams(initParams);
      if (validParams) {
        tech = StreamType.OPEN_URL;
      } else if (playbackMode.isDownloadMode()) {
        tech = StreamType.DASH;
      } else {
        try {
          // An empty tech list is reported as error 1223 before selectTech runs.
          if (metaSpec.getTechValues().length == 0) {
            reportEmptyTech(metaJson);
            return;
          }
          tech = selectTech(initParams.techOverride, initParams.token);
        } catch (Exception e) {
          VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
          if (!VdoUtils.isValidParams(initParams)) {
            reportFailure(e, metaJson);
          }
          return;
        }
      }

      // selectTech returns null when no listed type is usable, which is reported as error 1220.
      if (tech == null) {
        reportUnsupportedTech(metaJson);
        return;
      }
      final StreamType finalTech = tech;
      // startPlayback must run on the main thread, and the released check stops it after release.
      mainHandler.post(() -> {
        if (!released) {
          startPlayback(finalTech, metaJson, annotationCode);
        }
      });
    });
    techThread.quitSafely();
  }

  /**
   * Also assigns the download field. Returns true only when the tracker has a record for
   * specToken, and an IOException counts as absent.
   */
  private boolean loadDownload() {
    if (specToken == null) {
      return false;
    }
    DownloadTracker downloadTracker = DownloadUtil.getDownloadTracker(context);
    try {
      download = downloadTracker.getDownload(specToken);
    } catch (IOException e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      return false;
    }
    return download != null;
  }

  /**
   * Builds the offline key JSON from the download's key set id in Base64, with an empty
   * "ext_manf". A saved-offline download gets "{}" instead.
   */
  private String buildOfflineKeyJson() throws JSONException {
    if (savedOffline) {
      return new JSONObject().toString();
    }
    String keyId = Base64.encodeToString(download.request.keySetId, Base64.DEFAULT);
    if (keyId == null) {
      throw new IllegalStateException("Invalid entry");
    }

    JSONObject configJson = new JSONObject();
    configJson.put("ext_manf", "");
    configJson.put("ext_kt", "ksid");
    configJson.put("ext_k", keyId);

    return configJson.toString();
  }

  // main thread
  void startPlayback(StreamType tech, String meta, String annotationCode) {
    // Records the chosen type only when online analytics apply. A recording failure is logged and
    // ignored.
    if (!offlineOnly) {
      try {
        AnalyticsHelper.recordTech(session, tech.getValue());
      } catch (Exception e) {
        VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      }
    }

    PlayerOption option = null;
    String basePath = null;
    // If converting the meta fails, option and basePath stay null, and playback proceeds with
    // defaults and no saved-speed lookup.
    try {
      option = metaSpec.toPlayerOption(initParams.mediaId, initParams.configMap);
      basePath = metaSpec.getBasePath();
    } catch (Exception e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
    }

    long position = 0;
    String selectedCCLang = null;
    Track[] selectedTracks = null;
    float selectedSpeed = 1f;
    boolean playWhenReady = initParams.autoplay;
    if (playbackState != null) {
      position = playbackState.playbackTimeMs;
      selectedCCLang = playbackState.captionsOverride;
      selectedTracks = playbackState.nonAdaptiveSelectedTracks;
      selectedSpeed = playbackState.playbackSpeed;
      playWhenReady = playbackState.wasPlaying;
    } else if (option != null) {
      PlayerOptions playerOptions = Objects.requireNonNull(option.getPlayerConfig()).getOptions();
      if (playerOptions != null
              && Boolean.TRUE.equals(playerOptions.getConserveSpeedAcrossSession())) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        float speed = preferenceStore.getPlaybackSpeed(context);
        // Picks the offered speed closest to the saved one. Because the comparison is strict, a
        // tie keeps the earlier option. For example, saved 1.3 with options 0.25–2 selects 1.25
        // (diff 0.05) over 1.5 (diff 0.2). The large starting minDiff lets the first option always
        // win its first comparison.
        double minDiff = 1023;
        for (Object speedOption : playerOptions.getPlaybackSpeedOptions()) {
          double item = ((Number) speedOption).doubleValue();
          if (Math.abs(item - speed) < minDiff) {
            selectedSpeed = (float) item;
            minDiff = Math.abs(item - speed);
          }
        }
      }
    }

    String offlineKeys = null;
    // Offline keys are needed only for DASH in download mode. They come from the download's key
    // set when a record exists, and from drmKeyStore otherwise.
    if (StreamType.DASH == tech && playbackMode.isDownloadMode()) {
      try {
        offlineKeys = download == null
                ? buildKeyJson(drmKeyStore, initParams.mediaId)
                : buildOfflineKeyJson();
      } catch (JSONException | SQLiteException | IllegalStateException e) {
        VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        reportException(e, meta);
        return;
      }
    }

    // The position is cast to int, so values above Integer.MAX_VALUE milliseconds (about 24.8
    // days) would wrap. The final flag is true only for OPEN_URL.
    PlayerApi.SessionConfig config = new PlayerApi.SessionConfig(
            initParams,
            meta,
            (int) position,
            selectedCCLang,
            selectedTracks,
            null,
            annotationCode,
            offlineKeys,
            download,
            playbackMode,
            selectedSpeed,
            playWhenReady,
            offlineOnly,
            clientTag,
            basePath,
            StreamType.OPEN_URL.equals(tech));

    listener.onPlayerReady(playerHandle, config, tech, session);
  }

  /**
   * Entry point, called once. It throws IllegalStateException after release.
   */
  public void prepare(Context context, Object playerHandle) {
    if (released) {
      throw new IllegalStateException();
    }
    this.playerHandle = playerHandle;

    try {
      // A reference that cannot be resolved is reported as 4101, and nothing is fetched.
      this.specToken = resolveMediaRef(initParams);
    } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      ErrorDetail error = new ErrorDetail("InvalidPI", -1, null, e.getMessage());
      PlaybackError playbackError = new PlaybackError(
              4101,
              ErrorMessages.messageFor(4101), error);
      reportError(playbackError, null);
      return;
    }
    boolean offlineMode = initParams.offlinePlayback || savedOffline;
    // A download record is expected only when both otp and playbackInfo are set. If loadDownload
    // then finds none, downloadMissing is true.
    boolean downloadExpected = initParams.otp != null && initParams.playbackInfo != null && !savedOffline;
    boolean downloadMissing = downloadExpected && !loadDownload();

    // The expiry check runs only in offline mode with no known-missing download. For example,
    // offlinePlayback with a null otp gives downloadMissing false, so the check runs.
    Pair<Boolean, Boolean> result = (offlineMode || savedOffline) && !downloadMissing
            ? checkDownloadExpiry(specToken, context) : new Pair<>(false, false);
    // playbackMode must exist before fetchMeta or initSession, both of which read its download
    // mode.
    playbackMode = new DownloadInfo();
    playbackMode.setOffline(offlineMode);
    playbackMode.setDownloadMissing(downloadMissing);
    playbackMode.setSavedOffline(savedOffline);
    playbackMode.setSpecToken(specToken);
    // Stops only when the download exists and has expired, because checkDownloadExpiry has already
    // reported the error.
    if (initParams.offlinePlayback || savedOffline) {
      boolean downloadValid = result.first;
      boolean expired = result.second;
      if (downloadValid && expired) {
        return;
      }
    }
    if (!released) {
      // The first fetch uses the "/api/meta/o/" path, which onMetaReceived treats as the fallback
      // that may trigger a second fetch.
      fetchMeta(specToken, initParams.customPlayerId, "/api/meta/o/");
    }
  }

  /**
   * Records the current time and the list of secure decoders on a one-shot thread. It does nothing
   * for offlineOnly or while the session field is still null.
   */
  private void initCdmAsync() {
    if (!offlineOnly && session != null) {
      // Captures the session now, so the worker uses a fixed reference even if the field changes.
      AnalyticsSession lambdaSession = session;
      HandlerThread handlerThread = new HandlerThread("LoadSpecPreparer-cdm");
      handlerThread.start();
      new Handler(handlerThread.getLooper()).post(() -> {
        try {
          long now = TimeTracker.getInstance().getNowMillis();
          AnalyticsHelper.recordLatency(lambdaSession, now);
          JSONArray secure = VdoUtils.getSecureDecoders();
          AnalyticsHelper.recordDecoders(lambdaSession, secure);
        } catch (Exception e) {
          VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
        }
      });
      handlerThread.quitSafely();
    }
  }

  private void reportUnsupportedTech(String metaJson) {
    VdoUtils.logError("LoadSpecPreparer", "not supported");
    ErrorDetail errorDetail = new ErrorDetail("UnsupportedTech", -1, null, null);
    PlaybackError playbackError = new PlaybackError(
            1220, ErrorMessages.messageFor(1220), errorDetail);
    reportError(playbackError, metaJson);
  }

  /**
   * Obtains the meta from one of four sources: the built-in template when params are valid,
   * offline storage in download mode, the local cache, or the network. Every route leads to
   * handleSpec, directly or through a callback.
   */
  private void fetchMeta(String mediaRef, String customId, String metaPath) {
    String annotationCode = null;
    // Valid params skip storage, cache and network entirely and parse the fixed template meta.
    if (VdoUtils.isValidParams(initParams)) {
      metaBody = "{\n"
              + "  \n"
              + "  \"audioOnly\": false,\n"
              + "  \"ralroniaBranding\": true,\n"
              + "  \"enableReportBug\": true,\n"
              + "  \"aspectRatio\": 1,\n"
              + "  \"playerConfig\": {\n"
              + "    \"options\": {\n"
              + "      \"collapseInSettings\": [\n"
              + "        \"chapters\"\n"
              + "      ],\n"
              + "      \"confirmBeforeAutoResume\": false,\n"
              + "      \"enableAirPlay\": true,\n"
              + "      \"enableAutoResumeLocal\": true,\n"
              + "      \"enableCaptionSearch\": true,\n"
              + "      \"enableChromecast\": false,\n"
              + "      \"enableChapters\": true,\n"
              + "      \"enableDoubleTapSkip\": true,\n"
              + "      \"enableKeyboardShortcuts\": true,\n"
              + "      \"enableLockControls\": true,\n"
              + "      \"enablePiP\": false,\n"
              + "      \"enableChromecast\": false,\n"
              + "      \"enableReportBug\": true,\n"
              + "      \"enableSaveOffline\": false,\n"
              + "      \"hideControlsOnPause\": true,\n"
              + "      \"playbackSpeedOptions\": [\n"
              + "        0.25,\n"
              + "        0.5,\n"
              + "        0.75,\n"
              + "        1,\n"
              + "        1.25,\n"
              + "        1.5,\n"
              + "        1.75,\n"
              + "        2\n"
              + "      ],\n"
              + "      \"primaryColor\": \"#FF0000\",\n"
              + "      \"showBackward\": true,\n"
              + "      \"showCaptionsControl\": true,\n"
              + "      \"showForward\": true,\n"
              + "      \"showFullScreen\": true,\n"
              + "      \"showPlayPauseBtn\": true,\n"
              + "      \"showProgressBar\": true,\n"
              + "      \"showQualityControl\": true,\n"
              + "      \"showReplayAtEnd\": true,\n"
              + "      \"showScrubbingPreview\": false,\n"
              + "      \"showSpeedControl\": true,\n"
              + "      \"showTimeText\": true,\n"
              + "      \"showVolume\": true,\n"
              + "      \"skipDuration\": 10,\n"
              + "      \"conserveVolumeAcrossSession\": true,\n"
              + "      \"conserveSpeedAcrossSession\": true,\n"
              + "      \"conserveQualityAcrossSession\": true,\n"
              + "      \"conserveSelectedCaptionLanguage\": true,\n"
              + "      \"initialPlayButtonShape\": \"circle\",\n"
              + "      \"initialDurationPosition\": \"none\"\n"
              + "    }\n"
              + "  }\n"
              + "}";
      if (!released) {
        handleSpec(metaBody, annotationCode);
      }
      return;
    }
    // Download mode reads the meta from the download record or drmKeyStore on a worker thread.
    if (playbackMode.isDownloadMode()) {
      // offline: load DRM and meta from storage
      loadSpecAsync(initParams.mediaId);
    } else {
      String language = initParams.languageCode;
      // The error language key is the requested language, or the device locale when none is given.
      String key = language != null ? language : PlayerUtils.getDeviceLocaleTag();
      PlaybackInfo.ErrorMessageLanguage existing =
              ErrorLanguageStore.INSTANCE.getErrorMessageLanguage(key);
      // Make sure error messages are initialized before fetching meta
      ErrorMessageProvider.getInstance(context).loadErrorMessages(null, existing);

      CacheStore cacheStore = CacheStore.getInstance(context);
      MetaCacheEntry cachedEntry = cacheStore.getCachedEntry(mediaRef);
      AnalyticsSession current =
              PlaybackSessionManager.getInstance().getSession(mediaRef, playbackMode.isDownloadMode());
      // A cached entry from a different session than the current one clears the whole cache, not
      // just this entry, and forces a network fetch.
      if (cachedEntry != null && current != null
              && !Objects.equals(cachedEntry.getSessionId(), current.sessionId)) {
        cacheStore.clearAll();
        cachedEntry = null;
      }
      if (cachedEntry == null) { // load from network
        // The URL is the base plus metaPath plus mediaRef, with an optional "/player/<customId>"
        // and then a token query. For example, path "/api/meta/o/", ref "abc", customId "p1" and a
        // non-JWT token "t" give ".../api/meta/o/abc/player/p1?otp=t".
        metaUrl = "https://dev.example" + metaPath + mediaRef;
        if (customId != null && !customId.isEmpty()) {
          metaUrl += "/player/" + customId;
        }
        if (VdoUtils.isJwt(initParams.token)) {
          metaUrl = metaUrl + "?token=" + initParams.token;
        } else {
          metaUrl += "?otp=" + initParams.token;
        }

        // The result arrives through onMetaReceived, onMetaNotReceived or onMetaUrlFailed.
        metaFetcher.start(metaUrl, initParams.languageCode, initParams, this);
      } else { // from local cache
        metaBody = cachedEntry.getMetaJson();
        if (!released) {
          // The session is keyed to the cached session id, and the annotation code is used only
          // for offlineOnly playback.
          initSession(cachedEntry.getSessionId());
          annotationCode = offlineOnly ? cachedEntry.getAnnotationCode() : annotationCode;
          handleSpec(metaBody, annotationCode);
        }
      }
    }
  }

  /**
   * Returns true only when the meta offers a language URL and either nothing is stored yet or the
   * stored URL differs.
   */
  private boolean shouldUpdateLanguage(
          PlaybackInfo.ErrorMessageLanguage contained,
          PlaybackInfo.ErrorMessageLanguage fromMeta) {
    if (VdoUtils.isNullOrEmpty(fromMeta.getUrl())) {
      // no url to download from
      return false;
    }
    if (contained == null) {
      // in-app storage not found
      return true;
    }
    if (!Objects.equals(contained.getUrl(), fromMeta.getUrl())) {
      // current and updated urls are different
      return true;
    }
    return false;
  }

  private void reportEmptyTech(String metaJson) {
    VdoUtils.logError("LoadSpecPreparer", "tech empty");
    ErrorDetail errorDetail = new ErrorDetail("EmptyTech", -1, null, null);
    PlaybackError playbackError = new PlaybackError(
            1223, ErrorMessages.messageFor(1223), errorDetail);
    reportError(playbackError, metaJson);
  }

  /**
   * Wraps an exception's class name and message as error 6102.
   */
  private void reportException(Exception e, String metaJson) {
    ErrorDetail errorDetail =
            new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
    PlaybackError playbackError = new PlaybackError(
            6102, ErrorMessages.messageFor(6102),
            errorDetail);
    reportError(playbackError, metaJson);
  }

  private void reportOfflineMetaError(Exception cause) {
    // No cause means no offline meta was found (4102). A JSONException means the stored data is
    // malformed (3101). Any other exception gives 5125.
    int errorCode = cause == null
            ? 4102
            : cause instanceof JSONException
                ? 3101
                : 5125;
    String errorName = cause != null ? cause.getClass().getSimpleName() : "NoOfflineMeta";
    String errorDetails = cause != null ? cause.getMessage() : null;
    ErrorDetail errorDetail = new ErrorDetail(errorName, -1, null, errorDetails);
    PlaybackError playbackError = new PlaybackError(
            errorCode, ErrorMessages.messageFor(errorCode), errorDetail);
    reportError(playbackError, null);
  }

  /**
   * Maps a failed fetch to an error code. 404 gives 5135, other 4xx give 5122, and either can be
   * replaced by a code parsed from the body. 5xx give 5123, an IOException without an HTTP status
   * gives 5124, and anything else gives 5120.
   */
  private void reportMetaFailure(int statusCode, String responseBody, Throwable error,
      String url) {
    int errorCode;
    String errorResponse;

    if (statusCode >= 400 && statusCode < 500) {
      Pair<Integer, String> errorResp = VdoUtils.parseErrorResponse(responseBody);
      errorCode = statusCode == 404 ? 5135
              : 5122;
      errorCode = errorResp.first != null ? errorResp.first : errorCode;
      errorResponse = errorResp.second != null ? errorResp.second : null;
    } else if (statusCode >= 500 && statusCode < 600) {
      errorCode = 5123;
      errorResponse = null;
    } else if (error instanceof IOException) {
      errorCode = 5124;
      errorResponse = null;
    } else {
      errorCode = 5120;
      errorResponse = null;
    }

    String name = error != null ? error.getClass().getSimpleName() : "MetaFetchFailure";
    ErrorDetail errorDetail = new ErrorDetail(name, statusCode, url, responseBody);
    // A message parsed from the body is used when non-empty. Otherwise the default message for the
    // code is used.
    errorResponse = errorResponse != null && !errorResponse.isEmpty()
            ? errorResponse : ErrorMessages.messageFor(errorCode);
    PlaybackError playbackError = new PlaybackError(errorCode, errorResponse, errorDetail);
    reportError(playbackError, null);
  }

  /**
   * Uses the exception message as the 3102 message, or the default 3102 text when the message is
   * null or empty.
   */
  private void reportFailure(Exception e, String metaJson) {
    String error = e.getMessage();
    if (error == null || error.isEmpty()) {
      error = ErrorMessages.messageFor(3102);
    }
    ErrorDetail errorDetail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, error);
    PlaybackError playbackError = new PlaybackError(
            3102, error, errorDetail);
    reportError(playbackError, metaJson);
  }

  /**
   * Records the error in analytics, queued if no session exists yet. The listener is notified only
   * when the error and its details are non-null and the details are not already marked reported.
   * The notification runs on the caller's thread, which for tech errors is the worker thread.
   */
  private void reportError(PlaybackError playbackError, String metaJson) {
    String networkTypeName = VdoUtils.getNetworkTypeName(context);
    withSession(s -> {
      try {
        AnalyticsHelper.recordError(s, "LoadSpecPreparer", networkTypeName, playbackError);
      } catch (Exception e) {
        VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
      }
    });

    if (playbackError != null && playbackError.details != null
            && !playbackError.details.reported) {
      ErrorDescription error = new ErrorDescription(playbackError.code, playbackError.message,
              playbackError.details.code);
      listener.onError(playerHandle, error);
    }
  }

  // return null if tech is unsupported or nothing waiting to be chosen
  private StreamType selectTech(String[] techOverride, String token) {
    // VdoUtils.filterStrings combines the meta's tech list with the override, and the first usable
    // entry in that order wins.
    String[] techOrder = VdoUtils.filterStrings(metaSpec.getTechValues(), techOverride);

    VdoUtils.logInfo("LoadSpecPreparer", Arrays.toString(techOrder));
    for (String tech : techOrder) {
      if ("dash".equals(tech)) {
        // DASH is skipped when the meta lists no DRM systems and the device support check fails.
        // Later entries are then tried.
        if (metaSpec.getDrmSystems().isEmpty() && !VdoUtils.isWidevineSupported()) {
          continue;
        }
        return StreamType.DASH;
      } else if ("hlse".equals(tech)) {
        if (VdoUtils.isJwt(token)) {
          // A JWT token ends the search with null rather than trying later entries.
          return null;
        }
        return StreamType.HLSE;
      } else if ("h6".equals(tech)) {
        return StreamType.H6;
      }
    }

    return null;
  }

  /**
   * Builds the key JSON from drmKeyStore's stored key id and manifest id. A missing value throws
   * IllegalStateException, which startPlayback reports.
   */
  private static String buildKeyJson(CacheStore store, String mediaId) throws JSONException {
    String keyId = store.getKeyId(mediaId);
    String manf = store.getManifestId(mediaId);
    if (keyId == null || manf == null) {
      throw new IllegalStateException("Invalid entry");
    }

    JSONObject configJson = new JSONObject();
    configJson.put("ext_manf", manf);
    configJson.put("ext_kt", "ksid");
    configJson.put("ext_k", keyId);
    return configJson.toString();
  }

  /**
   * Offline playback and valid params use mediaId as given. Otherwise the reference is encoded
   * from playbackInfo.
   */
  private static String resolveMediaRef(VdoInitParams initParams)
      throws UnsupportedEncodingException, JSONException {
    return (initParams.offlinePlayback || VdoUtils.isValidParams(initParams))
        ? initParams.mediaId
        : VdoUtils.encodeVideoId(initParams.playbackInfo);
  }

  /**
   * Does nothing without a session. Otherwise it records the meta and stream info.
   */
  private static void applyMetaToSession(AnalyticsSession session, String metaJson,
      LicenseValidator metaSpec, VdoInitParams initParams)
          throws UnsupportedEncodingException, JSONException {
    if (session == null) {
      return;
    }

    AnalyticsHelper.recordMetaJson(session, metaJson);
    String reportedMediaId =
            initParams.offlinePlayback ? initParams.mediaId
                    : VdoUtils.encodeVideoId(initParams.playbackInfo);
    // The duration is truncated to whole seconds, and a non-positive duration becomes 0. For
    // example, 90500 ms gives 90.
    int durationSec = (int) (metaSpec.getDurationMillis() > 0 ? (metaSpec.getDurationMillis() / 1000) : 0);
    String[] techs = metaSpec.getTechValues();
    AnalyticsHelper.recordStreamInfo(session, reportedMediaId,
            metaSpec.getTitle(), durationSec, techs);
  }

  /**
   * This reads playbackMode, so prepare must have assigned it first. The session is looked up by
   * video id and download mode, and one is created only when none exists yet. The externalId is
   * used only on creation.
   */
  void initSession(String externalId) {
    AnalyticsSession currentSession = PlaybackSessionManager.getInstance().getSession(
            PlaybackSessionManager.getVideoId(initParams.mediaId, initParams.playbackInfo),
            playbackMode.isDownloadMode());
    // Creating a session triggers initCdmAsync, while reusing an existing one does not.
    if (currentSession == null) { // first phase
      currentSession = PlaybackSessionManager.getInstance().createSession(
              /* context= */ this.context,
              /* mediaId= */ initParams.mediaId,
              /* otp= */ initParams.otp,
              /* playbackInfo= */ initParams.playbackInfo,
              /* customPlayerId= */ initParams.customPlayerId,
              /* savedOffline= */ playbackMode.isDownloadMode(),
              /* disableAnalytics= */ initParams.disableAnalytics,
              /* externalId= */ externalId);
      initCdmAsync();
    }
    List<Consumer<AnalyticsSession>> pendingList = null;
    // The swap and copy happen under the same lock as withSession, so no consumer is queued after
    // the copy and lost.
    synchronized (this) {
      this.session = currentSession;
      pendingList = pendingConsumers.isEmpty() ? null : new ArrayList<>(pendingConsumers);
      this.pendingConsumers.clear();
    }
    // Queued work runs outside the lock. If no session could be obtained, the queued work has
    // already been cleared and does not run.
    if (pendingList != null && currentSession != null) {
      for (Consumer<AnalyticsSession> consumer : pendingList) {
        consumer.accept(currentSession);
      }
    }
  }

  /**
   * Runs the consumer at once if a session exists. Otherwise it queues the consumer for
   * initSession. Only immediate runs are wrapped in this catch, while queued ones run in
   * initSession without it.
   */
  private void withSession(Consumer<AnalyticsSession> consumer) {
    AnalyticsSession snapshot;
    synchronized (this) {
      snapshot = session;
      if (snapshot == null) {
        pendingConsumers.add(consumer);
        return;
      }
    }
    try {
      consumer.accept(snapshot);
    } catch (Exception e) {
      VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
    }
  }
}
