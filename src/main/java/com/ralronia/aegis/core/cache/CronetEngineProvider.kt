/*
 * Builds one CronetEngine from the application context with Brotli, HTTP/2, QUIC, a custom user
 * agent and an in-memory HTTP cache. If the build throws, cronetEngine stays null, so callers must
 * null-check it before use.
 */
package com.ralronia.aegis.core.cache

import android.content.Context
import org.chromium.net.CronetEngine

class CronetEngineProvider(context: Context) {
    var cronetEngine: CronetEngine? = null
        private set

    companion object {
        /**
         * Maximum size of the in-memory HTTP cache, in bytes, as the Cronet builder expects.
         */
        private const val HTTP_CACHE_DIR_SIZE = 1024L
    }

    init {
        val cronetUserAgent = UserAgent.buildUserAgent(false)
        try {
            cronetEngine = CronetEngine.Builder(context.applicationContext)
                .enableBrotli(true)
                .enableHttp2(true)
                .enableQuic(true)
                .setUserAgent(cronetUserAgent)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_IN_MEMORY, HTTP_CACHE_DIR_SIZE)
                .build()
        } catch (cause: Throwable) {
            // if cronet fails to load, do not create cronet engine.
            cronetEngine = null
        }
    }
}
