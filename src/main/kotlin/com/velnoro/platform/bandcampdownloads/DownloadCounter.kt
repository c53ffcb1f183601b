package com.velnoro.platform.bandcampdownloads

/** Counts the downloaded tracks of a release. */
interface DownloadCounter {
    /**
     * The downloaded-track count for a release placed into [artRoot].
     */
    suspend fun countTracks(artRoot: String): Int?

    /**
     * The downloaded-track count for a release placed into [artRoot], scoped by [suffix].
     */
    suspend fun countTracks(artRoot: String, suffix: String): Int?
}
