package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.matchcache.MatchAssertionOrigin
import com.velnoro.p3.platform.matchcache.MatchAttemptSubmitter
import com.velnoro.p3.platform.matchcache.MatchEvidence
import com.velnoro.p3.platform.matchcache.MatchEvidence.MatchAssertion
import com.velnoro.p3.platform.matchcache.MatchEvidence.SearchAttempt
import com.velnoro.p3.platform.matchcache.SearchAttemptOutcome
import com.velnoro.p3.platform.matchcache.SearchAttemptOutcome.ERROR
import com.velnoro.p3.platform.matchcache.SearchAttemptOutcome.MATCH_FOUND
import com.velnoro.p3.platform.matchcache.SearchAttemptOutcome.NO_MATCH
import com.velnoro.p3.platform.matchcache.SearchPass
import com.velnoro.p3.platform.matchcache.TrackKey

/**
 * Stateless factory for [MatchEvidence] objects and the write path to the match cache.
 *
 * ### Evidence model
 * Sparse tuples only:
 *  - [MatchEvidence.SearchAttempt] + [SearchAttemptOutcome.NO_MATCH]: platform *X* was searched
 *    for track *A* (and found nothing).
 *  - [MatchEvidence.SearchAttempt] + [SearchAttemptOutcome.MATCH_FOUND]: *X* found a track for *A*.
 *  - [MatchEvidence.MatchAssertion] + [MatchAssertionOrigin.SEARCH_CONFIRMED]: a confirmed match
 *    between *A* and the track found on *X*.
 */
object MatchCacheBridge {

    /**
     * Derives a [TrackKey] for [track] for use as [MatchEvidence.SearchAttempt.subject].
     *
     * Priority:
     * 1. First source with a non-[SourceType.Tangle] type that supports global IDs and a
     *    non-blank [idAtSource] → [TrackKey.Global] `(sourceType, idAtSource)`.
     * 2. First local source with a non-null [sourceTrackId]
     *    → [TrackKey.Local] `(id, sourceType)`.
     * 3. Returns `null` when neither is available.
     */
    fun trackKey(track: EntangledTrack): TrackKey? =
        track.sources2.firstNotNullOfOrNull{ source ->
            if (source.source.type == SourceType.Tangle) return@firstNotNullOfOrNull null
            // Only platforms with global IDs qualify, and blank IDs are skipped so the search can
            // fall through to a local key.
            if (source.source.type.supportsGlobalIds())
                source.idAtSource?.takeIf { !it.isBlank() }
                    ?.let { TrackKey.Global(source.source.type, it) }
            else null
        }
        ?: track.sources2.firstNotNullOfOrNull{ source ->
            val localId = source.sourceTrackId
            // This fallback runs only when no source yields a global key, so a global key wins
            // even if a local source is listed earlier.
            if (source.source.type.isLocal() && localId != null)
                TrackKey.Local(localId, source.source.type)
            else null
        }

    /**
     * Builds the sparse evidence tuples for one completed source match.
     *
     * The resulting list contains:
     * - Exactly one [MatchEvidence.SearchAttempt]: `[subject] + [provider] + [query] → outcome`.
     * - One [MatchEvidence.MatchAssertion] **only when** all of the following hold:
     *   - [confirmed] is true,
     *   - the subject [TrackKey] is non-null, and
     *   - [match] is non-null and its ID is non-blank.
     *
     * @param query      The raw query string sent to the provider, stored as
     *   [MatchEvidence.SearchAttempt.query].
     */
    fun attempts(
        subject: TrackKey?,
        provider: SearchProvider,
        match: SearchMatch?,
        confirmed: Boolean,
        query: String,
        pass: SearchPass,
    ): List<MatchEvidence> {
        // A match whose ID cannot be read leaves id null, so the attempt is recorded as NO_MATCH
        // even though a match object was returned.
        val id = match?.let { MatchFinder.getMatchId(it) }
        // The attempt is recorded whether or not the match was confirmed, so an unconfirmed match
        // still counts as MATCH_FOUND.
        val attempt = SearchAttempt(
            subject          = subject,
            searchedPlatform = provider.sourceType,
            query            = query,
            foundTrackId     = id,
            outcome          = if (id != null) MATCH_FOUND else NO_MATCH,
            searchPass       = pass,
        )

        // MATCH_FOUND only — no-match / error cases are covered by the sparse SearchAttempt tuple.
        val assertion: MatchAssertion? =
            if (confirmed && subject != null && !id.isNullOrBlank())
                // isNullOrBlank smart-casts id to a non-null String here; the found track is keyed
                // globally on the searched platform.
                MatchAssertion(
                    left = subject,
                    right = TrackKey.Global(provider.sourceType, id),
                    origin   = MatchAssertionOrigin.SEARCH_CONFIRMED,
                )
            else null

        // The attempt always comes first; the result holds one element, or two when an assertion
        // was made.
        return listOfNotNull(attempt, assertion)
    }

    /**
     * Convenience factory for an [MatchEvidence.SearchAttempt] with outcome [SearchAttemptOutcome.ERROR].
     */
    fun errorAttempt(
        subject: TrackKey?,
        provider: SearchProvider,
        query: String,
        pass: SearchPass,
    ): SearchAttempt = SearchAttempt(
        subject          = subject,
        searchedPlatform = provider.sourceType,
        query            = query,
        outcome          = ERROR,
        searchPass       = pass,
    )

    /**
     * The write path to the match cache.
     *
     * @param evidence  Evidence from [MatchCacheBridge.attempts] — may be empty.
     */
    fun reportAttempts(evidence: List<MatchEvidence>, submitter: MatchAttemptSubmitter) {
        // Empty evidence still logs "attempts=0 assertions=0" and is still handed to the
        // submitter.
        submitter.logger.trace { evidence.attemptSummary() }
        submitter.submitInBackground(evidence)
    }

    private fun List<MatchEvidence>.attemptSummary(): String {
        val attempts = count { it is SearchAttempt }
        val assertions = count { it is MatchAssertion }
        return "[ReportAttempts] attempts=$attempts assertions=$assertions"
    }
}
