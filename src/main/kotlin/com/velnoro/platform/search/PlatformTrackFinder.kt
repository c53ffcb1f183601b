package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.appleMusicSongUrl
import com.velnoro.p3.logging.Logger
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchProvider
import com.velnoro.music.platform.SearchQueryFactory
import com.velnoro.music.platform.SearchRequest
import com.velnoro.p3.platform.matchcache.MatchAttemptSubmitter
import com.velnoro.p3.platform.matchcache.MatchEvidence
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.platform.search.permalink.PermalinkResolver
import kotlinx.coroutines.flow.channelFlow
import java.util.concurrent.CancellationException

/**
 * Finds a track on a specific platform — either by running a fresh search
 * or by reusing an existing match from the local id-map.
 *
 * If a track has already been matched before, the id-map entry is reused
 * once the target source confirms it will play it.
 *
 * Searches go through [PlatformSearchOrchestrator] rather than querying each
 * provider back-to-back.
 */
class PlatformTrackFinder(
    private val sources: List<SearchProvider>,
    private val matchCache: MatchSubmitter,
    private val matchCacheWriter: MatchAttemptSubmitter,
    private val permalinkResolver: PermalinkResolver,
    private val logger: Logger,
) {

    private val orchestrator = PlatformSearchOrchestrator(sources, logger)

    /**
     * Whether this collection has a source for the platform, regardless of
     * whether it will answer just now.
     *
     * True but not necessarily connected. A `false` needs no network call,
     * and a `true` is never a promise that a request will succeed.
     */
    fun hasSourceOfType(type: SourceType): Boolean =
        sources.any { it.sourceType == type }

    suspend fun isTypeEnabledForSearch(type: SourceType): Boolean {
        val source = sources.find { it.sourceType == type } ?: return false
        return isEnabledForSearch(source)
    }

    /**
     * Search for a track on a specific platform.
     *
     * The id-map cache is checked first — if we've seen this track before on the
     * target type and the target source will still play it, the cached match is
     * returned.
     *
     * Otherwise runs the fan-out/rank/pick flow, restricted to just the requested
     * platform, and returns the best pick.
     *
     * @param track The canonical track to find
     * @param targetType The platform to search
     * @return What happened — with a reason, because that decides what can be done next
     */
    suspend fun searchTrack(
        track: EntangledTrack,
        targetType: SourceType,
    ): SearchOutcome {
        // With no source for the type, this returns CantSearch before the cache is consulted.
        val source = sources.find { it.sourceType == targetType } ?: return SearchOutcome.CantSearch

        // Check the id-map match cache first.
        resolveCachedTrack(track, targetType, source)?.let { return it }

        // Disconnected means "come back later", so say that rather than letting
        // the search below fail with something more alarming.
        if (!isEnabledForSearch(source)) return SearchOutcome.NotConnected

        val mergeRequest = SearchQueryFactory.fromTrack(track)
        // A request that can't become a merge track is rejected before any network search.
        if (mergeRequest.toMergeTrack() == null) return SearchOutcome.NotSearchable

        // Only the one platform — the other legs of the hub aren't wanted here.
        val excluded = SourceType.all().toSet() - targetType
        // The search runs inside the flow; its result is kept once the flow completes.
        var run: PlatformSearchOrchestrator.SearchRun? = null
        // The search runs inside the flow's producer block, so `run` is set only while `collect`
        // is draining it. Reading it before the collect returns would see null.
        channelFlow<SearchMatch> {
            run = orchestrator.search(
                scope = this,
                request = mergeRequest,
                excludedPlatforms = excluded,
                selfCatalogKey = MatchCacheBridge.trackKey(track),
                mode = PlatformSearchOrchestrator.Mode.TRACK,
            )
        }.collect { } // The emitted matches aren't needed here, only the run's result.
        // If `orchestrator.search` throws, the exception leaves `collect` first, so this check
        // fails only if the search returned without assigning.
        val result = checkNotNull(run)

        // Persist the evidence whatever came of it.
        val reports = result.attempts.filterIsInstance<MatchEvidence.SearchAttempt>()
        // Nothing is written when the run produced no search attempts.
        if (reports.isNotEmpty()) {
            MatchCacheBridge.reportAttempts(reports, matchCacheWriter)
        }

        val queries = result.queriesBySource[targetType].orEmpty()
        // A platform that wasn't searched fails as AccessRefused if it refused, and as Unavailable
        // otherwise. The queries tried are returned either way.
        if (targetType !in result.searchedSources) {
            val reason = if (targetType in result.refusedSources)
                SearchFailureReason.AccessRefused else SearchFailureReason.Unavailable
            return SearchOutcome.Failed(queries, reason)
        }
        val best = result.bestBySource[targetType]
        val id = best?.let { MatchFinder.getMatchId(it.match) }?.takeIf { it.isNotBlank() }
        // A best match counts only with a non-blank id and a score of at least 0.5. A best of 0.49
        // becomes NotFound, which still carries its id and score.
        if (best != null && id != null && best.score >= 0.5) {
            val found = best.match.toFoundTrack(id)
            return SearchOutcome.Found(found, score = best.score, fromIdMap = false, queries = queries)
        }
        // A search that came up short still says what it tried.
        return SearchOutcome.NotFound(bestCandidateId = id, bestScore = best?.score, queries = queries)
    }

    /**
     * Find top N matches using a permalink or search query.
     *
     * If the input is a URL and the resolved track lives on the target platform,
     * returns just that one resolved match. Otherwise runs a search with the
     * permalink's title/artist or the raw query string and ranks results by score.
     *
     * @param originalTrack The reference track (for scoring context). Without one,
     *   the results carry no score.
     * @param targetType The platform to search
     * @param query The query string (text search or permalink URL)
     * @return List of matches with optional scores
     */
    suspend fun findMatches(
        originalTrack: EntangledTrack?,
        targetType: SourceType,
        query: String,
    ): List<ScoredTrack> {
        val targetSource = sources.find { it.sourceType == targetType } ?: return emptyList()
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return emptyList()

        val resolved = try {
            permalinkResolver.resolveUrl(trimmed)
        } catch (c: CancellationException) {
            // Cancellation is rethrown so the Throwable catch below can't swallow coroutine
            // cancellation.
            throw c
        } catch (e: Throwable) {
            // Any resolver failure treats the input as plain text rather than a link.
            null
        }

        // With a source track, "what would we be looking for" is that track's
        // request. Without one (picking from a collection), there is none.
        val original = originalTrack?.let { SearchQueryFactory.fromTrack(it) }

        // A link that resolves onto the target platform is returned as the single result, with no
        // search.
        val rawMatches: List<SearchMatch> = if (resolved != null && resolved.sourceType == targetType) {
            listOf(resolved.sourceMatch)
        } else {
            // Title+artist is only the best description available for a link,
            // not the original intent.
            val searchQuery = resolved?.artistAndTitle() ?: trimmed
            val request = original ?: SearchRequest(null, "", searchQuery)
            try {
                targetSource.search(request, searchQuery)
                    .candidates
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                logger.warn("PlatformTrackFinder") { "Pick search on $targetType failed: ${e.message}" }
                return emptyList()
            }
        }

        // Scores exist only when there is an original track. Otherwise every result has a null
        // score.
        val scored: Map<SearchMatch, Double> = original
            ?.let { MatchRanker.rankMatchesForRequest(it, rawMatches) }
            ?.associate { (match, ranked) -> match to ranked.score }
            ?: emptyMap()

        // `distinctBy` keeps the first match per id in the source's order, even if a later
        // duplicate would score higher. It runs before the sort.
        return rawMatches
            .mapNotNull { match -> match.toFoundTrackOrNull()?.let { ScoredTrack(it, scored[match]) } }
            .distinctBy { it.track.idAtSource }
            // Highest score first; unscored results last.
            .sortedByDescending { it.score ?: -1.0 }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private suspend fun resolveCachedTrack(
        track: EntangledTrack,
        targetType: SourceType,
        source: SearchProvider,
    ): SearchOutcome? {
        // The cache is keyed by the first non-Tangle, searchable source with a non-blank id. A
        // track with no such source skips the cache and goes straight to a search.
        val cacheKey = track.sources.firstOrNull {
            it.source.type != SourceType.Tangle && it.source.type.isSearchable && it.idAtSource.isNotBlank()
        } ?: return null

        val targetMatch = try {
            matchCache.lookupMatch(
                sourceType = cacheKey.source.type,
                trackKeyValue = cacheKey.idAtSource,
                requestedPlatforms = setOf(targetType),
            )?.matches?.firstOrNull { match ->
                match.targetType == targetType && match.targetTrackId.isNotBlank()
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            logger.warn("PlatformTrackFinder") { "Id map lookup failed: ${e.message}" }
            return null
        }

        if (targetMatch == null) return null

        val tid = targetMatch.targetTrackId
        val isPlayable = isTrackPlayable(source, tid)
        if (!isPlayable) return null

        val found = MatchFinder.findMatch(
            type = targetMatch.targetType,
            s = targetMatch.targetTrackId,
            metadata = targetMatch.trackMetadata
        ) ?: return null

        var foundTrack = found.toFoundTrack(targetMatch.targetTrackId)

        // If metadata is sparse (e.g., from MatchCache), refresh full details once.
        if (foundTrack.title == null) {
            foundTrack = refreshTrackDetails(foundTrack)
        }

        // A cache hit always reports a score of 1.0 and no queries.
        return SearchOutcome.Found(foundTrack, score = 1.0, fromIdMap = true, queries = emptyList())
    }

    /**
     * Refresh full track details from the API for a track found in the cache.
     * Only a resolved track on the same platform is accepted.
     */
    private suspend fun refreshTrackDetails(track: FoundPlatformTrack): FoundPlatformTrack {
        val url = buildTrackUrl(track.sourceType, track.idAtSource) ?: return track
        val resolved = try {
            permalinkResolver.resolveUrl(url)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            logger.warn("PlatformTrackFinder") { "Couldn't look up details of ${track.sourceType} ${track.idAtSource}: ${e.message}" }
            null
        }
        // A link resolving to another platform is ignored, and the cached track is kept.
        if (resolved?.sourceType == track.sourceType) {
            return resolved.sourceMatch.toFoundTrack(track.idAtSource)
        }
        return track
    }

    private suspend fun isTrackPlayable(source: SearchProvider, trackId: String): Boolean =
        try {
            // The source reports which of the given ids it won't play.
            val choice = source.suggest(listOf(trackId))
            // `suggest` returns the ids the source won't play, so an id missing from the result is
            // playable.
            if (trackId !in choice) true else {
                logger.info("PlatformTrackFinder") { "Id map's ${source.sourceType} $trackId won't play; searching instead" }
                false
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // Treated as playable rather than not.
            logger.warn("PlatformTrackFinder") { "Couldn't check ${source.sourceType} $trackId: ${e.message}" }
            // A failed playability check keeps the cached match, so an error here never forces a
            // fresh search.
            true
        }

    private suspend fun isEnabledForSearch(source: SearchProvider): Boolean = try {
        source.isAvailable()
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        logger.warn("PlatformTrackFinder") { "isEnabledForSearch failed for ${source.sourceType}: ${e.message}" }
        // An availability error counts as not enabled, so `searchTrack` reports NotConnected.
        false
    }

    companion object {
        /** Build a canonical URL for a track ID on a given platform. */
        fun buildTrackUrl(type: SourceType, trackId: String): String? = when {
            trackId.isBlank() -> null
            // Any id starting with "http", including "https", is taken as a ready URL.
            trackId.startsWith("http") -> trackId
            type == SourceType.Spotify -> "https://open.spotify.com/track/$trackId"
            type == SourceType.Tidal -> "https://tidal.com/browse/track/$trackId"
            // An Apple Music id must parse as a Long. A non-numeric id gives null.
            type == SourceType.AppleMusic && trackId.toLongOrNull() != null -> appleMusicSongUrl(trackId)
            type == SourceType.YouTube -> "https://music.youtube.com/watch?v=$trackId"
            else -> null
        }

    }
}
