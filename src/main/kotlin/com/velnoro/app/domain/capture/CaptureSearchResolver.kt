/*
 * Turns a capture's platform-search pick into a saved track and links that track back to the
 * capture. resolveCapture picks a candidate, maps it to a SearchContext and hands it to
 * resolveFromSearchResult. That method saves through SearchResultSaver under the SavedFromCapture
 * inbox, then records the link in CaptureRepository. Every failure comes back as a Left, either
 * the saver's own or a bare Marker after a warning.
 */
package com.velnoro.app.domain.capture

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.search.SearchContext
import com.velnoro.platform.search.SearchFilingInbox
import com.velnoro.platform.search.SearchResultSaver

/**
 * Resolves a platform-search result for a capture: saves the chosen candidate,
 * then links the resulting track row to the capture.
 */
class CaptureSearchResolver(
    private val searchService: SearchResultSaver,
    private val tracker: CaptureRepository,
    private val logger: Logger2,
) {
    suspend fun resolveCapture(
        captureId: String,
        primaryCandidate: CapturePlatformSearchCandidate,
        allCandidates: List<CapturePlatformSearchCandidate>,
    ): Either<Marker, Long> {
        // The chosen candidate, not necessarily the primary one, is what gets mapped, although the
        // warning below names the primary's platform.
        val chosen = CandidateSelector.withArtwork(primaryCandidate, allCandidates)
        val result = CaptureMatcher.toSearchResult(chosen)
            ?: run {
                // If the chosen candidate cannot be mapped, nothing is saved or linked.
                logger.warn("ResolveCaptureFromSearch") { describeUnmappedCandidate(primaryCandidate) }
                return Marker.left()
            }
        return resolveFromSearchResult(captureId, result)
    }

    /**
     * When expectedType is null, it is passed to the saver as a null targetType.
     */
    suspend fun resolveFromSearchResult(
        captureId: String,
        searchResult: SearchContext,
        expectedType: SourceType? = null,
    ): Either<Marker, Long> {
        val saveResult = searchService.saveSearchResult(
            searchContext = searchResult,
            inbox = SearchFilingInbox.SavedFromCapture,
            targetType = expectedType,
        )

        // A Left from the saver is returned unchanged, so callers see its own Marker rather than a
        // generic one.
        val trackId = when (saveResult) {
            is Either.Left -> return saveResult
            is Either.Right -> saveResult.value
        }

        // A save can succeed yet yield no id; that is treated as a failure, and the capture stays
        // unlinked.
        if (trackId == null) {
            logger.warn("ResolveCaptureFromSearch") { describeMissingTrack(captureId) }
            return Marker.left()
        }

        // The link is written only after a non-null id exists, and the id is returned to the
        // caller.
        tracker.linkTrackToCapture(captureId, trackId)
        return trackId.right()
    }

    private companion object {
        private fun describeUnmappedCandidate(candidate: CapturePlatformSearchCandidate): String =
            "Cannot map capture candidate to searchable result (platform=${candidate.platform})"

        private fun describeMissingTrack(captureId: String): String =
            "Saved search result for capture $captureId but track id was unavailable"
    }
}
