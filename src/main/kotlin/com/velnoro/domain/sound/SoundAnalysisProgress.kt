/*
 * Immutable snapshot of background analysis: whether it is running, how many tracks are done out
 * of how many can be analyzed, and which track ids are in progress now.
 */
package com.velnoro.domain.sound

/** Playlist-wide background sound-analysis progress. */
data class SoundAnalysisProgress(
    val isRunning: Boolean,
    val analyzedCount: Int,
    val analyzableCount: Int,
    val currentTrackIds: Set<Long>,
) {
    companion object {
        /**
         * Single shared instance, so every empty() call returns the same object.
         */
        private val EMPTY = SoundAnalysisProgress(
            isRunning = false,
            analyzedCount = 0,
            analyzableCount = 0,
            currentTrackIds = emptySet(),
        )

        /** Canonical empty background-analysis progress. */
        fun empty(): SoundAnalysisProgress = EMPTY
    }
}
