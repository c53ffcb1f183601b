package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.logging.Logger2
import kotlin.math.abs

private const val TAG = "TrackEntanglementMatcher"

/**
 * Disambiguates between multiple existing [TrackEntity] candidates for one incoming source track.
 *
 * Disambiguation strategy (in priority order):
 *  1. Duration match ±[DURATION_TOLERANCE_SECONDS] s.
 *
 * When disambiguation is not possible the candidate returned is the first element of the list and a
 * warning is logged.
 */
@Deprecated("Replaced by TrackSimilarityScorer-based entanglement. No callers remain.")
internal object TrackEntanglementMatcher {

    private const val DURATION_TOLERANCE_SECONDS = 2

    private val logger: Logger2
        get() = Logger2.getInstance()

    /**
     * Selects the most likely canonical [TrackEntity] from [candidates] for the given [incoming] source track.
     * [candidates] must not be empty.
     */
    @Suppress("unused")
    fun pickBest(incoming: SourcedTrack, candidates: List<TrackEntity>): TrackEntity {
        require(candidates.isNotEmpty()) { "candidates must not be empty" }

        // A lone candidate is returned without any duration check, even if its duration is far
        // off.
        if (candidates.size == 1) return candidates[0]

        return disambiguateByDuration(incoming, candidates)
    }

    private fun disambiguateByDuration(incoming: SourcedTrack, candidates: List<TrackEntity>): TrackEntity {
        val incomingDurationSec = incoming.trackInfo.duration
        // A null, zero or negative incoming duration skips matching and falls through to the
        // first-candidate fallback.
        if (incomingDurationSec != null && incomingDurationSec > 0) {
            val durationMatches = candidates.filter { track ->
                val existingSec = track.durationSeconds
                // Candidates without a positive duration never match. The tolerance is inclusive:
                // an incoming 200 s matches 198 through 202 s.
                existingSec != null && existingSec > 0 &&
                    abs(existingSec - incomingDurationSec) <= DURATION_TOLERANCE_SECONDS
            }
            if (durationMatches.size == 1) {
                logger.debug(TAG) { "Disambiguated '${incoming.trackInfo.title}' by duration: matched trackId=${durationMatches[0].trackId} (${durationMatches[0].durationSeconds}s ≈ ${incomingDurationSec}s, ${candidates.size} candidates)" }
                return durationMatches[0]
            }
            // Ties are broken by list order alone, so the caller's ordering decides the winner.
            if (durationMatches.size > 1) {
                logger.warn(TAG) { "Multiple duration matches for '${incoming.trackInfo.title}' (${incomingDurationSec}s, ${candidates.size} candidates, ${durationMatches.size} within tolerance) — using first match trackId=${durationMatches[0].trackId}" }
                return durationMatches[0]
            }
        }

        // Also reached when the incoming duration is usable but no candidate falls within
        // tolerance.
        logger.warn(TAG) { "Could not disambiguate '${incoming.trackInfo.title}' (${candidates.size} candidates, incoming duration=${incoming.trackInfo.duration}) — using first match trackId=${candidates[0].trackId}" }
        return candidates[0]
    }
}
