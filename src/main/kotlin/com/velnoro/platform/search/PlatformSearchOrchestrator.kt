package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchProvider
import com.velnoro.music.platform.SearchQueryBuilder
import com.velnoro.music.platform.SearchRequest
import com.velnoro.network.AccessDeniedException
import com.velnoro.network.ForbiddenException
import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.matchcache.MatchEvidence
import com.velnoro.p3.platform.matchcache.SearchPass
import com.velnoro.p3.platform.matchcache.TrackKey
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.cancellation.CancellationException

/**
 * Fans one search request out to every available provider that is not excluded, ranks each
 * provider's candidates against the request, sends the matches into the caller's channel and
 * returns what each provider was asked and answered.
 *
 * Each provider gets the queries of [SearchQueryBuilder.buildQueries], most specific first, and
 * stops at the first query that gives candidates. [Mode.TRACK] sends only a provider's best match
 * that reaches [MATCH_THRESHOLD]; [Mode.UNIVERSAL] sends every candidate of that query.
 */
class PlatformSearchOrchestrator(
    private val providers: List<SearchProvider>,
    private val logger: Logger2,
) {
    enum class Mode { TRACK, UNIVERSAL }

    /** A match and its score against the request. */
    data class RankedMatch(val match: SearchMatch, val score: Double)

    /** The outcome of one [search] over all providers. */
    data class SearchRun(
        val matches: List<SearchMatch>,
        val attempts: List<MatchEvidence>,
        val queriesBySource: Map<SourceType, List<String>>,
        val searchedSources: Set<SourceType>,
        val refusedSources: Set<SourceType>,
        val bestBySource: Map<SourceType, RankedMatch>,
    )

    private class ProviderRun(
        val type: SourceType,
        val searched: Boolean,
        val refused: Boolean,
        val queries: List<String>,
        val sent: List<SearchMatch>,
        val best: RankedMatch?,
        val attempts: List<MatchEvidence>,
    )

    /** The source types of the providers that can search now. */
    suspend fun resolveSourceTypes(): Set<SourceType> =
        providers.filter { isAvailable(it) }.map { it.sourceType }.toSet()

    suspend fun search(
        scope: SendChannel<SearchMatch>,
        request: SearchRequest,
        excludedPlatforms: Set<SourceType>,
        selfCatalogKey: TrackKey?,
        mode: Mode,
    ): SearchRun {
        val queries = SearchQueryBuilder.buildQueries(request)
        val wanted = providers.filter { it.sourceType !in excludedPlatforms }
        val runs = coroutineScope {
            wanted.map { provider ->
                async { searchProvider(scope, provider, request, queries, selfCatalogKey, mode) }
            }.awaitAll()
        }
        return SearchRun(
            matches = runs.flatMap { it.sent },
            attempts = runs.flatMap { it.attempts },
            queriesBySource = runs.filter { it.queries.isNotEmpty() }.associate { it.type to it.queries },
            searchedSources = runs.filter { it.searched }.map { it.type }.toSet(),
            refusedSources = runs.filter { it.refused }.map { it.type }.toSet(),
            bestBySource = runs.mapNotNull { run -> run.best?.let { run.type to it } }.toMap(),
        )
    }

    private suspend fun searchProvider(
        channel: SendChannel<SearchMatch>,
        provider: SearchProvider,
        request: SearchRequest,
        queries: List<SearchQueryBuilder.SearchQuery>,
        subject: TrackKey?,
        mode: Mode,
    ): ProviderRun {
        val type = provider.sourceType
        if (!isAvailable(provider)) {
            return ProviderRun(type, searched = false, refused = false, emptyList(), emptyList(), null, emptyList())
        }
        val pass = SearchPass.valueOf(mode.name)
        val tried = mutableListOf<String>()
        for (query in queries) {
            tried += query.query
            val candidates = try {
                provider.runSearch(request, query.query).candidates
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val refused = e is UnauthorizedException || e is ForbiddenException || e is AccessDeniedException
                logger.warn(TAG) { "$type search failed for '${query.query}': ${e.message}" }
                val attempt = MatchCacheBridge.errorAttempt(subject, provider, query.query, pass)
                return ProviderRun(type, searched = false, refused = refused, tried, emptyList(), null, listOf(attempt))
            }
            // A query without candidates falls through to the next, looser one.
            if (candidates.isEmpty()) continue
            val best = MatchRanker.rankMatchesForRequest(request, candidates).firstOrNull()
                ?.let { (match, score) -> RankedMatch(match, score.score) }
            val confirmed = best != null && best.score >= MATCH_THRESHOLD
            val sent = when (mode) {
                Mode.TRACK -> listOfNotNull(best?.match?.takeIf { confirmed })
                Mode.UNIVERSAL -> candidates
            }
            sent.forEach { channel.send(it) }
            val attempts = MatchCacheBridge.attempts(
                subject = subject,
                provider = provider,
                match = best?.match,
                confirmed = confirmed,
                query = query.query,
                pass = pass,
            )
            return ProviderRun(type, searched = true, refused = false, tried, sent, best, attempts)
        }
        // Every query came back empty: searched, nothing found.
        val attempts = tried.lastOrNull()?.let {
            MatchCacheBridge.attempts(subject, provider, match = null, confirmed = false, query = it, pass = pass)
        }.orEmpty()
        return ProviderRun(type, searched = true, refused = false, tried, emptyList(), null, attempts)
    }

    private suspend fun isAvailable(provider: SearchProvider): Boolean = try {
        provider.isAvailable()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.warn(TAG) { "${provider.sourceType} availability check failed: ${e.message}" }
        false
    }

    private companion object {
        const val TAG = "PlatformSearchOrchestrator"

        /** The score from which a provider's best candidate counts as the same track. */
        const val MATCH_THRESHOLD = 0.5
    }
}
