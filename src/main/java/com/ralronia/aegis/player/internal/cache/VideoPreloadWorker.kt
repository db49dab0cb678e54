/*
 * Preloads the opening part of a streaming video into a media cache as a background WorkManager
 * job, and alongside it downloads a poster image and records it with metadata in a size-bounded
 * store. The companion's buildRequest puts the cache data source factory and config in static
 * fields and packs the manifest, caption and metadata values into the request's input Data. When
 * the job runs, doWork reads those keys back, picks DASH or HLS from the manifest path, and
 * startPreload launches a download coroutine that cancels the downloader once the configured byte
 * limit is reached. doWork blocks on that coroutine before returning, while poster caching runs in
 * a separate coroutine it does not wait for.
 */
package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ralronia.aegis.core.download.DownloadUtil
import com.ralronia.aegis.core.download.FileDownloader
import com.ralronia.aegis.core.download2.CacheStore
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.player.cache.Config
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class VideoPreloadWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    /**
     * Used as the log tag for the messages written in startPreload.
     */
    private val tag = "VideoPreloadWorker"
    /**
     * Assigned by startPreload and awaited by doWork; it stays null when startPreload launched
     * nothing, and then doWork returns success without waiting.
     */
    private var preloadJob: Deferred<*>? = null

    override fun doWork(): Result {
        try {
            // These keys must match the ones written in buildRequest.
            val manifestUri = inputData.getString("manifest_uri")
            val captionUrls = inputData.getStringArray("caption_urls")
            val captionLabels = inputData.getStringArray("caption_labels")
            val captionLangs = inputData.getStringArray("caption_langs")
            val posterUrl = inputData.getString("poster_url")
            val metaData = inputData.getString("meta_data")
            val metaUrl = inputData.getString("meta_url")
            val mediaId = inputData.getString("media_id")
            val languageCode = inputData.getString("language_code")
            val isAudioOnly = inputData.getBoolean("audio_only", false)

            // Only the manifest URI is checked here; mediaId, metaData and metaUrl are asserted
            // non-null below, and a null there throws, is caught, and is reported as failure.
            if (manifestUri == null) { return Result.failure() }

            val mimeType = resolveMimeType(manifestUri.toString())
            // cacheSize is read as megabytes; startPreload converts it to bytes.
            val contentSize = config.cacheSize
            startPreload(contentSize, mediaId!!, metaData!!, metaUrl!!, languageCode, posterUrl, manifestUri, captionUrls, captionLabels, captionLangs, isAudioOnly, mimeType)
            // runBlocking holds the worker thread until the download coroutine ends, so an
            // exception thrown inside the job comes out of await and reaches the catch below.
            runBlocking { preloadJob?.await() }

            return Result.success()
        } catch (e: Exception) {
            return Result.failure()
        }
    }

    /**
     * Matching is on the ending of the URL's path, so a query string does not hide the type.
     */
    private fun resolveMimeType(manifestUrl: String) : String {
        val manifestPath = Uri.parse(manifestUrl).path ?: manifestUrl
        // Anything that is not DASH, including VIDEO_UNKNOWN, takes the HLS branch in
        // startPreload.
        when {
            manifestPath.endsWith(".mpd", ignoreCase = true) -> return MimeTypes.APPLICATION_MPD
            manifestPath.endsWith(".m3u8", ignoreCase = true) -> return MimeTypes.APPLICATION_M3U8
            else -> return MimeTypes.VIDEO_UNKNOWN
        }
    }

    /**
     * Pairs the i-th URL with the i-th language and label by position, and marks each caption as
     * WebVTT. A null labels or languages array leaves those fields unset. If either array is
     * shorter than the URLs, get throws and the item is returned without subtitles.
     */
    private fun attachSubtitles(captionUrls: Array<String>?, captionLabels: Array<String>?, captionLangs: Array<String>?, mediaItem: MediaItem): MediaItem {
        try {
            var count = 0
            val subtitles = ArrayList<MediaItem.SubtitleConfiguration>()
            captionUrls?.forEach { url ->
                val subtitle = MediaItem.SubtitleConfiguration.Builder(url.toUri())
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(captionLangs?.get(count))
                    .setLabel(captionLabels?.get(count))
                    .build()

                subtitles.add(subtitle)

                count++
            }

            // Replaces any subtitle configurations the item already had.
            return mediaItem.buildUpon()
                .setSubtitleConfigurations(subtitles)
                .build()
        } catch (e: Exception) {
            return mediaItem
        }
    }


    /**
     * Nobody waits for this coroutine, so it may still be running after doWork has returned.
     */
    private fun launchPosterCache(context: Context, posterUrl: String?, mediaId: String?, metaUrl: String?, languageCode: String?, metaData: String?) {
        GlobalScope.launch {
            val appContext = context.applicationContext
            val cacheStore = CacheStore.getInstance(appContext)
            var thumbnailFilePath = fetchPoster(appContext, posterUrl, mediaId)

            if (thumbnailFilePath != null) {
                // Evicts one oldest entry before adding whenever more than ten exist. Example: 11
                // entries become 10, and the add brings the count back to 11.
                if (cacheStore.getEntryCount() > 10) {
                    cacheStore.evictOldest(appContext)
                }
                cacheStore.addEntry(mediaId, posterUrl, thumbnailFilePath, metaUrl, languageCode, metaData)
            }
        }
    }

    /**
     * The file is named by the last path segment of the poster URL inside a posters folder, so two
     * posters with the same file name share one path.
     */
    private suspend fun fetchPoster(context: Context, posterUrl: String?, mediaId: String?): String? {
        val thumbnailDir =  DownloadUtil.getDownloadDir(context)
        val thumbnailFile = File(thumbnailDir, "posters/" + Uri.parse(posterUrl).lastPathSegment)
        val thumbnailFilePath = thumbnailFile.absolutePath

        return withContext(Dispatchers.IO) {
            var fileDownloaded = false
            val fileDownloader = FileDownloader()
            fileDownloader.setListener { fileDownloaded = true }
            fileDownloader.downloadFile(posterUrl, thumbnailFilePath, mediaId)

            // Completion is signalled only through the listener, so this polls every 100 ms on the
            // IO dispatcher until the listener sets the flag.
            while (!fileDownloaded) {
                Thread.sleep(100)
            }

            if (fileDownloaded) thumbnailFilePath else null
        }
    }

    private fun startPreload(contentSizeInMb: Long, mediaId: String, metaData: String, metaUrl: String, languageCode: String?, posterUrl: String?, manifestUrl: String?, captionUrls: Array<String>?, captionLabels: Array<String>?, captionLangs: Array<String>?, isAudioOnly: Boolean, mimeType: String) {
        // Example: a cacheSize of 20 gives 20 × 1024 × 1024 = 20,971,520 bytes.
        val maxBytesToDownload = contentSizeInMb * 1024 * 1024L

        if (manifestUrl != null) {
            try {
                val manifestUri = Uri.parse(manifestUrl)
                manifestUri?.let {
                    // The download runs in a coroutine that doWork waits for before reporting success;
                    // a failure inside it is rethrown there and reported as failure.
                    preloadJob = GlobalScope.async(Dispatchers.IO) {
                        var mediaItem = MediaItem.Builder()
                            .setUri(manifestUri)
                            .setMimeType(mimeType)
                            .build()

                        // Subtitles are attached only when there is at least one caption URL.
                        if (!captionUrls.isNullOrEmpty()) {
                            mediaItem = attachSubtitles(captionUrls, captionLabels, captionLangs, mediaItem)
                        }

                        if (mimeType == MimeTypes.APPLICATION_MPD) {
                            val downloader = DashDownloader.Factory(cacheDataSourceFactory).create(mediaItem)

                            if (!posterUrl.isNullOrEmpty()) {
                                // The poster fetch starts before the segment download and runs
                                // concurrently with it.
                                launchPosterCache(applicationContext, posterUrl, mediaId, metaUrl, languageCode, metaData)
                            }

                            try {
                                // The limit is checked on each progress report, so the cached
                                // amount can pass the limit by whatever arrived since the previous
                                // report. Only CancellationException is caught; other exceptions
                                // escape to await in doWork.
                                downloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                                    if (bytesDownloaded >= maxBytesToDownload) {
                                        downloader.cancel()
                                    }
                                }
                            }
                            catch (e: CancellationException) {
                                // expected once the size limit cancels the download
                            }
                        }
                        else {
                            // The same size-limited download as the DASH branch, built with the
                            // HLS downloader.
                            val downloader = HlsDownloader.Factory(cacheDataSourceFactory).create(mediaItem)

                            if (!posterUrl.isNullOrEmpty()) {
                                launchPosterCache(applicationContext, posterUrl, mediaId, metaUrl, languageCode, metaData)
                            }

                            try {
                                // The size check here matches the DASH branch.
                                downloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                                    if (bytesDownloaded >= maxBytesToDownload) {
                                        downloader.cancel()
                                    }
                                }
                            }
                            catch (e: CancellationException) {
                                // Unlike the DASH branch, this one logs the cancellation as an
                                // error.
                                Log.e(tag, Log.getStackTraceString(e))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Only errors from parsing or launching are caught here; failures during the
                // download surface later from await in doWork.
                Log.d(tag, e.toString())
            }
        }
    }

    //region config
    companion object {
        /**
         * Holds the cache passed to the most recent buildRequest call.
         */
        private var simpleCache: SimpleCache? = null
        private lateinit var cacheDataSourceFactory: CacheDataSource.Factory
        /**
         * Keeps the default Config until buildRequest replaces it.
         */
        private var config: Config = Config()

        fun buildRequest(
            cacheDataSourceFactory: CacheDataSource.Factory,
            cache: SimpleCache,
            mediaId: String,
            manifestUri: Uri,
            metaData: String,
            metaUrl: String,
            languageCode: String,
            playerOption: PlayerOption,
            config: Config
        ): OneTimeWorkRequest {
            // These are process-wide statics set before the request is built; a worker run in a
            // fresh process after restart sees the defaults and an uninitialized cacheDataSourceFactory,
            // which throws inside the launched job, and doWork then reports failure.
            VideoPreloadWorker.simpleCache = cache
            VideoPreloadWorker.cacheDataSourceFactory = cacheDataSourceFactory
            VideoPreloadWorker.config = config

            // The three lists are filled in the same order, so index i in each describes one
            // caption, and attachSubtitles relies on that pairing.
            var captionUrls = ArrayList<String?>()
            var captionLabels = ArrayList<String?>()
            var captionLangs = ArrayList<String>()

            playerOption.captions?.forEach {
                captionUrls.add(it.url)
                captionLabels.add(it.label)
                captionLangs.add(it.lang)
            }

            val data = Data.Builder()
                .putString("manifest_uri", manifestUri.toString())
                .putStringArray("caption_urls", captionUrls.toTypedArray())
                .putStringArray("caption_labels", captionLabels.toTypedArray())
                .putStringArray("caption_langs", captionLangs.toTypedArray())
                .putString("meta_data", metaData)
                .putString("meta_url", metaUrl)
                .putString("media_id", mediaId)
                .putString("language_code", languageCode)
                .putBoolean("audio_only", playerOption.audioOnly)
                .putString("poster_url", if (!playerOption.posters.isNullOrEmpty()) playerOption.posters!![0].url else "")
                .build()

            // Only builds the request; enqueuing it is left to the caller.
            return OneTimeWorkRequestBuilder<VideoPreloadWorker>()
                .setInputData(data)
                .build()
        }

    }
    //endregion
}
