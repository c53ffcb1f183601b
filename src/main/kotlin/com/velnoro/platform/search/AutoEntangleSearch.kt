/*
 * Runs a multi-platform track search, folds every hit into grouped entries held by a MatchMerger,
 * and streams full snapshots of those entries as a Flow. Each search call first resets the shared
 * merger and source set. When the input carries a resolved permalink, the merger is seeded from
 * it. When platforms are requested, platform results are then streamed in from an orchestrator.
 * After every snapshot, entries that hold ids from at least two platforms become merge candidates,
 * deduplicated by key, and are submitted in the background on the injected scope. The merger and
 * source state belong to the instance, so overlapping searches on one instance share them.
 */
package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchProvider
import com.velnoro.music.platform.SearchQuery
import com.velnoro.music.platform.SearchQueryFactory
import com.velnoro.p3.platform.matchcache.MatchAttemptSubmitter
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MergeOrigin
import com.velnoro.p3.platform.matchcache.MergeSubmission
import com.velnoro.p3.platform.matchcache.MergeTrackIdentifier
import com.velnoro.platform.search.permalink.ResolvedMusicPermalink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * baseThreshold sets the similarity threshold of the merger, while strongThreshold is the pairwise
 * score that every track in an entry must reach before the entry counts as a coherent STRONG
 * candidate without a shared ISRC.
 */
class AutoEntangleSearch(
    private val tracks: List<SearchProvider>,
    private val mergeRepository: MatchSubmitter,
    private val logger: Logger2,
    private val scope: CoroutineScope,
    private val mergeService: MatchAttemptSubmitter,
    private val baseThreshold: Double = 0.9,
    private val strongThreshold: Double = 0.970,
    private val reportingPolicy: MergeReportingPolicy = MergeReportingPolicy.FULL,
    private val autoMergeEnabled: Boolean = true,
    private val origin: MergeOrigin = MergeOrigin.AUTO,
) {
    /**
     * Accumulates matches across one search and is cleared at the start of the next, so snapshots
     * always reflect only the current search.
     */
    private val matcher = MatchMerger(similarityThreshold = baseThreshold)

    /**
     * Holds the sources reported as searched by the most recent orchestrator run, and is emptied
     * when a new search starts.
     */
    private val _sources = MutableStateFlow<Set<SourceType>>(emptySet())
    val sources: StateFlow<Set<SourceType>> = _sources.asStateFlow()

    /**
     * The merger and source reset happen when search is called, not when the returned flow is
     * collected.
     */
    fun search(input: UniversalSearchInput): Flow<List<SearchContext>> {
        // Passes when the title is non-blank, the artist list is non-empty, rawQuery is non-blank,
        // or a resolved identity is present; otherwise it throws IllegalArgumentException.
        require(
            (!input.metadata.title.isNullOrBlank() || input.metadata.artists.isNotEmpty()) ||
                    input.rawQuery.isNotBlank() ||
                    input.resolvedIdentity != null
        ) {
            "At least one of metadata fields, rawQuery, or resolvedIdentity must be non-empty"
        }

        matcher.clear()
        _sources.value = emptySet()

        // Keys of candidates already submitted; this set is shared by every collection of the
        // returned flow.
        val emitted = mutableSetOf<String>()

        return channelFlow {
            // Emit the current entries immediately
            send(matcher.getEntries())

            // Process resolved identity seed
            input.resolvedIdentity?.let { identity ->
                ResolvedIdentitySeeder.seedFromPermalink(
                    merger = matcher,
                    permalink = identity,
                    requestedSources = input.wantedPlatforms,
                    matchSubmitter = mergeRepository,
                    logger = logger,
                )
                // The seeded state is reported and emitted before any platform result arrives.
                val snapshot = matcher.getEntries()
                submitMergeReports(snapshot, emitted, identity)
                send(snapshot)
            }

            if (input.wantedPlatforms.isNotEmpty()) {
                val searchQuery = buildQuery(input)
                val orchestrator = PlatformSearchOrchestrator(
                    providers = tracks,
                    logger = logger,
                )
                val allSources = SourceType.searchableSources().toSet()
                // For example, with searchable sources {A, B, C} and wanted {A}, platformsToFetch
                // is {B, C}, and the excluded set passed below is every source except B and C.
                val platformsToFetch = allSources - input.wantedPlatforms

                // The orchestrator sends matches into this inner channel, and each collected match
                // is merged before a snapshot goes downstream.
                channelFlow<SearchMatch> {
                    val searchResult = orchestrator.search(
                        this,
                        request = searchQuery,
                        excludedPlatforms = SourceType.all().toSet() - platformsToFetch,
                        selfCatalogKey = null,
                        mode = PlatformSearchOrchestrator.Mode.UNIVERSAL,
                    )
                    // Set only after the orchestrator returns, so sources stays empty while
                    // results are still streaming.
                    _sources.value = searchResult.searchedSources
                    // Attempts are reported only when auto-merge is on and at least one match was
                    // found.
                    if (autoMergeEnabled && searchResult.matches.isNotEmpty()) {
                        MatchCacheBridge.reportAttempts(searchResult.attempts, mergeService)
                    }
                }
                    .collect { searchMatch ->
                        matcher.addMatch(searchMatch)
                        val snapshot = matcher.getEntries()
                        submitMergeReports(snapshot, emitted, input.resolvedIdentity)
                        send(snapshot) // Emit full snapshot
                    }
            }

            // After all results, emit the final snapshot one more time
            send(matcher.getEntries())
        }
    }

    private fun buildQuery(input: UniversalSearchInput): SearchQuery {
        return SearchQueryFactory.fromMetadata(input.metadata, input.rawQuery)
    }

    private fun submitMergeReports(
        entries: List<SearchContext>,
        emitted: MutableSet<String>,
        resolvedIdentity: ResolvedMusicPermalink?,
    ) {
        // NONE disables every submission, so no candidates are built.
        if (reportingPolicy == MergeReportingPolicy.NONE) return

        // emitted.add returns false for a key already present, so each key is submitted at most
        // once, and a key counts as emitted even if its later submission fails.
        val candidates = entries
            .mapNotNull { entry -> buildCandidate(entry, resolvedIdentity) }
            .filter { candidate -> emitted.add(candidate.key) }

        for (candidate in candidates) {
            val label = { describeSubmission(candidate, this) }
            // Fire-and-forget: the result is never awaited, and any Throwable is logged rather
            // than rethrown.
            scope.launch {
                try {
                    val submission = MergeSubmission(
                        tracks = candidate.tracks,
                        mergeOrigin = origin,
                    )
                    mergeRepository.submitMerge(submission)
                } catch (e: Throwable) {
                    logger.errorWithThrowable(TAG, e) { "Universal auto-entangle merge report failed" }
                }
            }
        }
    }

    private fun buildCandidate(
        entry: SearchContext,
        resolvedIdentity: ResolvedMusicPermalink?,
    ): AutoMergeCandidate? {
        // Drops matches whose id is missing or blank, then keeps one match per (source, id) pair.
        val matches = entry.matches
            .mapNotNull { (sourceType, match) ->
                val id = MatchFinder
                    .getMatchId(match)
                    ?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                MergeableSearchMatch(
                    sourceType = sourceType,
                    sourceTrackId = id,
                    match = match,
                )
            }
            .distinctBy { it.sourceType to it.sourceTrackId }

        if (matches.size < 2) return null

        // Groups by trimmed, upper-cased ISRC, ignores blank codes, and keeps the largest group if
        // it has two or more tracks; with A and B on ISRC X and C on Y, the group is [A, B].
        val isrcGroup = matches
            .groupBy { it.match.matchInfo?.isrc?.trim()?.uppercase(Locale.ROOT).orEmpty() }
            .filterKeys { it.isNotBlank() }
            .maxByOrNull { (_, tracks) -> tracks.size }
            ?.value
            ?.takeIf { it.size >= 2 }

        // Without a shared ISRC group, all matches are used only if every pair scores at least
        // strongThreshold.
        val coherentGroup = isrcGroup ?: if (isCoherent(matches, strongThreshold)) matches else null

        val seeded = resolvedIdentity != null && entry.matchesPermalink(resolvedIdentity)
        val selected: List<MergeableSearchMatch>

        // A coherent group gives STRONG; otherwise an entry seeded from the permalink is skipped,
        // FULL reporting submits all matches as SOFT, and any other policy submits nothing.
        val strength = when {
            coherentGroup != null -> {
                selected = coherentGroup
                AutoMergeStrength.STRONG
            }

            seeded -> return null

            reportingPolicy == MergeReportingPolicy.FULL -> {
                selected = matches
                AutoMergeStrength.SOFT
            }

            else -> return null
        }

        // Sorting by source name, then id, makes the key independent of the order in which matches
        // arrived.
        val sortedIdentifiers = selected
            .map { MergeTrackIdentifier(it.sourceType, it.sourceTrackId) }
            .sortedWith(compareBy(::sourceTypeSortKey, ::trackIdSortKey))

        val sourceTypes = sortedIdentifiers
            .map { it.sourceType }
            .distinct()

        // A selection can still come from a single source, for example two ids from one platform
        // sharing an ISRC; such a selection is dropped.
        if (sourceTypes.size < 2) return null

        // For example, a STRONG pair gives a key of the form "STRONG|A:1|B:2", so the same tracks
        // at a different strength get a separate key.
        val key = buildString {
            append(strength.name)
            append('|')
            append(sortedIdentifiers.joinToString("|") { identifierText(it) })
        }

        return AutoMergeCandidate(
            key = key,
            tracks = sortedIdentifiers,
            strength = strength,
        )
    }

    /**
     * True only when the entry holds a match on the permalink's source whose id equals the
     * permalink's id at that source.
     */
    private fun SearchContext.matchesPermalink(permalink: ResolvedMusicPermalink): Boolean {
        val match = matches[permalink.sourceType] ?: return false
        return MatchFinder.getMatchId(match) == permalink.idAtSource
    }

    /**
     * Returns true when all tracks score >= threshold pairwise.
     * Returns false immediately if fewer than 2 tracks,
     * or any track is missing a cleanable title or artist list.
     * Durations are only compared when one of the sources has a reliable duration.
     */
    private fun isCoherent(matches: List<MergeableSearchMatch>, threshold: Double): Boolean {
        if (matches.size < 2) return false
        // If any source in the entry has a reliable duration, durations are passed for all tracks;
        // otherwise every duration is null.
        val compareDurations = matches.map { it.sourceType }.toSet().any { it.hasReliableDuration() }

        val comparisons = matches.map { tm ->
            val info = tm.match.matchInfo
            val cleanTitle = TitleCleaner.removeDecorations(info?.title?.trim())
                ?.takeIf { it.isNotBlank() } ?: return false
            // Artists are split on commas, trimmed, and cleaned, and blank parts are dropped.
            val cleanedArtists = info?.artist?.split(',')?.mapNotNull { a ->
                a.trim().takeIf { it.isNotBlank() }?.let { TitleCleaner.cleanChannelName(it) }
            } ?: emptyList()
            if (cleanedArtists.isEmpty()) return false
            TrackComparisonData(
                0L,
                cleanTitle,
                cleanedArtists,
                info?.durationSeconds?.toInt()?.takeIf { compareDurations },
                listOfNotNull(info?.album?.trim()?.takeIf { it.isNotBlank() }),
                null,
                null,
                null,
            )
        }
        // The union of all cleaned artists is passed as context to every pairwise match.
        val knownArtists = comparisons.flatMap { it.artists }.distinct()
        // Compares each pair with i < j exactly once, so 3 tracks need 3 comparisons and 4 tracks
        // need 6.
        return comparisons.indices.all { i ->
            comparisons.indices.drop(i + 1).all { j ->
                MergeMatcher.match(comparisons[i], comparisons[j], knownArtists).score >= threshold
            }
        }
    }

    companion object {
        /**
         * Builds a log line listing the track count, strength, origin, and each source:id pair.
         */
        private fun describeSubmission(candidate: AutoMergeCandidate, service: AutoEntangleSearch): String {
            val lines = candidate.tracks.joinToString { identifierLabel(it) }
            return buildString {
                append("[AutoEntangle] submitting ")
                append(candidate.tracks.size)
                append(" tracks (strength=")
                append(candidate.strength)
                append(", origin=")
                append(service.origin)
                append("): ")
                append(lines)
            }
        }

        private fun identifierLabel(identifier: MergeTrackIdentifier): String =
            "${identifier.sourceType}:${identifier.sourceTrackId}"
        /**
         * Used with trackIdSortKey as a two-level sort: by source name first, then by track id.
         */
        private fun sourceTypeSortKey(identifier: MergeTrackIdentifier): String = identifier.sourceType.name

        private fun trackIdSortKey(identifier: MergeTrackIdentifier): String = identifier.sourceTrackId

        private fun identifierText(identifier: MergeTrackIdentifier): String =
            "${identifier.sourceType.name}:${identifier.sourceTrackId}"
        private const val TAG = "UniversalTrackSearchService"
    }
}
