/*
 * Closed set of sound-analysis states. Only Waiting and Results carry data: an analyzing flag and
 * the similar tracks that were found.
 */
package com.velnoro.domain.sound

/** Sound-analysis status. */
sealed interface SoundAnalysisStatus {
    data object Hidden : SoundAnalysisStatus
    data object CannotAnalyze : SoundAnalysisStatus
    data class Waiting(val analyzing: Boolean) : SoundAnalysisStatus
    data object Failed : SoundAnalysisStatus
    data class Results(val tracks: List<SimilarTrackItem>) : SoundAnalysisStatus
}
