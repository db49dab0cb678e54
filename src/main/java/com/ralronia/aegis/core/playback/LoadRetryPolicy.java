package com.ralronia.aegis.core.playback;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * load error retry policy used for media sources in online playback.
 * <p>
 * {@link ParserException}, {@link FileNotFoundException}, cleartext-not-permitted errors,
 * unexpected loader errors and position-out-of-range errors are not retried. Any other load
 * error is retried with a delay that grows by one second per attempt, up to 5 sec.
 * <p>
 * Fallback: if another location is available, the failing one is excluded for 5 min; otherwise,
 * if another track is available, the failing one is excluded for 1 min.
 */
public class LoadRetryPolicy implements LoadErrorHandlingPolicy  {

    @Override
    public int getMinimumLoadableRetryCount(int type) {
        // Progressive live loads get at least 6 retries. All other types get 3.
        if (type == C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE) {
            return 6;
        }
        return 3;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        IOException exception = loadErrorInfo.exception;

        // non-retriable error, report immediately
        if (exception instanceof ParserException                // invalid m3u8 or media
                || exception instanceof FileNotFoundException
                || exception instanceof HttpDataSource.CleartextNotPermittedException
                || exception instanceof Loader.UnexpectedLoaderException
                || DataSourceException.isCausedByPositionOutOfRange(exception)
        ) {
            return C.TIME_UNSET;
        }

        // anything else constitutes retriable error
        return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
    }

    @Override
    public FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo) {
        // A location fallback is preferred over a track fallback. Returning null means no
        // fallback, leaving only the retries.
        if (fallbackOptions.isFallbackAvailable(FALLBACK_TYPE_LOCATION)) {
            return new FallbackSelection(FALLBACK_TYPE_LOCATION, 5*60*1000);
        }
        if (fallbackOptions.isFallbackAvailable(FALLBACK_TYPE_TRACK)) {
            return new FallbackSelection(FALLBACK_TYPE_TRACK, 60 * 1000);
        }
        return null;
    }
}
