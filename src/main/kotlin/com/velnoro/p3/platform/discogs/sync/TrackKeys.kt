package com.velnoro.p3.platform.discogs.sync

/** Discogs track keys are shaped "<releaseId>-<trackIndex>" (see [ReleaseDetailCache.makeKey]). */
object TrackKeys {
    private val keyPattern = Regex("^(\\d+)-(\\d+)$")

    /** The release id of a track key, or null for a key of another shape. */
    fun parseReleaseId(key: String): Long? =
        keyPattern.matchEntire(key)?.groupValues?.get(1)?.toLongOrNull()
}
