package com.ralronia.aegis.player.cache

/** Pre-cache settings: [cacheSize] is how much of a video to cache, in MB. */
class Config {
    /**
     * Defaults to 50, so 50 MB of a video when it is not set.
     */
    var cacheSize: Long = 50
}
