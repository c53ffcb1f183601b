package com.velnoro.app.domain.capture

import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.p3.domain.capture.ProgressiveCaptureRow
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SearchNeedCoordinator(
    private val source: CapturePostStore,
    private val launcher: CaptureSearchRunner,
    private val providerState: DevOptionsFlagStateSource,
    scope: CoroutineScope,
    private val clock: () -> Long = ::currentEpochMillis,
    private val inFlightIdsSupplier: suspend () -> Set<String> = { emptySet() },
) {
    private val attemptCounts = mutableMapOf<String, Int>()
    private val lastAttemptTimes = mutableMapOf<String, Long>()
    private val startedIds = mutableSetOf<String>()
    private val mutex = Mutex()
    private val needsState = MutableStateFlow<Map<String, SearchNeed>>(emptyMap())
    private var currentIds: Set<String> = emptySet()

    init {
        scope.launch {
            // collectLatest cancels both loops when the flag turns off; coroutineScope keeps this
            // block running until that cancellation, because neither loop ends on its own.
            providerState.contentCaptureEnabled.collectLatest { on ->
                if (on) coroutineScope {
                    launch { observeNeeds() }
                    launch { runPollLoop() }
                }
            }
        }
    }

    private suspend fun observeNeeds() {
        source.observeParseRows(null)
            .map { rows ->
                rows
                    .mapNotNull { row ->
                        row.toSearchNeed()
                    }
                    .associateBy { it.extractionId }
            }
            .distinctUntilChanged()
            .collectLatest { needs ->
                needsState.value = needs
                startEligible(needs)
            }
    }

    private suspend fun startEligible(needs: Map<String, SearchNeed>) {
        // Evict attempt counts for ids no longer in needs so a re-qualifying id starts fresh.
        mutex.withLock {
            // retainAll on the keys view removes the matching entries from the map itself.
            attemptCounts.keys.retainAll(needs.keys)
            lastAttemptTimes.keys.retainAll(needs.keys)
            // Evict startedIds for ids no longer in needs so a re-qualifying id is eligible again.
            startedIds.retainAll(needs.keys)
            // Evict startedIds for ids that are not in flight so they are eligible again.
            for ((id, need) in needs) {
                // Every pass clears startedIds for rows that are not in flight, so the attempt
                // count, not startedIds, is what stops a resubmission.
                if (!need.inFlight) startedIds.remove(id)
            }
        }

        // Single timestamp shared by every attempt recorded in this pass.
        val now = clock()

        for ((id, need) in needs) {
            // Rows already searching or waiting for a peer are not submitted again.
            if (need.inFlight) continue
            val start = mutex.withLock {
                when {
                    // Already started and not yet cleared — do not re-submit.
                    id in startedIds -> false

                    else -> {
                        val cur = attemptCounts.getOrElse(id) { 0 }
                        // Artwork-backfill rows get two attempts and every other row gets one.
                        // Counts reset only when an id leaves needs or a NoProviders row is
                        // pruned.
                        val max = if (need.artworkBackfillOnly) 2 else 1
                        when {
                            cur >= max -> false
                            else -> {
                                startedIds.add(id)
                                attemptCounts[id] = cur + 1
                                lastAttemptTimes[id] = now
                                true
                            }
                        }
                    }
                }
            }
            // Submission happens after the lock is released, so the launcher never runs while the
            // mutex is held.
            if (start) launcher.submit(id)
        }
    }

    private fun ProgressiveCaptureRow.toSearchNeed(): SearchNeed? {
        // Rows without a search key produce no need and are never submitted.
        val id = searchKeyOf(this) ?: return null
        val hasLiveCandidates = searchedPlatforms.isNotEmpty() || platformCandidates.isNotEmpty()
        // Backfill mode needs both live candidates and a known platform among them.
        val artworkBackfillOnly =
            hasLiveCandidates &&
                CandidateSelector.hasKnownPlatform(platformCandidates)
        val states = searchState
        val inFlight = states is SearchState.Searching ||
            states is SearchState.WaitingForPeer
        val noProviders = states is SearchState.NoProviders
        val timedOutOrIdle =
            states is SearchState.Idle ||
                states is SearchState.TimedOut
        return SearchNeed(
            extractionId = id,
            artworkBackfillOnly = artworkBackfillOnly,
            inFlight = inFlight,
            timedOutOrIdle = timedOutOrIdle,
            noProviders = noProviders,
        )
    }

    private suspend fun runPollLoop() {
        // Seed the baseline before the first prune.
        currentIds = fetchInFlightIds()
        while (true) {
            // The first periodic pass runs 30 s after the flag turns on. Until then, only
            // observeNeeds submits.
            delay(30_000L)
            // Prune before starting so cleared ids can be resubmitted in the same pass.
            if (needsState.value.values.any { it.noProviders }) {
                pruneFinished()
            }
            val snapshot = needsState.value
            if (snapshot.isNotEmpty()) startEligible(snapshot)
        }
    }

    private suspend fun pruneFinished() {
        val nextIds = fetchInFlightIds()
        // Reset happens only when the supplier's set differs from the last one seen. A failed
        // fetch returns currentIds, so nothing is reset.
        if (nextIds == currentIds) return
        currentIds = nextIds
        mutex.withLock {
            // Only NoProviders rows get their attempt state reset.
            for ((id, need) in needsState.value) {
                if (need.noProviders) {
                    attemptCounts.remove(id)
                    lastAttemptTimes.remove(id)
                    startedIds.remove(id)
                }
            }
        }
    }

    private suspend fun fetchInFlightIds(): Set<String> = try {
        inFlightIdsSupplier()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Throwable) {
        // A failing supplier keeps the last known set, so pruning sees no change.
        currentIds
    }

    internal data class SearchNeed(
        val extractionId: String,
        val artworkBackfillOnly: Boolean,
        val inFlight: Boolean,
        val timedOutOrIdle: Boolean,
        val noProviders: Boolean,
    )

    private companion object {
        @OptIn(kotlin.time.ExperimentalTime::class)
        fun currentEpochMillis(): Long = Clock.System.now().toEpochMilliseconds()

        /**
         * Extraction id of a row that still needs a platform search: a live track extraction with
         * a title that isn't saved yet. Null otherwise.
         */
        fun searchKeyOf(row: ProgressiveCaptureRow): String? {
            val id = row.extractionId ?: return null
            if (row.isDismissed || row.captureStatus == "resolved") return null
            if (!CaptureTypes.isTrack(row.extractionKind.orEmpty())) return null
            if (row.title.isNullOrBlank()) return null
            return id
        }
    }
}
