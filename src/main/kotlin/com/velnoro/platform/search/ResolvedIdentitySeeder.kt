package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.matchcache.MatchLookup
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.platform.search.permalink.ResolvedMusicPermalink
import kotlin.coroutines.cancellation.CancellationException

object ResolvedIdentitySeeder {

    /**
     * Seeds the merger with the permalink's source match, plus any cached matches
     * found for [requestedSources]. A failed lookup still seeds, with a null tangleId.
     */
    suspend fun seedFromPermalink(
        merger: MatchMerger,
        permalink: ResolvedMusicPermalink,
        requestedSources: Set<SourceType>,
        matchSubmitter: MatchSubmitter,
        logger: Logger2,
    ) {
        val matches = mutableMapOf<SourceType, SearchMatch>()
        // Added first, so the permalink's own match is never replaced by a cached row.
        matches[permalink.sourceType] = permalink.sourceMatch

        // A failed lookup is logged and treated as no lookup.
        val lookup: MatchLookup? = try {
            matchSubmitter.lookupMatch(permalink.sourceType, permalink.idAtSource, requestedSources)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logger.warn(LOG_TAG) { "Match-cache lookup failed for permalink seed: ${t.message}" }
            null
        }

        // Rebuild a match for each cached row on another platform; the first one per platform wins.
        for (cached in lookup?.matches.orEmpty()) {
            if (cached.targetType == permalink.sourceType) continue
            // Rows whose match can't be rebuilt are skipped, and a later row for the same platform
            // may still fill it.
            val match = MatchFinder.findMatch(
                type = cached.targetType,
                s = cached.targetTrackId,
                metadata = permalink.metadata,
            ) ?: continue
            matches.putIfAbsent(cached.targetType, match)
        }

        // With no lookup, tangleId is null and matches holds only the permalink's entry.
        val entry = EntangledSearchResult(
            tangleId = lookup?.tangleId,
            metadata = permalink.metadata,
            matches = matches,
            score = 0.0,
        )
        // Added even after a failed lookup, so the merger always gets at least the permalink's
        // match.
        merger.addEntry(entry)
    }

    private const val LOG_TAG = "ResolvedIdentitySeeder"
}
