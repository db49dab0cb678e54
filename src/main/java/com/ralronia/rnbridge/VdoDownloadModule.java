/*
 * Bridges the SDK's download manager to JS. Fetching options and enqueuing a download are two
 * steps tied together by the media id: getDownloadOptions stores the fetched options, and
 * enqueueDownload looks them up and turns the caller's track indices into a request. Query, stop,
 * resume and remove pass media ids to the manager, and isExpired runs on its own thread. Status
 * changes come back through one listener added in the constructor, and are converted into maps and
 * emitted as device events.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.core.download2.DownloadOptions2;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Download calls answer through exactly one of their two callbacks: the first on success, the
 * second with the error. Download events reach JS through VdoEventEmitter.
 */
public class VdoDownloadModule extends NativeVdoDownloadSpec {
  /** Options fetched by getDownloadOptions, kept for enqueueDownload of the same media. */
  private final Map<String, DownloadOptions> optionsByMediaId = new ConcurrentHashMap<>();
  private final VdoDownloadManager downloadManager;

  public VdoDownloadModule(ReactApplicationContext context) {
    super(context);
    downloadManager = VdoDownloadManager.getInstance(context);
    // Each callback is emitted under its own name; for example, onCompleted becomes "onCompleted"
    // with the media id and the status map.
    downloadManager.addEventListener(new VdoDownloadManager.EventListener() {
      @Override
      public void onQueued(String mediaId, DownloadStatus downloadStatus) {
        emit("onQueued", mediaId, downloadStatus);
      }

      @Override
      public void onChanged(String mediaId, DownloadStatus downloadStatus) {
        emit("onChanged", mediaId, downloadStatus);
      }

      @Override
      public void onDeleted(String mediaId) {
        // A deletion has no status, so this event carries only mediaId.
        emit("onDeleted", mediaId, null);
      }

      @Override
      public void onCompleted(String mediaId, DownloadStatus downloadStatus) {
        emit("onCompleted", mediaId, downloadStatus);
      }

      @Override
      public void onFailed(String mediaId, DownloadStatus downloadStatus) {
        emit("onFailed", mediaId, downloadStatus);
      }
    });
  }

  private void emit(String eventName, String mediaId, DownloadStatus status) {
    WritableMap event = Arguments.createMap();
    event.putString("mediaId", mediaId);
    // When there is no status, downloadStatus is left out of the map rather than set to null.
    if (status != null) {
      event.putMap("downloadStatus", toMap(status));
    }
    VdoEventEmitterModule.emit(getReactApplicationContext(), eventName, event);
  }

  @Override
  public void getDownloadOptions(ReadableMap options, Callback callback, Callback errorCallback) {
    // Null when absent, and passed on to the options request as the player id.
    String playerId = options.hasKey("customPlayerId") ? options.getString("customPlayerId") : null;
    OptionsDownloader.Callback answer = new OptionsDownloader.Callback() {
      @Override
      public void onOptionsReceived(DownloadOptions downloadOptions) {
        // Keyed by the media id reported in the options, which is the id enqueueDownload must
        // receive; a second fetch for the same media replaces the stored entry.
        optionsByMediaId.put(downloadOptions.mediaId, downloadOptions);
        callback.invoke(toMap(downloadOptions));
      }

      @Override
      public void onOptionsNotReceived(ErrorDescription errorDescription) {
        errorCallback.invoke(Utils.errorToMap(errorDescription));
      }
    };
    try {
      // token and videoId are used when a token key is present; otherwise otp and playbackInfo are
      // read.
      if (options.hasKey("token")) {
        new OptionsDownloader(getReactApplicationContext()).downloadOptionsWithToken(
            options.getString("token"), options.getString("videoId"), playerId, answer);
      } else {
        new OptionsDownloader(getReactApplicationContext()).downloadOptionsWithOtp(
            options.getString("otp"), options.getString("playbackInfo"), playerId, answer);
      }
    } catch (Exception e) {
      // Failures thrown while starting the request reach errorCallback as a string, whereas errors
      // reported by the downloader arrive as the errorToMap map.
      errorCallback.invoke(e.toString());
    }
  }

  /** options: selectedTracks (indices into the options' availableTracks), notificationTitle/Description. */
  @Override
  public void enqueueDownload(String mediaId, ReadableMap options, Callback callback, Callback errorCallback) {
    DownloadOptions downloadOptions = optionsByMediaId.get(mediaId);
    // Requires an earlier getDownloadOptions for this media id on this module instance.
    if (downloadOptions == null) {
      errorCallback.invoke("No download options fetched for " + mediaId);
      return;
    }
    try {
      // For example, selectedTracks [0, 2] picks the first and third of the options'
      // availableTracks; a missing array or a non-numeric entry throws and ends in the catch
      // below.
      ReadableArray selected = options.getArray("selectedTracks");
      int[] indices = new int[selected.size()];
      for (int i = 0; i < indices.length; i++) {
        indices[i] = selected.getInt(i);
      }
      DownloadRequest request = new DownloadRequest.Builder(new DownloadSelections(downloadOptions, indices))
          .setNotificationTitle(options.hasKey("notificationTitle") ? options.getString("notificationTitle") : null)
          .setNotificationDescription(options.hasKey("notificationDescription") ? options.getString("notificationDescription") : null)
          .build();
      // as the player screen's download dialog does: media with a licence server is enqueued with
      // an offline licence, clear media is saved as it is
      if (downloadOptions instanceof DownloadOptions2 && !((DownloadOptions2) downloadOptions).drmToken.isEmpty()) {
        downloadManager.enqueueV2(request);
      } else {
        downloadManager.saveOffline(request);
      }
      // Answers with the media id once the request has been handed to the manager; download
      // progress then arrives as events.
      callback.invoke(mediaId);
    } catch (Exception e) {
      errorCallback.invoke(e.toString());
    }
  }

  @Override
  public void query(ReadableMap options, Callback callback, Callback errorCallback) {
    try {
      VdoDownloadManager.Query query = new VdoDownloadManager.Query();
      // options may be null; without mediaIds the query carries no media filter.
      if (options != null && options.hasKey("mediaIds")) {
        query.setFilterByMediaId(toStrings(options.getArray("mediaIds")));
      }
      // Answers asynchronously with every status the manager returns, each converted by toMap.
      downloadManager.query(query, statusList -> callback.invoke(toArray(statusList)));
    } catch (Exception e) {
      errorCallback.invoke(e.toString());
    }
  }

  @Override
  public void stop(ReadableArray mediaIds, Callback callback, Callback errorCallback) {
    try {
      downloadManager.stop(toStrings(mediaIds));
      // Invoked with no arguments once the manager call returns without throwing.
      callback.invoke();
    } catch (Exception e) {
      errorCallback.invoke(e.toString());
    }
  }

  @Override
  public void resume(ReadableArray mediaIds, Callback callback, Callback errorCallback) {
    try {
      downloadManager.resume(toStrings(mediaIds));
      callback.invoke();
    } catch (Exception e) {
      errorCallback.invoke(e.toString());
    }
  }

  @Override
  public void remove(ReadableArray mediaIds, Callback callback, Callback errorCallback) {
    try {
      downloadManager.remove(toStrings(mediaIds));
      callback.invoke();
    } catch (Exception e) {
      errorCallback.invoke(e.toString());
    }
  }

  /** Reads the licence, so it answers from a worker thread. */
  @Override
  public void isExpired(String mediaId, Callback callback, Callback errorCallback) {
    new Thread(() -> {
      boolean expired;
      try {
        expired = downloadManager.isExpired(mediaId);
      } catch (Exception e) {
        errorCallback.invoke(e.toString());
        // Returning here keeps the success callback from also running after an error.
        return;
      }
      callback.invoke(expired);
    }).start();
  }

  /**
   * Nothing is tracked for these listener hooks; events go out through VdoEventEmitterModule.
   */
  @Override
  public void addListener(String eventName) {
  }

  @Override
  public void removeListeners(double count) {
  }

  private static String[] toStrings(ReadableArray array) {
    String[] strings = new String[array.size()];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = array.getString(i);
    }
    return strings;
  }

  private static WritableArray toArray(List<DownloadStatus> statusList) {
    WritableArray array = Arguments.createArray();
    for (DownloadStatus status : statusList) {
      array.pushMap(toMap(status));
    }
    return array;
  }

  private static WritableMap toMap(MediaInfo mediaInfo) {
    WritableMap map = Arguments.createMap();
    map.putString("mediaId", mediaInfo.mediaId);
    map.putString("title", mediaInfo.title);
    map.putString("description", mediaInfo.description);
    map.putDouble("duration", mediaInfo.duration);
    return map;
  }

  private static WritableMap toMap(DownloadOptions options) {
    WritableMap map = Arguments.createMap();
    map.putString("mediaId", options.mediaId);
    map.putMap("mediaInfo", toMap(options.mediaInfo));
    WritableArray tracks = Arguments.createArray();
    for (Track track : options.availableTracks) {
      tracks.pushMap(Utils.trackToMap(track));
    }
    map.putArray("availableTracks", tracks);
    return map;
  }

  private static WritableMap toMap(DownloadStatus status) {
    WritableMap map = Arguments.createMap();
    map.putMap("mediaInfo", toMap(status.mediaInfo));
    map.putInt("status", status.status);
    map.putInt("reason", status.reason);
    map.putString("reasonDescription", status.reasonDescription);
    // Sizes are written as doubles, as is the duration above, since the bridge has no long type.
    map.putDouble("totalSizeBytes", status.totalSizeBytes);
    map.putDouble("bytesDownloaded", status.bytesDownloaded);
    map.putInt("downloadPercent", status.downloadPercent);
    map.putString("poster", status.poster);
    map.putBoolean("isSavedOffline", status.isSavedOffline);
    return map;
  }
}
