package com.ralronia.aegis.player.cache

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.ralronia.aegis.core.config.LicenseValidator
import com.ralronia.aegis.core.config.MetaFetcher
import com.ralronia.aegis.core.download.DownloadUtil
import com.ralronia.aegis.core.download2.CacheStore
import com.ralronia.aegis.core.util.MpdUtils
import com.ralronia.aegis.player.VdoInitParams
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker

/**
 * Pre-caches videos in the background: the video's meta is fetched and a unique
 * WorkManager request is enqueued per manifest URI.
 *
 * Singleton: use [getInstance] to obtain the instance.
 */
class VdoPreCacheManager private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: VdoPreCacheManager? = null

        private var config: Config = Config()

        /**
         * Returns the singleton instance of [VdoPreCacheManager].
         * Uses default [Config]; to use custom config, use getInstance(context, config).
         */
        @JvmStatic
        fun getInstance(context: Context): VdoPreCacheManager {
            return getInstance(context.applicationContext, Config())
        }

        /**
         * Returns the singleton instance; the [config] applies to the videos cached from now on.
         */
        @JvmStatic
        fun getInstance(context: Context, config: Config): VdoPreCacheManager {
            Companion.config = config
            // Double-checked locking: the unlocked read skips the lock once an instance exists,
            // and the second read inside the lock stops two racing threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: VdoPreCacheManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

    }

    private val appContext: Context = context.applicationContext

    /**
     * Lazy, so the cache data source factory is built only when the first preload is enqueued, not
     * when the manager is created.
     */
    private val cacheFactoryLazy = lazy { DownloadUtil.createCacheDataSourceFactory(appContext) }

    private val cacheLazy = lazy { DownloadUtil.getCache(appContext) }

    private fun getCacheFactory(): CacheDataSource.Factory = cacheFactoryLazy.value

    private fun getCache(): SimpleCache = cacheLazy.value

    /**
     * Pre-caches the video for the given media ID without a custom player ID.
     */
    fun cacheVideo(mediaId: String) {
        cacheVideo(mediaId, null, null)
    }

    /**
     * Pre-caches the video for the given media ID. If [customPlayerId] is non-empty, it is used for fetching metadata.
     */
    fun cacheVideo(mediaId: String, customPlayerId: String?) {
        cacheVideo(mediaId, customPlayerId, null)
    }

    /**
     * Pre-caches the video for the given media ID, custom player ID, and optional player language.
     */
    fun cacheVideo(mediaId: String, customPlayerId: String?, languageCode: String?) {
        fetchMeta(mediaId, customPlayerId, languageCode)
    }

    /**
     * Fetches the video's meta and, once it is received, schedules the preload.
     * Failures are ignored.
     */
    private fun fetchMeta(mediaId: String, customPlayerId: String?, languageCode: String?) {
        // With a custom player ID the meta URL becomes base/player/id; a null or empty ID keeps
        // the base URL.
        val baseMetaUrl = "https://meta.video-platform.example/api/meta/o/" + mediaId
        val metaUrl = if (customPlayerId.isNullOrEmpty()) baseMetaUrl
            else "$baseMetaUrl/player/$customPlayerId"
        var params = VdoInitParams.Builder()
            .setVideoId(mediaId)
            .setPlayerLanguage(languageCode)
            .build()

        val metaFetcher = MetaFetcher(appContext)
        metaFetcher.start(metaUrl, params.languageCode, params, object : MetaFetcher.MetaCallback {
            override fun onMetaReceived(token: Any, statusCode: Int, meta: String, mediaLoadDuration: Long, metaUrl: String, languageCode: String) {
                // Assumes the URL returned by the fetcher always parses with a path; a URL without
                // one throws here inside the callback.
                val responsePath = Uri.parse(metaUrl).path!!

                enqueuePreload(mediaId, meta, responsePath, languageCode)
            }

            override fun onMetaNotReceived(token: Any, statusCode: Int, response: String?, error: Throwable?, metaUrl: String, languageCode: String) {
            }

            override fun onMetaUrlFailed(token: Any?, statusCode: Int, metaUrl: String?, isCronet: Boolean, stackTrace: String?) {
            }

        })
    }

    private fun enqueuePreload(mediaId: String, metaData: String, metaUrl: String, languageCode: String) {
        val validator = LicenseValidator(metaData)
        val sources = validator.getSources()
        // No sources or no manifest URL means nothing is scheduled, silently, like the failure
        // callbacks.
        if (sources.isNullOrEmpty()) return
        val manifestUrl = validator.getDashManifest() ?: return
        // An empty manifest URL counts as absent, so only a written manifest file can then make
        // the preload go ahead.
        val manifestUri = if (manifestUrl.isNotEmpty()) Uri.parse(manifestUrl) else null
        val option = validator.toPlayerOption(mediaId, null)
        // A locally written manifest is preferred; the URL from the meta is the fallback
        val writtenUri = try {
            MpdUtils.writeManifestFile(appContext, mediaId, metaData)
        } catch (e: Exception) {
            // A failed manifest write falls back to the meta's manifest URL instead of dropping
            // the preload.
            null
        }
        val finalManifestUri = writtenUri ?: manifestUri
        if (finalManifestUri != null) {
            val workRequest = VideoPreloadWorker.buildRequest(
                getCacheFactory(),
                getCache(),
                mediaId,
                finalManifestUri,
                metaData,
                metaUrl,
                languageCode,
                option!!,
                config
            )
            // The work name is the manifest URI, and KEEP leaves a pending or running request with
            // the same name in place, so repeated calls for one video schedule it once.
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                finalManifestUri.toString(),
                ExistingWorkPolicy.KEEP,
                workRequest
            )
        }
    }

    /**
     * Deletes the cached content.
     */
    fun clearCache() {
        // Clears the downloaded media cache and then the CacheStore entries together.
        DownloadUtil.deleteCache(appContext)
        CacheStore.getInstance(appContext).clear()
    }
}
