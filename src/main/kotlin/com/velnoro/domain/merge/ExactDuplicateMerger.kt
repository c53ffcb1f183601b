package com.velnoro.domain.merge

import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.operations.ManualSplitStore
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackDestination
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Auto-merges exact duplicates.
 *
 *  SCAN   — runs the merge scanner first.
 *
 *  MERGE  — Fetches all pending suggestions with score >= 0.9999, groups connected
 *            pairs into distinct duplicate groups, filters split pairs, picks a canonical target
 *            (most distinct non-Rekordbox, non-Tangle sources), and merges each group into that target.
 */
class ExactDuplicateMerger(
    private val trackSource: TrackMergeScanner,
    private val mergeSuggestionDao: MergeSuggestionDao,
    private val sourceTrackDao: SourceTrackDao,
    private val manualSplitStore: ManualSplitStore,
    private val trackMerger: TrackRepository,
    private val feedbackReporter: FeedbackStore,
) {
    companion object {
        private val log = Logger2.instance()

        /** Rekordbox sources, not counted when picking a group's target track. */
        private val rekordboxSourceTypes = setOf(
            SourceTypeEntity.RekordboxFile,
            SourceTypeEntity.RekordboxSoundcloud,
            SourceTypeEntity.RekordboxTidal,
            SourceTypeEntity.RekordboxBeatport,
            SourceTypeEntity.RekordboxBeatsource,
        )

        /**
         * Converts confirmed pairs into merge groups via union-find, filtering out:
         *  - Self-pairs (trackA == trackB)
         *  - Pairs where either track has no source_tracks
         *  - Pairs that would group-merge any two identities the user manually split
         */
        fun groupDuplicates(
            pairs: List<Pair<Long, Long>>,
            sourceTracksByTrackId: Map<Long, List<SourceTrackEntity>>,
            splitPairs: Set<String>,
        ): List<Pair<List<Long>, Long>> {
            // Track identities per metadata_track
            val trackIdentities: Map<Long, Set<String>> = sourceTracksByTrackId
                .mapValues { (_, tracks) ->
                    tracks.mapNotNull { ManualSplitStore.identityOf(it) }.toSet()
                }

            // Union-find: each track id maps to the shared set of its component
            val components = HashMap<Long, MutableSet<Long>>()

            // Self-pairs and pairs where either track has no source tracks (or no map entry) are
            // dropped. The sort makes grouping deterministic whatever order the suggestions arrive
            // in, since the split filter is order-sensitive.
            for ((trackA, trackB) in pairs.filter {
                it.first != it.second &&
                sourceTracksByTrackId[it.first]?.isNotEmpty() == true &&
                sourceTracksByTrackId[it.second]?.isNotEmpty() == true
            }.sortedWith(compareBy({ minOf(it.first, it.second) }, { maxOf(it.first, it.second) }))) {
                val compA = components.getOrPut(trackA) { mutableSetOf(trackA) }
                val compB = components.getOrPut(trackB) { mutableSetOf(trackB) }
                // Components are shared mutable sets, so reference identity means both tracks are
                // already grouped; skipping avoids re-merging a set into itself.
                if (compA === compB) continue

                // Filter: would the group-merge connect any two identities the user pre-split?
                val idsA = compA.flatMap { trackIdentities[it] ?: emptySet() }.toSet()
                val idsB = compB.flatMap { trackIdentities[it] ?: emptySet() }.toSet()
                // The split check compares identities of whole components, not just this pair, so
                // a pair can be rejected because of another member already joined. The result
                // therefore depends on pair order.
                if (ManualSplitStore.isSplit(splitPairs, idsA, idsB)) continue

                // Merge component B into A
                compA.addAll(compB)
                // Every former member of B must point at A's set, or a later pair touching one of
                // them would see a stale set and the identity check above would fail.
                for (member in compB) components[member] = compA
            }

            // Collect groups, keep only actual merge groups (≥ 2 tracks)
            return components.values.distinct().filter { it.size >= 2 }.map { group ->
                // Canonical target: most distinct counted sources → lowest trackId tiebreak
                val root = group.sortedWith(
                    compareBy<Long> { tid -> countDistinctSources(sourceTracksByTrackId[tid] ?: emptyList()) }.reversed()
                        .thenBy { it }
                ).first()
                // The member list is sorted ascending and includes the target id itself.
                group.toList().sorted() to root
            }.sortedBy { it.second }   // deterministic order by root id
        }

        /** Counts distinct (sourceType, idAtSource) sources, ignoring Tangle and Rekordbox ones. */
        private fun countDistinctSources(tracks: List<SourceTrackEntity>): Int =
            tracks
                .filter { it.sourceType != SourceTypeEntity.Tangle && it.sourceType !in rekordboxSourceTypes }
                .distinctBy { it.sourceType to it.idAtSource }
                .size
    }

    /**
     * Null means no scan or merge is running.
     */
    private val mutableState = MutableStateFlow<MergeState?>(null)
    val state: StateFlow<MergeState?> = mutableState.asStateFlow()

    /**
     * Runs scan + merge. Returns the number of tracks merged.
     */
    suspend fun mergeExactDuplicates(): Int {
        try {
            return mergeBatches()
        } finally {
            // State goes back to null (idle) on success, early return, or exception.
            mutableState.value = null   // always reset
        }
    }

    private suspend fun mergeBatches(): Int {
        // ── SCAN ─────────────────────────────────────────────────────────────────────────
        mutableState.value = MergeState.Scanning
        trackSource.scan()

        // ── MERGE: process ALL pending pairs ≥ 0.9999 directly from merge_suggestions ──
        val pending = mergeSuggestionDao.getPendingSuggestions(Int.MAX_VALUE)
        val allPairs = pending
            .filter { it.score >= 0.9999 }
            .map { it.trackIdA to it.trackIdB }

        // State is still Scanning here; the finally block clears it.
        if (allPairs.isEmpty()) return 0

        // Build sourceTracksByTrackId for canonical target selection (most distinct sources wins)
        val innerByTrack = LinkedHashMap<Long, MutableList<SourceTrackEntity>>()
        // Ids are queried at most 500 per call, e.g. 1,200 distinct track ids make 3 queries.
        for (chunk in allPairs.flatMap { listOf(it.first, it.second) }.distinct().chunked(500)) {
            for (st in sourceTrackDao.getByParentTrackIds(chunk)) {
                innerByTrack.getOrPut(st.parentTrackId) { mutableListOf() }.add(st)
            }
        }

        // ── Build merge groups ─────────────────────────────────────────────────────────
        val splitPairs = manualSplitStore.splitPairs()
        val groups = groupDuplicates(allPairs, innerByTrack, splitPairs)
        // Groups can be empty even with pairs, when every pair is filtered out or is
        // split-blocked.
        if (groups.isEmpty()) return 0

        log.info("ExactDuplicateAutoMerger") { "Merging ${groups.size} exact duplicate groups" }
        reportProgress(0, groups.size)

        // Starts at 0 to match the initial reportProgress(0, ...) above, so 0% is not sent twice.
        var lastReported = 0
        val merged = trackMerger.mergeTracksBatch(groups) { completed, total ->
            val pct = completed * 100 / maxOf(total, 1)
            if (pct != lastReported) { lastReported = pct; reportProgress(completed, total) }
        }

        val summary = if (merged == 1) "1 exact duplicate merged" else "$merged exact duplicates merged"
        feedbackReporter.showFeedback(
            Feedback(
                id = "exact-duplicate-auto-merge",
                title = summary,
                isProcessing = false,
                intent = FeedbackIntent.Success,
                destination = FeedbackDestination.ResolveDuplicates,
            )
        )
        return merged
    }

    private fun reportProgress(completed: Int, total: Int) {
        mutableState.value = MergeState.Merging(completed, total)
        feedbackReporter.showFeedback(
            Feedback(
                id = "exact-duplicate-auto-merge",
                title = "Merging exact duplicates",
                isProcessing = true,
                progress = if (total == 0) 0f else completed.toFloat() / total,
                progressText = "$completed / $total",
                destination = FeedbackDestination.ResolveDuplicates,
            )
        )
    }
}
