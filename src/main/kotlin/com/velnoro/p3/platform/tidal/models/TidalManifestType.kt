package com.velnoro.p3.platform.tidal.models

/**
 * Kind of adaptive playback manifest asked of TIDAL; [apiValue] is the `manifestType` query value.
 */
enum class TidalManifestType(val apiValue: String) {
    Dash("MPEG_DASH"),
    Hls("HLS"),
}
