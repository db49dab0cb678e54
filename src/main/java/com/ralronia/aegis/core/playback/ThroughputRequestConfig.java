/*
 * Supplies CMCD request settings that report the measured throughput, unchanged, as the requested
 * maximum throughput.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.exoplayer.upstream.CmcdConfiguration;

class ThroughputRequestConfig implements CmcdConfiguration.RequestConfig {
    final PlayerManager playerManager;

    ThroughputRequestConfig(PlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    @Override
    public int getRequestedMaximumThroughputKbps(int throughputKbps) {
        return throughputKbps;
    }
}
