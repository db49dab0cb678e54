/*
 * Tracks offline media downloads and reports their state to registered listeners. Download state
 * lives in a map keyed by request URI; it is loaded from the download index on a background thread
 * and kept current by a DownloadManager listener. startDownload builds a DownloadHelper and a
 * PrepareCallback, which checks foreground-service permission and prepares the media. For DRM
 * content with useDrm set, it first fetches an offline licence on an AsyncTask; it then selects
 * tracks, attaches JSON metadata, sends the request to the download service and fetches poster and
 * caption files. While listeners are registered, a main-thread handler polls current downloads
 * every second. Removal deletes side files, removes the download through a manager and releases
 * any stored licence key set.
 */
package com.ralronia.aegis.core.download

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair

import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import com.google.common.base.Charsets
import com.ralronia.aegis.R
import com.ralronia.aegis.core.cache.ErrorMessageProvider
import com.ralronia.aegis.core.cache.FallbackHttpDataSource
import com.ralronia.aegis.core.cache.PlayerUtils
import com.ralronia.aegis.core.config.ErrorKey
import com.ralronia.aegis.core.config.MetadataException
import com.ralronia.aegis.core.download2.CacheStore
import com.ralronia.aegis.core.download2.DownloadOptions2
import com.ralronia.aegis.core.download2.DownloadRecord
import com.ralronia.aegis.core.download2.DownloadSpec
import com.ralronia.aegis.core.download2.LicenseResult
import com.ralronia.aegis.core.download2.OfflineInfoBuilder
import com.ralronia.aegis.core.download2.OptionsException
import com.ralronia.aegis.core.session.DownloadSessionManager
import com.ralronia.aegis.core.util.VdoUtils
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.offline.DownloadStatus
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class DownloadTracker protected constructor(
    context: Context,
    private val httpDataSourceFactory: FallbackHttpDataSource.Factory,
    manager: DownloadManager) {

    /**
     * Holds the application context rather than the context passed in, because the tracker keeps
     * it for its whole life.
     */
    private val context: Context = context.applicationContext
    /**
     * A copy-on-write set lets the notification loops iterate while listeners are added or
     * removed, without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArraySet<DownloadListener>()

    /**
     * Keyed by the download request URI, which startDownload matches against the MediaItem URI;
     * loadDownloads and downloadListener write to it from different threads.
     */
    private val downloads = ConcurrentHashMap<Uri, Download>()
    private val downloadIndex: DownloadIndex
    private val handler: Handler

    private val trackerParameters: DefaultTrackSelector.Parameters

    private val analytics = DownloadSessionManager.getInstance()

    /**
     * The PrepareCallback from the latest startDownload call; it keeps that callback reachable and
     * supplies the request passed to analytics.
     */
    private var pendingDownload: PrepareCallback? = null
    /**
     * True between startPolling and stopPolling; pollDownloads reschedules itself only while this
     * is set.
     */
    private var started: Boolean = false

    /**
     * Set on every startDownload call and read later in onPrepared, so the value from the most
     * recent call is the one applied.
     */
    private var useDrm = true

    /**
     * Only stored and returned here; the service commands in this class name VdoDownloadService
     * directly.
     */
    private var serviceClass: Class<*>? = null

    /**
     * One preparation attempt for a single startDownload call. Its constructor starts preparation,
     * and the helper is released either after the request reaches the download service or in
     * notifyFailure.
     */
    private inner class PrepareCallback(
        private val helper: DownloadHelper,
        internal val request: com.ralronia.aegis.offline.DownloadRequest
    ) : DownloadHelper.Callback, FileDownloader.DownloadListener {

        /**
         * Fetches poster and caption side files and reports each finished file through
         * onDownloaded.
         */
        private val fileDownloader = FileDownloader()

        /**
         * Filled in onPrepared for DRM content, or lazily in buildMetadata otherwise;
         * notifyFailure passes it to analytics and may see null.
         */
        private var spec: DownloadSpec? = null

        /**
         * Non-null only after onLicenseFetched; it decides saved_offline, the licence fields in
         * the metadata and the key set attached in buildRequest.
         */
        internal var licenseResult: LicenseResult? = null

        private var licenseTask: LicenseTask? = null

        init {
            startPreparation()
        }

        /**
         * When the app targets API 34 or higher, preparation needs FOREGROUND_SERVICE_DATA_SYNC.
         * On a device running API 34+ the permission must be granted at runtime, and on any device
         * it must be declared in the manifest; otherwise the attempt fails with code 1007.
         */
        private fun startPreparation() {
            val pm = context.packageManager
            if (context.applicationInfo.targetSdkVersion >= 34) {
                if (Build.VERSION.SDK_INT >= 34) {
                    val permissionResult =
                        pm.checkPermission("android.permission.FOREGROUND_SERVICE_DATA_SYNC", context.packageName)
                    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                        reportError(1007,
                            context, "VDO_DOWNLOAD_PERMISSION_REQUIRED",
                            R.string.vdo_download_permission_required)
                        return
                    }
                }
                try {
                    val packageInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                    val permissionList = listOf<String>(*packageInfo.requestedPermissions!!)
                    if (!permissionList.contains("android.permission.FOREGROUND_SERVICE_DATA_SYNC")) {
                        reportError(1007,
                            context, "VDO_DOWNLOAD_PERMISSION_REQUIRED",
                            R.string.vdo_download_permission_required)
                        return
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    // If the package lookup fails, the error is only logged and preparation still
                    // goes ahead.
                    VdoUtils.logError(TAG, e.message)
                }
            }

            helper.prepare(this)
            fileDownloader.setListener(this)
        }

        /**
         * Builds the scrub target under the download dir from the URL's last path segment; for
         * example, a URL ending in thumbs/s1.jpg maps to <downloadDir>/scrubs/s1.jpg.
         */
        private fun scrubPath(scrubUrl: String): String {
            val scrubDir = DownloadUtil.getDownloadDir(context).toString() + File.separator + "scrubs"
            val pathSegment = Uri.parse(scrubUrl).lastPathSegment
            return scrubDir + File.separator + pathSegment
        }

        private fun hasDownload(mediaId: String): Boolean {
            // Counts only downloads marked saved offline. Through getOfflineStatuses, this check
            // also sends onMediaIdsChanged to every listener.
            return getOfflineStatuses(arrayOf(mediaId), null, true).isNotEmpty()
        }

        /**
         * An httpStatus of -1 keeps notifyFailure from adding an httpStatus field to the error
         * JSON.
         */
        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            val msg = if (e is DownloadHelper.LiveContentUnsupportedException) {
                "Downloading live content unsupported"
            } else {
                "Failed to start download"
            }
            VdoUtils.logError(TAG, msg)
            notifyFailure(1001, -1, msg)
        }

        override fun onPrepared(helper: DownloadHelper, isLive: Boolean) {
            // A non-null format means at least one track carries DRM init data, which decides
            // whether a licence is needed.
            val format = findDrmFormat(helper)
            if (format == null) {
                // content without DRM information
                try {
                    queueDownload(helper)
                } catch (e: JSONException) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e))
                }

            } else {
                // content with DRM information
                val sdkInt = Util.SDK_INT
                // Both early exits here only log; no failure is sent to listeners.
                if(sdkInt < 18) {
                    Log.e(TAG, "Downloading DRM protected content is not supported on API versions below 18")
                    return
                }
                if (!hasDrmData(format.drmInitData)) {
                    Log.e(TAG, "Downloading content where DRM scheme data is not located in the manifest is not supported")
                    return
                }
                try {
                    spec = toDownloadSpec(request)
                } catch (e: JSONException) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e))
                }

                val record: DownloadRecord
                try {
                    record = OfflineInfoBuilder(spec!!, request.downloadSelections.downloadOptions.mediaId, request.appGalleryAppId).build()
                } catch (e: Exception) {
                    if (e !is MetadataException && e !is JSONException && e !is NullPointerException) throw e
                    val metadataError = "Invalid spec: " + e.javaClass.simpleName
                    VdoUtils.logError(TAG, Log.getStackTraceString(e))
                    notifyFailure(1005, -1, metadataError)
                    return
                }

                // With useDrm false, DRM content is queued without a licence, so licenseResult
                // stays null, the metadata says saved_offline true and no key set is attached.
                if(useDrm){
                    licenseTask = LicenseTask(context, record, this, helper)
                    licenseTask!!.execute()
                }else{
                    try {
                        queueDownload(helper)
                    } catch (e: JSONException) {
                        VdoUtils.logError(TAG, Log.getStackTraceString(e))
                    }
                }
            }
        }


        /**
         * Logs the localized text for the key name, but notifies listeners with the plain resource
         * string.
         */
        private fun reportError(errorCode: Int, context: Context, errorKeyName:String, errorKey: Int) {
            VdoUtils.logError("VdoDownloadManager", "Error : $errorCode, ${PlayerUtils.getLocalizedText(context, errorKeyName, errorKey)}")
            notifyFailure(errorCode, -1, context.resources.getString(errorKey))
        }

        /**
         * Called either straight from onPrepared or after a licence arrives. The options must be
         * DownloadOptions2, or the cast throws ClassCastException.
         */
        @Throws(JSONException::class)
        private fun queueDownload(helper: DownloadHelper) {
            val options = request.downloadSelections.downloadOptions
            val dlOpt = options as DownloadOptions2
            val postPath = getPosterPath(request)
            val localStorageFolder = downloadDirectory
            val scrubUrl = dlOpt.scrubUrl
            var scrubPath: String? = null
            // A null or empty scrub URL leaves scrub_path null in the metadata.
            if (scrubUrl != null && scrubUrl.isNotEmpty()) {
                scrubPath = scrubPath(scrubUrl)
            }

            // captions
            val captions = ArrayList<Pair<String?, Caption>>()
            for(caption in dlOpt.captions){
                val captionPath = getCaptionPath(caption)
                captions.add(Pair(captionPath, caption))
            }
            // Metadata is built before track selection; a non-null licenseResult makes drmPresent
            // true.
            val extras = buildMetadata(request, postPath, localStorageFolder, captions, licenseResult != null, scrubPath)
            // When there are no periods, no tracks can be selected, so the request covers the
            // whole stream and no poster or caption files are fetched.
            if (helper.periodCount == 0) {
                VdoUtils.logInfo(TAG, "No periods found. Downloading entire stream.")
                sendDownloadRequest(helper, options.mediaId, extras)
                return
            }
            selectTracks(helper)
            sendDownloadRequest(helper, options.mediaId, extras)
            // Side files are fetched only after the request has been handed to the service, so a
            // failed prepare never leaves orphan posters or captions.
            if (dlOpt.posterUrl != null && postPath != null && postPath.isNotEmpty()) {
                fileDownloader.downloadFile(dlOpt.posterUrl, postPath, options.mediaId)
            }

            captions.forEach {pair ->
                fileDownloader.downloadFile(pair.second.url, pair.first, options.mediaId)
            }
        }

        /**
         * Replaces period 0's selections with one override per selected track, built on the
         * default tracker parameters. Track ids are split by VdoUtils into a group index and a
         * track index into period 0's track groups.
         */
        private fun selectTracks(helper: DownloadHelper) {
            helper.clearTrackSelections(0)

            val parameters = trackerParameters.buildUpon()

            val groups = helper.getTracks(0).groups
            for (i in request.downloadSelections.selectedTrackIndices) {
                val track = request.downloadSelections.downloadOptions.availableTracks[i]
                val groupIndex = VdoUtils.getGroupIndex(track.id)
                val trackIndex = VdoUtils.getTrackIndex(track.id)

                // A negative index ends selection at once, before addTrackSelection runs, so the
                // overrides gathered so far are not applied.
                if(groupIndex < 0 || trackIndex < 0) {
                    VdoUtils.logError(TAG, String.format(Locale.US, "bad index + [%d, %d]", groupIndex, trackIndex))
                    return
                }
                val group = groups[groupIndex]

                val trackType = track.type
                // Only video, audio and caption tracks get an override; any other type is skipped.
                when (trackType) {
                    Track.TYPE_VIDEO,
                    Track.TYPE_AUDIO,
                    Track.TYPE_CAPTIONS ->
                        parameters.addOverride(
                            TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
                }
            }
            helper.addTrackSelection(0, parameters.build())
        }

        /**
         * Scans every period, renderer, track group and format in order and returns the first
         * format that has DRM init data, or null if none does.
         */
        private fun findDrmFormat(helper: DownloadHelper): Format? {
            for (i in 0 until helper.periodCount) {
                val mappedTrackInfo = helper.getMappedTrackInfo(i)
                for (j in 0 until mappedTrackInfo.rendererCount) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(j)
                    for (k in 0 until trackGroups.length) {
                        val trackGroup = trackGroups[k]
                        for (trackIndex in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(trackIndex)
                            if (format.drmInitData != null) {
                                return format
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * The result is stored before queueing so that buildMetadata and buildRequest see the
         * licence.
         */
        fun onLicenseFetched(helper: DownloadHelper, result: LicenseResult) {
            this.licenseResult = result
            try {
                queueDownload(helper)
            } catch (e: JSONException) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e))
            }
        }

        /**
         * The exception's subCode is passed in the httpStatus slot, so it appears in the error
         * JSON only when it is positive.
         */
        fun onLicenseError(optionsException: OptionsException) {
            VdoUtils.logError(TAG, "Failed to fetch offline DRM license")
            notifyFailure(
                optionsException.errorCode,
                optionsException.subCode,
                optionsException.message)
        }

        /**
         * Builds the failure status and fans it out. For example, code 1001 with message "Failed
         * to start download" and httpStatus -1 gives {"message":"Failed to start download"}. If
         * ErrorMessageProvider maps the code, its dictionary text replaces that JSON.
         */
        private fun notifyFailure(code: Int, httpStatus: Int, message: String?) {
            // the attempt ends here, so its helper's media source and thread are released
            helper.release()

            var metaDataError: String? = null
            try {
                val error = JSONObject()
                if (!VdoUtils.isNullOrEmpty(message)) {
                    error.put("message", message)
                }
                if (httpStatus > 0) {
                    error.put("httpStatus", httpStatus)
                }
                if (error.length() > 0) {
                    metaDataError = error.toString()
                }
            } catch (e: JSONException) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e))
            }

            val codes = ErrorMessageProvider.getInstance(context).getErrorMessages()
            val dictionary = ErrorMessageProvider.getInstance(context).getDictionary()
            metaDataError = if (codes.containsKey(code)) {
                dictionary[(codes[code] as ErrorKey).key] as String?
            } else {
                metaDataError
            }
            val options = this.request.downloadSelections.downloadOptions
            // The last argument records whether a saved-offline download already exists for this
            // media id.
            val status = DownloadStatus.createForFailed(options.mediaInfo, null, code, metaDataError, 0,
                    System.currentTimeMillis(), 0, -1, 0, null, hasDownload(options.mediaId))

            for (listener in listeners) {
                listener.onFailed(this.request.downloadSelections.downloadOptions.mediaId, status)
            }

            analytics.onDownloadStatusUpdated(context, status, "downloadError", spec, this.request, downloadDirectory)
        }

        /**
         * The foreground flag comes from isForeground. The helper is released only when the send
         * succeeds; a send exception is reported to CacheStore.
         */
        private fun sendDownloadRequest(helper: DownloadHelper, mediaId: String, extras: JSONObject) {
            val downloadRequest = buildRequest(helper, mediaId, extras)
            try {
                val isFg = isForeground()
                DownloadService.sendAddDownload(context, VdoDownloadService::class.java, downloadRequest, isFg)
                helper.release()
            } catch (ex: Exception) {
                // exception while sending download request to service
                CacheStore.getInstance(context).report(ex, null,true)
            }

        }

        /**
         * The exoplayer subfolder of the download dir; it is written into the metadata and passed
         * to analytics.
         */
        private val downloadDirectory: String
            get() = DownloadUtil.getDownloadDir(context).toString() + File.separator + "exoplayer"

        /**
         * Returns null when there is no poster URL. org.json's put with a null value drops the
         * key, so the stored metadata then has no posterPath.
         */
        private fun getPosterPath(request: com.ralronia.aegis.offline.DownloadRequest): String? {
            val dlOpt = request.downloadSelections.downloadOptions as DownloadOptions2
            if (dlOpt.posterUrl == null) {
                return null
            }
            val postDir = DownloadUtil.getDownloadDir(context).toString() + File.separator + "posters"
            val pathSegment = Uri.parse(dlOpt.posterUrl).lastPathSegment
            return postDir + File.separator + pathSegment
        }

        /**
         * Same layout as posters: <downloadDir>/captions/<last path segment of the caption URL>.
         */
        private fun getCaptionPath(caption: Caption) : String {
            val captionDir = DownloadUtil.getDownloadDir(context).toString() + File.separator + "captions"
            val pathSegment = Uri.parse(caption.url).lastPathSegment
            return captionDir + File.separator + pathSegment
        }

        // FileDownloader.DownloadListener
        override fun onDownloaded(mediaId: String) {
            // Finds the finished file's download by media id in the tracked map. If the download
            // has not reached the map yet, nothing is reported.
            val download = downloads.values.firstOrNull {
                it.request.toMediaItem().mediaId == mediaId
            }
            if (download == null) return
            for (listener in listeners) {
                listener.onStatusChangedWithError(DownloadStatus.getDownloadStatus(download), null)
            }
            analytics.onDownloadUpdated(context, download, "downloadChanged", null)
        }

        /**
         * Builds the JSON stored as the download request's data; deleteDownloadFiles reads
         * posterPath back from it. If a put fails, the keys added so far are still returned.
         */
        @Throws(JSONException::class)
        private fun buildMetadata(request: com.ralronia.aegis.offline.DownloadRequest, posterPath: String?,
                                  localStorageFolder: String, captions: List<Pair<String?, Caption>>, drmPresent: Boolean, scrubPath: String?): JSONObject {
            val json = JSONObject()

            // The DRM branch of onPrepared sets spec; content without DRM gets it here.
            if (spec == null) spec = toDownloadSpec(request)
            val dlspec = spec!!.toJson()
            val captionArray = JSONArray()
            captions.forEach{pair ->
                val captionJson = JSONObject()
                captionJson.put("caption_path", pair.first)
                captionJson.put("caption_info", Caption.toJSON(pair.second))
                captionArray.put(captionJson)
            }
            try {
                json.put("title", request.downloadSelections.downloadOptions.mediaInfo.title)
                json.put("displayTitle", request.notificationTitle)
                json.put("description", request.downloadSelections.downloadOptions.mediaInfo.description)
                json.put("displayDescription", request.notificationDescription)
                json.put("posterPath", posterPath)
                json.put("dlspec", dlspec)
                json.put("localStorageFolder", localStorageFolder)
                // saved_offline is true exactly when no licence was fetched for this request.
                json.put("saved_offline", !drmPresent)
                json.put("scrub_path", scrubPath)
                json.put("captions", captionArray)
                if (licenseResult != null) {
                    if (licenseResult!!.securityLevel != null) {
                        json.put("securityLevel", licenseResult!!.securityLevel)
                    }
                    if (licenseResult!!.accessStatus != null) {
                        json.put("annotationCode", licenseResult!!.accessStatus)
                    }
                    // Licence fields are added only when a licence was fetched; security level and
                    // access status are included only when they are non-null.
                    json.put("external_display", licenseResult!!.isOfflineAllowed)
                }
            } catch (e: JSONException) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e))
            }

            return json
        }

        /**
         * True only when at least one scheme carries its data in the manifest; content whose
         * scheme data is absent there is refused in onPrepared.
         */
        private fun hasDrmData(drmInitData: DrmInitData?): Boolean {
            if (drmInitData == null) {
                return false
            }
            for (i in 0 until drmInitData.schemeDataCount) {
                val schemeData = drmInitData[i]
                if (schemeData.hasData()) {
                    return true
                }
            }
            return false
        }

        private fun buildRequest(
            downloadHelper: DownloadHelper, mediaId: String,
            extras: JSONObject
        ): DownloadRequest {
            // The metadata travels as UTF-8 bytes in the request's data field.
            var downloadRequest = downloadHelper.getDownloadRequest(mediaId, extras.toString().toByteArray(Charsets.UTF_8))
            if(licenseResult != null){
                // Attaching the licence key set lets releaseLicense find and release it when the
                // download is removed.
                downloadRequest = downloadRequest.copyWithKeySetId(licenseResult!!.keySet)
            }
            return downloadRequest
        }
    }

    // fetches offline licence in the background
    private class LicenseTask(
        context: Context,
        private val record: DownloadRecord,
        private val callback: PrepareCallback,
        private val helper: DownloadHelper
    ) : AsyncTask<Void, Void, Void?>() {

        /**
         * A weak reference, so the pending task does not keep the context alive.
         */
        private var contextRef: WeakReference<Context>? = WeakReference(context)
        private var licenseResult: LicenseResult? = null
        private var error: OptionsException? = null

        /**
         * Runs fetchLicense off the main thread. The listener stores either a result or an error,
         * and notifyResult reads them once the background work returns.
         */
        override fun doInBackground(vararg voids: Void?): Void? {
            val helper = OfflineLicenseHelper2(contextRef?.get(), record, object: OfflineLicenseHelper2.LicenseListener {
                override fun onLicense(result: LicenseResult) {
                    licenseResult = result
                }

                override fun onError(e: OptionsException) {
                    error = e
                }
            })

            helper.fetchLicense()
            return null
        }

        /**
         * onPostExecute runs on the main thread, so the callback queues the download there.
         */
        override fun onPostExecute(aVoid: Void?) {
            notifyResult()
        }

        /**
         * An error takes precedence over a result. A result without a key set triggers no callback
         * at all.
         */
        private fun notifyResult() {
            val exception = error
            if (exception != null) {
                callback.onLicenseError(exception)
                return
            }
            val result = licenseResult
            if (result != null) {
                if (result.keySet != null) {
                    callback.onLicenseFetched(helper, result)
                }
            }
            contextRef = null
        }
    }

    interface DownloadListener {
        fun onStatusChanged(status: DownloadStatus)
        fun onStatusChangedWithError(status: DownloadStatus, finalException: Exception?)

        fun onMediaIdsChanged(mediaIds: Set<String>)
        fun onFailed(mediaId: String, status: DownloadStatus)
    }

    /**
     * Fills the map from the persisted index. The cursor is closed by use; on an IOException the
     * map keeps whatever was loaded before the failure.
     */
    private fun loadDownloads() {
        try {
            downloadIndex.getDownloads().use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download = loadedDownloads.download
                    downloads[download.request.uri] = download
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Failed to refresh downloads", e)
        }

    }

    /**
     * started is set before the first poll so that pollDownloads schedules the next one.
     */
    private fun startPolling() {
        started = true
        pollDownloads()
    }

    private fun stopPolling() {
        started = false
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Polls the download manager's current downloads rather than the map, and reports each one to
     * every listener. Removing pending callbacks before posting keeps at most one poll queued.
     */
    private fun pollDownloads() {
        for (download in Assertions.checkNotNull(DownloadUtil.getDownloadManager(context)).currentDownloads) {
            for (listener in listeners) {
                listener.onStatusChangedWithError(DownloadStatus.getDownloadStatus(download), null)
            }
        }

        if (started) {
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ pollDownloads() }, PROGRESS_POLLING_INTERVAL_MS)
        }
    }

    /**
     * Polling stops once the last listener is removed; a null listener only triggers that check.
     */
    fun removeListener(listener: DownloadListener?) {
        if (listener != null) {
            listeners.remove(listener)
        }
        if (started && listeners.isEmpty()) stopPolling()
    }

    /**
     * If the download service is running, its own foreground state decides; otherwise the app's
     * foreground state does. The result is passed as the foreground flag of DownloadService
     * commands.
     */
    private fun isForeground(): Boolean {
        val serviceState = getServiceState(context)
        val isAppForeground = PlayerUtils.isAppInForeground()
        if (!serviceState.first) return isAppForeground
        return serviceState.second
    }

    /**
     * Setting STOP_REASON_NONE lets the download manager resume the download. Failures to reach
     * the service are reported, not thrown.
     */
    fun clearStopReason(downloadId: String) {
        try {
            val isFg = isForeground()
            DownloadService.sendSetStopReason(context, VdoDownloadService::class.java, downloadId, Download.STOP_REASON_NONE, isFg)
        } catch (e: Exception) {
            CacheStore.getInstance(context).report(e, null, true)
        }

    }

    /**
     * In media3, any stop reason other than STOP_REASON_NONE keeps the download from running.
     */
    fun setStopReason(downloadId: String) {
        try {
            val isFg = isForeground()
            DownloadService.sendSetStopReason(context, VdoDownloadService::class.java, downloadId, 1, isFg)
        } catch (e: Exception) {
            CacheStore.getInstance(context).report(e, null, true)
        }
    }

    fun getServiceClass(): Class<*>? {
        return serviceClass
    }

    /**
     * Side files are deleted first, using the in-memory map, so they are removed even when the
     * index no longer has the download.
     */
    @Throws(IOException::class)
    fun removeDownload(downloadId: String) {
        deleteDownloadFiles(downloadId)
        val download = getDownload(downloadId) ?: return
        val status = DownloadStatus.getDownloadStatus(download)
        val localStorageFolder = status.localStorageFolder
        // A download stored under the default download dir is removed through the shared manager.
        // Anything else goes through the manager of its folder, obtained on the main thread.
        if(localStorageFolder != null && localStorageFolder.contains(DownloadUtil.getDownloadDir(context).absolutePath)){
            DownloadUtil.getDownloadManager(context)!!.removeDownload(downloadId)
            // After removal, the saved key set is passed to releaseLicense via
            // OfflineLicenseHelper2.
            releaseLicense(download)
            return
        }

        // The main-thread block registers downloadListener on the created manager, so its removal
        // still updates the map and listeners.
        Handler(Looper.getMainLooper()).post {
            val downloadManager = DownloadUtil.createDownloadManager(context, download.request)!!
            downloadManager.addListener(downloadListener)
            downloadManager.removeDownload(downloadId)
            releaseLicense(download)
        }
    }

    /**
     * Deletes the poster and caption files of the first tracked download whose MediaItem id
     * matches. A missing posterPath throws JSONException, which is logged, and captions are still
     * deleted. A file that delete cannot remove is skipped silently.
     */
    private fun deleteDownloadFiles(mediaId: String) {
        //download matching mediaId

        for(download in downloads.entries){
            val downloadRequest = download.value.request
            val requestedMediaId = downloadRequest.toMediaItem().mediaId
            if(requestedMediaId != mediaId){
                continue
            }

            // delete poster
            try {
                val json = JSONObject(String(downloadRequest.data, Charsets.UTF_8))
                val poster = File(json.getString("posterPath"))

                val posterDeleted = poster.delete()
                if(posterDeleted){
                    VdoUtils.logInfo(TAG, String.format("Poster for mediaId %s is deleted", mediaId))
                }
            }catch (e: JSONException){
                VdoUtils.logError(TAG, Log.getStackTraceString(e))
            }

            // delete captions
            val captions = DownloadUtil.getCaptionPaths(downloadRequest)
            for(caption in captions){
                val file = File(caption)
                val deleted = file.delete()
                if(deleted){
                    VdoUtils.logInfo(TAG, String.format(
                        "Caption %s for mediaId %s is deleted", Uri.parse(caption).lastPathSegment, mediaId
                    ))
                }
            }
            break
        }
    }

    /**
     * Registering the first listener starts polling; later registrations leave it running.
     */
    fun addListener(listener: DownloadListener) {
        listeners.add(listener)
        if (!started) startPolling()
    }

    fun setServiceClass(serviceClass: Class<*>?) {
        this.serviceClass = serviceClass
    }

    /**
     * Any existing download for the same URI that has not failed is removed first; a failed one
     * stays until the manager replaces it. Creating the PrepareCallback starts preparation at
     * once.
     */
    fun startDownload(item: MediaItem, factory: RenderersFactory,
                      request: com.ralronia.aegis.offline.DownloadRequest, useDrm: Boolean){
        this.useDrm = useDrm
        val download = downloads[item.localConfiguration!!.uri]
        if (download != null && download.state != Download.STATE_FAILED) {
            val id = download.request.id
            try {
                removeDownload(id)
            } catch (e: IOException) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e))
            }
        }
        val helper = DownloadHelper.forMediaItem(context, item, factory, httpDataSourceFactory)
        pendingDownload = PrepareCallback(helper, request)
    }

    /**
     * Reads the persisted index, not the in-memory map.
     */
    @Throws(IOException::class)
    fun getDownload(downloadId: String): Download? {
        return downloadIndex.getDownload(downloadId)
    }

    /**
     * Null or empty statuses return the live map itself, not a copy. Otherwise it keeps downloads
     * whose status is in the array; for [2, 3], a download with status 3 is kept once, and
     * repeated states just overwrite the same key.
     */
    private fun filterByStatus(statuses: IntArray?): ConcurrentHashMap<Uri, Download> {
        if (statuses == null || statuses.isEmpty()) return downloads
        val filteredDownloads = ConcurrentHashMap<Uri, Download>()
        for (state in statuses) {
            for ((_, download) in downloads) {
                val status = DownloadStatus.getDownloadStatus(download)
                if (status.status == state) {
                    filteredDownloads[download.request.uri] = download
                }
            }
        }
        return filteredDownloads
    }

    /**
     * Keeps downloads whose saved-offline flag equals isOffline and, when mediaIds is given, whose
     * media id is listed. Every listener is then sent the matched ids, even when that set is
     * empty.
     */
    fun getOfflineStatuses(mediaIds: Array<String>?, statuses: IntArray?, isOffline: Boolean): List<DownloadStatus> {
        val filteredDownloads = filterByStatus(statuses)
        val downloadStatuses = ArrayList<DownloadStatus>()
        val mediaIdsChanged = HashSet<String>()
        for ((_, download) in filteredDownloads) {
            // filter by offline flag
            val status = DownloadStatus.getDownloadStatus(download)
            if (status.isSavedOffline != isOffline) {
                continue
            }
            // filter by mediaId
            if(mediaIds != null && !mediaIds.contains(status.mediaInfo.mediaId)){
                continue
            }

            downloadStatuses.add(status)
            mediaIdsChanged.add(status.mediaInfo.mediaId)
        }
        for (listener in listeners) {
            listener.onMediaIdsChanged(mediaIdsChanged)
        }
        return downloadStatuses
    }

    /**
     * The same as getOfflineStatuses, without the saved-offline filter.
     */
    fun getStatuses(mediaIds: Array<String>?, statuses: IntArray?): List<DownloadStatus> {
        val filteredDownloads = filterByStatus(statuses)
        val downloadStatuses = ArrayList<DownloadStatus>()
        val mediaIdsChanged = HashSet<String>()
        for ((_, download) in filteredDownloads) {
            val status = DownloadStatus.getDownloadStatus(download)
            // filter by mediaId
            if(mediaIds != null && !mediaIds.contains(status.mediaInfo.mediaId)){
                continue
            }
            downloadStatuses.add(status)
            mediaIdsChanged.add(status.mediaInfo.mediaId)
        }

        for(listener in listeners) {
            listener.onMediaIdsChanged(mediaIdsChanged)
        }

        return downloadStatuses
    }

    /**
     * Declared above the init block so that it is initialized before init registers it; Kotlin
     * runs property initializers and init blocks in declaration order.
     */
    private val downloadListener = object : DownloadManager.Listener {
        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?
        ) {
            downloads[download.request.uri] = download
            val status = DownloadStatus.getDownloadStatus(download)
            for (listener in listeners) {
                listener.onStatusChangedWithError(status, finalException)
            }

            // pendingDownload holds the request from the most recent startDownload call, whichever
            // download changed.
            analytics.onDownloadUpdated(context, download, "downloadChanged", pendingDownload?.request)
        }

        override fun onDownloadRemoved(
            downloadManager: DownloadManager,
            download: Download) {
            downloads.remove(download.request.uri)
            for (listener in listeners) {
                listener.onStatusChanged(DownloadStatus.getDownloadStatus(download))
            }

            analytics.onDownloadUpdated(context, download, "downloadRemoved", null)
        }
    }

    /**
     * Assigns the vals declared without an initializer, registers the listener and loads the index
     * off the main thread. Events that arrive before loading ends go into the same concurrent map.
     */
    init {
        trackerParameters = DownloadHelper.getDefaultTrackSelectorParameters(context)
        manager.addListener(downloadListener)
        downloadIndex = manager.downloadIndex
        this.handler = Handler(Looper.getMainLooper())
        AsyncTask.execute { loadDownloads() }
    }

    /**
     * Rebuilds the spec and record from the stored download, using the request id as the media id.
     * Build errors of the three listed kinds are logged and end the release; any other exception
     * is rethrown.
     */
    private fun releaseLicense(download: Download){
        // A download saved without a licence has no key set to release.
        if (download.request.keySetId == null) return
        val spec = DownloadSpec.fromDownload(download, context)
        val record: DownloadRecord
        try {
            record = OfflineInfoBuilder(spec, download.request.id, null).build()
        } catch (e: Exception) {
            if (e !is MetadataException && e !is JSONException && e !is NullPointerException) throw e
            VdoUtils.logError(TAG, Log.getStackTraceString(e))
            return
        }
        val drmHelper =
            OfflineLicenseHelper2(context, record)
        try {
            drmHelper.releaseLicense(download.request.keySetId)
        } catch (e: DrmSession.DrmSessionException) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e))
        } catch (e: JSONException) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e))
        }
    }

    companion object {
        private const val TAG = "DownloadTracker"
        private const val PROGRESS_POLLING_INTERVAL_MS = 1000L


        // Returns whether the download service is running and whether it runs in the foreground.
        private fun getServiceState(context: Context): Pair<Boolean, Boolean> {
            // On recent Android versions, getRunningServices lists only the calling app's own
            // services, which covers this lookup of VdoDownloadService by class name.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in am.getRunningServices(Integer.MAX_VALUE)) {
                if (VdoDownloadService::class.java.name == service.service.className) {
                    return if(service.foreground
                    ) Pair(true, true) else Pair(true, false)
                }
            }
            return Pair(false, false)
        }


        @Throws(JSONException::class)
        private fun toDownloadSpec(request: com.ralronia.aegis.offline.DownloadRequest): DownloadSpec? {
            val options = request.downloadSelections.downloadOptions as DownloadOptions2
            val tracksJson = JSONObject()
            val trackIds = JSONArray()
            for (i in request.downloadSelections.selectedTrackIndices) {
                val track = options.availableTracks[i]
                when (track.type) {
                    Track.TYPE_AUDIO -> trackIds.put(track.id)
                    Track.TYPE_VIDEO -> trackIds.put(track.id)
                }
            }
            tracksJson.put("tids", trackIds)

            val downloadFolder = request.localStorageFolder + File.separator + options.mediaId

            val builder = DownloadSpec.SpecBuilder(
                options.mediaId,
                downloadFolder,
                "dash",
                options.metadata,
                options.manifestUrl,
                options.drmToken,
                options.licenseUrl,
                options.playbackToken,
                tracksJson.toString(),
                options.language
            )

            builder.addPosition(0, options.posterUrl)
            return builder.build()
        }
    }
}
