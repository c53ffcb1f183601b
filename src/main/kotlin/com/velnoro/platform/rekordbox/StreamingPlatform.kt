package com.velnoro.platform.rekordbox

/** Streaming services whose tracks Rekordbox lists under a "<platform>:" folder path. */
enum class StreamingPlatform {
    SoundCloud,
    Tidal,
    Beatport,
    Beatsource,
}
