package com.velnoro.music.platform

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.platform.matchcache.MatchAttemptSubmitter
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.platform.search.MatchCacheBridge
import com.velnoro.platform.search.MatchFinder
import com.velnoro.platform.search.PlatformSearchOrchestrator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Searches for matching tracks across platform APIs, reads cached matches
 * from the match cache and submits new search results back to it.
 *
 * ## Cache read
 * Looks up matches for the track's best shareable platform ID before
 * searching the platforms.
 *
 * ## Cache write
 * Matches found by the platform search are persisted through
 * [MatchCacheBridge].
 *
 * Usage:
 * ```
 * val searcher = TrackSearchService(providers, entangleProvider, logger, scope, matchAttemptProvider)
 *
 * searcher.search(track).collect { match ->
 *     // handle match
 * }
 * ```
 *
 * @param providerList Platform search providers (Bandcamp, AppleMusic, …)
 * @param entangleProvider Source for cache lookups by platform ID
 * @param logger Structured logger bridge
 * @param searchScope CoroutineScope held by the service — provide your own so
 *    you control cancellation, e.g. one from [newScope].
 * @param matchAttemptProvider Target for cache submissions
 */
class TrackSearchService(
    private val providerList: List<SearchProvider>,
    private val entangleProvider: MatchSubmitter,
    private val logger: Logger,

    /** Caller-provided CoroutineScope — caller controls cancellation */
    private val searchScope: CoroutineScope,
    private val matchAttemptProvider: MatchAttemptSubmitter,
) {

    // -----------------------------------------------------------------
    //  Platform search orchestrator over the given providers
    // -----------------------------------------------------------------

    private val orchestrator: PlatformSearchOrchestrator =
        PlatformSearchOrchestrator(providerList, logger)

    // -----------------------------------------------------------------
    //  Search pipeline — cache lookup first, platform search second,
    //  cache submission last.
    // -----------------------------------------------------------------

    /**
     * Search for matching tracks on all enabled platforms.
     *
     * ### Existing sources
     * Platforms the track already has a source on are not searched again
     * (OpenSubsonic excepted).
     *
     * ### Cache lookup (best-effort)
     * [lookupCachedMatches] asks the match cache for matches of the track's
     * best shareable platform ID. Failures are logged and yield no matches.
     *
     * ### Platform search
     * For platforms not already covered by existing sources or the cache:
     *   - Queries the enabled providers through [PlatformSearchOrchestrator].
     *   - Each result is emitted as a [SearchMatch].
     *
     * ### Cache submission
     * After the platform results arrive, all found matches are written through
     * [MatchCacheBridge].
     *
     * @param track The track we're looking for matched counterparts of.
     * @return Channel Flow emitting each matching SearchMatch (empty if no match).
     */
    fun search(track: EntangledTrack): Flow<SearchMatch> = channelFlow {
        // A set, so several sources on one platform count once. OpenSubsonic stays in this set, so
        // the cache lookup drops cached OpenSubsonic matches even though the platform search below
        // still queries OpenSubsonic.
        val existingPlatformTypes = track.sources2.map { it.source.type }.toSet()

        // Best platform ID for cache lookup.
        val bestSourceForCache: Pair<SourceType, String>? = track.sources2
            .asSequence()
            .filter { it.isIdSearchable() }
            .mapNotNull { it.toPlatformIdPair() }
            .firstOrNull()

        // Computed once and passed to the orchestrator as its cache key.
        val trackKey = MatchCacheBridge.trackKey(track)
        logger.v("CollectiveTrackSearchService") {
            describeSearchStart(track, existingPlatformTypes, bestSourceForCache) }

        // Platform types the orchestrator reports as available.
        val foundTypes = orchestrator.resolveSourceTypes()

        // Wanted: default and available platforms, minus those the track
        // already has a source on.
        val excludedPlatforms =
            enabledProviders + foundTypes - existingPlatformTypes
        // The first argument is the orchestrator's available types, not the companion's
        // enabledProviders. Example: existing {Bandcamp, OpenSubsonic} and available
        // {OpenSubsonic} give (enabled + available) - existing = {AppleMusic, Discogs}.
        logger.v("CollectiveTrackSearchService") {
            describeProviders(foundTypes, excludedPlatforms)
        }

        // -----------------------------------------------------------------
        //  Cache lookup (best-effort) for the wanted platforms
        // -----------------------------------------------------------------

        val cachedMatches = lookupCachedMatches(
            track, bestSourceForCache, existingPlatformTypes, excludedPlatforms
        )
        // Emit cached matches right away.
        for (cachedMatch in cachedMatches) {
            // Cached matches are sent before the platform search starts, so the collector sees
            // them first; send may suspend while the channel buffer is full.
            send(cachedMatch)
        }
        // Any platform with a usable cached match is skipped by the platform search below.
        val cachedTypes = cachedMatches.map { it.sourceType }.toSet()

        // -----------------------------------------------------------------
        //  Platform search — excludes anything already present on the
        //  track or found in the cache.
        // -----------------------------------------------------------------

        val searchQuery = SearchQueryFactory.fromTrack(track)

        // Exclude the platforms the track already has (OpenSubsonic is still
        // searched) and everything found in the cache.
        val knownPlatformsPlusCached =
            existingPlatformTypes - SourceType.OpenSubsonic + cachedTypes

        // Evaluated left to right: OpenSubsonic is removed from the existing types, then the
        // cached types are added back. Example: existing {Bandcamp, OpenSubsonic} with a cached
        // AppleMusic match gives {Bandcamp, AppleMusic}; OpenSubsonic and Discogs are still
        // searched. A cached OpenSubsonic match would exclude it again.
        logger.v("CollectiveTrackSearchService") {
            describeCachedResults(cachedMatches, cachedTypes, knownPlatformsPlusCached)
        }

        // The orchestrator sends its own matches straight into this flow's channel; the returned
        // result holds the same matches for persisting.
        val searchResult = orchestrator.search(
            scope = this,
            request = searchQuery,
            excludedPlatforms = knownPlatformsPlusCached,
            selfCatalogKey = trackKey,
            mode = PlatformSearchOrchestrator.Mode.TRACK,
        )

        // Submit the platform search results to the match cache.
        if (searchResult.matches.isNotEmpty()) {
            // Only platform results are submitted; matches that came from the cache are never
            // written back. No call is made when the platform search found nothing.
            MatchCacheBridge.reportAttempts(
                evidence = searchResult.attempts,
                submitter = matchAttemptProvider,
            )
        }
    }

    // -----------------------------------------------------------------
    //  Cache lookup — best-effort; failures yield no matches.
    // -----------------------------------------------------------------

    private suspend fun lookupCachedMatches(
        localTrack: EntangledTrack,
        bestSourceForCache: Pair<SourceType, String>?,
        excludedTypes: Set<SourceType>,
        wantedTypes: Set<SourceType>,
    ): List<SearchMatch> {
        // With no shareable platform ID there is nothing to key the lookup on, so the cache is not
        // contacted at all.
        val pair = bestSourceForCache
            ?: return emptyList<SearchMatch>()
                .also { logger.v("CollectiveTrackSearchService") { "[CacheLookup] Skipped — no shareable platform ID for cache lookup" } }

        logger.v("CollectiveTrackSearchService") {
            "[CacheLookup] Requesting by platform ID: source=${pair.first}:${pair.second} | wantedPlatforms=$wantedTypes"
        }
        // Any Throwable from the lookup other than cancellation is logged and treated like a null result, so a cache
        // failure never stops the platform search.
        val lookup = try {
            entangleProvider.lookupMatch(pair.first, pair.second, wantedTypes)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logger.e("CollectiveTrackSearchService", e) { "[CacheLookup] Failed" }
            null
        } ?: return emptyList<SearchMatch>()
            .also { logger.v("CollectiveTrackSearchService") { "[CacheLookup] No result (lookup returned null or failed)" } }

        logger.v("CollectiveTrackSearchService") {
            "[CacheLookup] Response: " +
            "tangleId=${lookup.tangleId ?: "none"} | " +
            "rawMatches=${lookup.matches.size} " +
            "[${lookup.matches.joinToString { "${it.targetType}:${it.targetTrackId}" }}]"
        }

        // Cached entries are dropped if the track already has that platform or if they point at a
        // Tangle, and MatchFinder may reject a candidate, so the result can be shorter than the
        // raw match count logged above.
        return lookup.matches
            .filter { it.targetType !in excludedTypes }
            .filter { it.targetType != SourceType.Tangle }
            .mapNotNull { cm ->
                MatchFinder.findMatch(
                    type = cm.targetType,
                    s = cm.targetTrackId,
                    metadata = cm.trackMetadata,
                )
            }
            .also { filtered ->
                logger.v("CollectiveTrackSearchService") { "[CacheLookup] After filtering: ${filtered.size} matches [${filtered.joinToString { it.sourceType.toString() }}]" }
            }
    }

    /**
     * Only source types that support lookup by platform ID qualify for
     * the cache lookup.
     */
    private fun TrackSource.isIdSearchable(): Boolean =
        source.type.supportsIdLookup()

    /**
     * Extracts the (sourceType, shareableId) pair for cache lookup —
     * returns null if the source has no ID on its platform.
     */
    private fun TrackSource.toPlatformIdPair(): Pair<SourceType, String>? {
        // A blank ID makes this source unusable, so the search start moves on to the next
        // qualifying source; the first one in sources2 order wins.
        val shareable = idAtSource.takeIf { it.isNotBlank() }
            ?: return null
        return source.type to shareable
    }

    // -----------------------------------------------------------------

    companion object {
        /** Platform types always wanted in a search */
        val enabledProviders: Set<SourceType> = setOf(
            SourceType.AppleMusic,
            SourceType.Bandcamp,
            SourceType.Discogs,
        )

        /**
         * Creates a fresh CoroutineScope for search operations.
         *
         * Uses SupervisorJob so that a failure in one child doesn't
         * cancel its siblings. Backed by Dispatchers.Default.
         *
         * The caller is responsible for cancelling this scope when
         * it is no longer needed.
         */
        fun newScope(): CoroutineScope = CoroutineScope(
            SupervisorJob() + Dispatchers.Default
        )
    }
}

/** Describes the search start with track info and available sources */
private fun describeSearchStart(
    track: EntangledTrack,
    existingPlatformTypes: Set<SourceType>,
    bestSourceForCache: Pair<SourceType, String>?,
): String =
    "[Search] track=\"${track.trackInfo.title}\" " +
    "by ${track.trackInfo.artists.joinToString { it.name }} | " +
    "existingTypes=$existingPlatformTypes | " +
    "bestSource=${bestSourceForCache?.let { "${it.first}:${it.second}" } ?: "none"}"

/** Describes provider availability */
private fun describeProviders(
    enabledProviders: Set<SourceType>,
    wantedPlatforms: Set<SourceType>,
): String =
    "[Search] enabledProviders=$enabledProviders | wantedPlatforms=$wantedPlatforms"

/** Describes the cached results and the platforms excluded from the search */
private fun describeCachedResults(
    cachedMatches: List<SearchMatch>,
    cachedTypes: Set<SourceType>,
    excludedTypes: Set<SourceType>,
): String =
    "[Search] cachedMatches=${cachedMatches.size} " +
            "(types=$cachedTypes) | " +
            "excludedPlatforms=$excludedTypes"
