/*
 * Keeps a per-extraction search state and drives the search that fills it. submit marks the
 * extraction as searching and launches run on the app scope, and run moves the state to a final
 * value. Along the way run loads the extraction, resolves its permalink and asks the capture API
 * whether a peer already holds or is running the search. Otherwise it searches locally under a
 * time limit, turns the results into candidates, stores them as the match hint, reports them and
 * publishes Ready. The runner only adds or replaces entries in the state map; it never removes
 * one.
 */
package com.velnoro.app.domain.capture

import com.velnoro.data.sync.JsonConfig
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.p3.api.capture.CaptureMatchHintsReportRequest
import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.api.capture.CaptureSearchClaimRequest
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import com.velnoro.p3.data.room.entities.CaptureMatchHintEntity
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.capture.ContentCapture
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.platform.search.MatchFinder
import com.velnoro.platform.search.SearchContext
import com.velnoro.platform.search.SearchSessionFactory
import com.velnoro.platform.search.UniversalSearchInput
import com.velnoro.platform.search.permalink.MusicPermalinkParser
import com.velnoro.platform.search.permalink.PermalinkResolver
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Search state of every capture extraction the runner has seen, by extraction id. */
typealias RememberState = Map<String, SearchState>

/**
 * Runs the cross-platform search for one capture extraction at a time per id: claims the search
 * with the capture API, searches the enabled platforms, stores the candidates as the extraction's
 * match hint and reports them back. [state] shows each extraction's progress.
 */
class CaptureSearchRunner(
    private val searchSessionFactory: SearchSessionFactory,
    private val contentCapture: ContentCapture,
    private val syncLabel: SyncLabel,
    private val captureExtractionDao: CaptureExtractionDao,
    private val captureMatchHintDao: CaptureMatchHintDao,
    private val appScope: CoroutineScope,
    private val log: Logger2,
    private val permalinkResolver: PermalinkResolver,
    private val capturePostDao: CapturePostDao,
    private val capturePostRepository: PermalinkHealer,
    private val titleLookup: TitleLookup,
    private val json: Json = JsonConfig.json,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // Written only through setState, so each extraction id maps to its latest SearchState.
    private val _state = MutableStateFlow<RememberState>(emptyMap())
    val state: StateFlow<RememberState> = _state.asStateFlow()

    /** Starts the search for [extractionId] unless one is already running for it. */
    fun submit(extractionId: String) {
        val current = _state.value[extractionId]
        // Only a running search blocks a new submit; an id in Ready, Idle, TimedOut or any other
        // state can be searched again.
        if (current is SearchState.Searching) return
        // Searching is published before the launch, so a repeated submit that arrives before the
        // coroutine starts already sees it and returns.
        setState(extractionId, SearchState.Searching(emptySet(), emptySet()))
        appScope.launch {
            try {
                run(extractionId)
            } catch (e: CancellationException) {
                // Cancellation resets the state and is rethrown so the scope's cancellation still
                // propagates.
                setState(extractionId, SearchState.Idle)
                throw e
            } catch (e: Throwable) {
                // Any other failure, including one from the claim, report or title lookup, leaves
                // the extraction Idle so it can be submitted again.
                log.warn(TAG) { "Capture search for $extractionId failed: ${e.message}" }
                setState(extractionId, SearchState.Idle)
            }
        }
    }

    private suspend fun run(extractionId: String) {
        var extraction = captureExtractionDao.getById(extractionId) ?: run {
            setState(extractionId, SearchState.Idle)
            return
        }
        // A track the device couldn't resolve yet is resolved first, so the search uses its
        // metadata.
        val healed = capturePostRepository.healEntity(extraction)
        // Only a Healed result replaces the stored extraction; any other result keeps it.
        if (healed is PermalinkHealer.HealResult.Healed) extraction = healed.extraction

        val wanted = searchSessionFactory.resolveSourceTypes()
        // With no enabled source types, no claim is sent and no search runs.
        if (wanted.isEmpty()) {
            setState(extractionId, SearchState.NoProviders)
            return
        }
        val deviceId = syncLabel.label
        // getOrNull turns a failed claim call into a null claim, so the when below matches nothing
        // and the search runs locally.
        val claim = contentCapture.searchClaim(
            extraction.postId,
            extraction.contentHashHex,
            CaptureSearchClaimRequest(deviceId = deviceId, enabledPlatforms = wanted.map { it.name }),
        ).getOrNull()
        // Candidates another device already found are taken as they are; a search leased to
        // another device is waited for. Without an answer the search runs here.
        when (claim?.status) {
            "ready" -> {
                // The peer's platform names are mapped to source types and unknown names are
                // dropped, while the stored hint keeps the raw names.
                val completed = claim.searchedPlatforms.mapNotNull(::sourceTypeOf).toSet()
                storeHint(extraction, claim.candidates, claim.searchedPlatforms)
                setState(extractionId, SearchState.Ready(claim.candidates, completed))
                return
            }
            "leased" -> {
                // Nothing is stored for a leased search; the runner only records that a peer holds
                // it.
                setState(extractionId, SearchState.WaitingForPeer())
                return
            }
        }

        setState(extractionId, SearchState.Searching(wanted, emptySet()))
        val metadata = TrackMetadata(
            title = extraction.title,
            artists = CaptureMapper.decodeProvenance(extraction.artistsJson, json),
            album = extraction.album,
        )
        // Artists are joined by spaces and placed before the title, e.g. artists ["A", "B"] and
        // title "Song" give "A B - Song". With no artists, the blank join becomes null and only
        // the title is kept.
        val rawQuery = listOfNotNull(metadata.artists.joinToString(" ").ifBlank { null }, metadata.title)
            .joinToString(" - ")
        // The second provenance entry, when present, is parsed as a music permalink and resolved.
        // A parse that yields nothing or a resolve that throws leaves identity null.
        val identity = CaptureMapper.decodeProvenance(extraction.provenanceJson, json).getOrNull(1)
            ?.let { MusicPermalinkParser.parse(it) }
            ?.let { runCatching { permalinkResolver.resolve(it) }.getOrNull() }
        // Holds the latest emission of the search flow, which survives a timeout.
        var results: List<SearchContext>? = null
        // finished is true when the flow completes within the limit and null when the timeout
        // cancels it.
        val finished = withTimeoutOrNull(SEARCH_TIMEOUT_MS) {
            searchSessionFactory.createCaptureSession()
                .search(UniversalSearchInput(metadata, rawQuery, wanted, identity))
                .collect { results = it }
            true
        }
        // A timeout before the first emission stores and reports nothing.
        if (finished == null && results == null) {
            setState(extractionId, SearchState.TimedOut)
            return
        }
        val candidates = toCandidates(results.orEmpty())
        // After a timeout, only platforms with at least one match count as completed. For example,
        // wanted {A, B, C} with matches for A and C gives {A, C}. A finished search counts every
        // wanted platform as completed, even one with no match.
        val completed = if (finished == null) {
            val found = results.orEmpty().flatMap { r -> r.matches.map { (type, _) -> type } }.toSet()
            wanted.filter { it in found }.toSet()
        } else {
            wanted
        }
        val searched = completed.map { it.name }
        // The same hint row is written on the peer-ready path, so the local and peer results
        // replace each other.
        storeHint(extraction, candidates, searched)
        contentCapture.reportMatchHints(
            extraction.postId,
            extraction.contentHashHex,
            CaptureMatchHintsReportRequest(deviceId = deviceId, candidates = candidates, completedPlatforms = searched),
        )
        setState(extractionId, SearchState.Ready(candidates, completed))
        // This runs after Ready is published; an exception thrown here reaches submit's handler,
        // which sets the state back to Idle.
        capturePostDao.getById(extraction.postId)?.sourceUrl?.let { titleLookup.lookup(it) }
    }

    private suspend fun storeHint(
        extraction: CaptureExtractionEntity,
        candidates: List<CapturePlatformSearchCandidate>,
        searchedPlatforms: List<String>,
    ) {
        // The row id is built from the post id and content hash, so the upsert keeps one hint per
        // post and content pair.
        captureMatchHintDao.upsert(
            CaptureMatchHintEntity(
                id = SyncKeys.buildCaptureKey(extraction.postId, extraction.contentHashHex),
                postId = extraction.postId,
                contentHashHex = extraction.contentHashHex,
                candidatesJson = json.encodeToString(ListSerializer(CapturePlatformSearchCandidate.serializer()), candidates),
                searchedPlatformsJson = json.encodeToString(ListSerializer(String.serializer()), searchedPlatforms),
                updatedAtMs = clock(),
            ),
        )
    }

    /** One candidate per platform match of each result, best results first. */
    private fun toCandidates(results: List<SearchContext>): List<CapturePlatformSearchCandidate> =
        results.sortedByDescending { it.score }.flatMap { result ->
            val title = result.metadata.title?.trim().orEmpty()
            // A result without a title yields no candidates, even when it has platform matches.
            if (title.isEmpty()) return@flatMap emptyList()
            // Matches without an id are skipped; the others keep their order within a result,
            // after the sort by score.
            result.matches.mapNotNull { (type, match) ->
                val id = MatchFinder.getMatchId(match) ?: return@mapNotNull null
                CapturePlatformSearchCandidate(
                    platform = type.name,
                    idAtSource = id,
                    title = title,
                    artists = result.metadata.artists,
                    url = keyOf(match),
                    album = result.metadata.album,
                    score = result.score,
                    artworkUrl = MatchFinder.getArtworkUrl(match),
                )
            }
        }

    // The name is compared ignoring case and surrounding spaces; a name with no matching entry
    // gives null.
    private fun sourceTypeOf(name: String): SourceType? =
        SourceType.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }

    private fun setState(extractionId: String, value: SearchState) {
        // update applies the change atomically to a copy of the map, so runs for different ids
        // don't lose each other's entries.
        _state.update { it + (extractionId to value) }
    }

    private companion object {
        const val TAG = "CaptureSearchRunner"
        /**
         * The limit covers the whole search flow, not each platform.
         */
        const val SEARCH_TIMEOUT_MS = 60_000L
    }
}
