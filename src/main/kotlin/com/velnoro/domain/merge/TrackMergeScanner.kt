/*
 * Finds likely duplicate tracks and records them as pending merge suggestions. All tracks are
 * loaded along with their artists and albums, and grouped under three title keys. Every pair that
 * shares a small enough group becomes a candidate. Each candidate is scored by SimilarityScorer
 * together with an optional audio verdict, after stale suggestions are deleted and existing ones
 * loaded. Pairs that are no longer pending or are manually split are skipped, and new suggestions
 * are inserted together once every pair has been scored.
 */
package com.velnoro.domain.merge

import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.MergeSuggestionEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus
import com.velnoro.p3.data.room.operations.ManualSplitStore
import com.velnoro.p3.logging.Logger
import kotlin.time.Clock

/**
 * When audioVerdictSource is null, the verdict map is empty, so existing pending suggestions are
 * never rescored or deleted by a scan.
 */
class TrackMergeScanner(
    private val trackDao: TrackDao,
    private val trackArtistDao: TrackArtistDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val mergeSuggestionDao: MergeSuggestionDao,
    private val manualSplitStore: ManualSplitStore,
    private val audioVerdictSource: AudioVerdictSource?,
) {
    /**
     * totalPairsScanned counts every candidate pair visited, including those skipped as
     * non-pending, missing or split, so it can exceed the number of scored suggestions.
     */
    data class ScanResult(
        val newSuggestions: Int,
        val autoMergeable: Int,
        val totalPairsScanned: Int,
        val skippedBuckets: Int,
    )

    /**
     * Only this overload reports progress and first resets temporary dismissals against the
     * current time.
     */
    suspend fun scan(
        onProgress: (Float) -> Unit,
    ): ScanResult = scanInternal(onProgress, resetDismissals = true)

    /**
     * Runs without progress reporting and leaves temporary dismissals untouched.
     */
    suspend fun scan(): ScanResult = scanInternal({}, resetDismissals = false)

    private suspend fun scanInternal(
        onProgress: (Float) -> Unit,
        resetDismissals: Boolean,
    ): ScanResult {
        if (resetDismissals) {
            mergeSuggestionDao.resetTemporaryDismissals(Clock.System.now().toEpochMilliseconds())
        }

        // Load all data
        val allTracks = trackDao.getAllTracks()
        // An empty library returns all zeros before any suggestion rows are touched, so stale
        // suggestions are not deleted in that case.
        if (allTracks.isEmpty()) {
            return ScanResult(0, 0, 0, 0)
        }

        val trackIds = allTracks.map { it.trackId }
        // Keeps each DAO query within the SQLite bound-variable limit; 1,200 ids become batches of
        // 500, 500 and 200.
        val batchedTrackIds = trackIds.chunked(SQLITE_MAX_BATCH_VARS)

        val artistsByTrack =
            buildMap<Long, List<String>> {
                for (batch in batchedTrackIds) {
                    // Rows for the same track append to its list in the order they are returned,
                    // and duplicates are kept.
                    trackArtistDao.getArtistsForTracks(batch).forEach { ta ->
                        put(ta.trackId, (get(ta.trackId) ?: emptyList()) + ta.artistName)
                    }
                }
            }

        val albumsByTrack =
            buildMap<Long, List<String>> {
                for (batch in batchedTrackIds) {
                    trackAlbumDao.getAlbumNamesForTracks(batch).forEach { ta ->
                        put(ta.trackId, (get(ta.trackId) ?: emptyList()) + ta.albumName)
                    }
                }
            }

        // Build track comparison data
        val tracksData =
            allTracks.map { track ->
                TrackComparisonData(
                    trackId = track.trackId,
                    title = track.title,
                    artists = artistsByTrack[track.trackId] ?: emptyList(),
                    durationSeconds = track.durationSeconds,
                    albumNames = albumsByTrack[track.trackId] ?: emptyList(),
                    releaseDate = track.releaseDate?.toString(),
                    bpm = track.bpm,
                    key = track.keyNote,
                )
            }

        // Bucket tracks by normalized title
        val exactTitleBuckets: Map<String, List<TrackComparisonData>> =
            tracksData.groupBy { it.title.trim().lowercase() }
        // A pair can appear in several of these groupings; the set below collapses the repeats.
        val normalizedBuckets: Map<String, List<TrackComparisonData>> =
            tracksData.groupBy { normalizeText(it.title) }
        val cleanedBuckets: Map<String, List<TrackComparisonData>> =
            tracksData.groupBy { cleanTitle(it.title) }

        // Candidate pairs: exact title matches + normalized collisions + cleaned collisions
        val bucketSizeCap = 50
        var skippedBuckets = 0
        val candidatePairs = mutableSetOf<Pair<Long, Long>>()
        // Ids are stored smaller-first so the same two tracks found through different groupings
        // form one set entry.
        listOf(exactTitleBuckets, normalizedBuckets, cleanedBuckets).forEach { buckets ->
            for (bucket in buckets.values) {
                if (bucket.size < 2) continue
                // Cap large buckets to limit C(n,2) blowup
                if (bucket.size > bucketSizeCap) {
                    skippedBuckets++
                    continue
                }
                for (i in bucket.indices) {
                    for (j in i + 1 until bucket.size) {
                        val a = bucket[i].trackId
                        val b = bucket[j].trackId
                        if (a < b) candidatePairs.add(a to b) else candidatePairs.add(b to a)
                    }
                }
            }
        }

        // Get existing pairs for deduplication
        mergeSuggestionDao.deleteStaleSuggestions()
        // Loaded after stale rows are deleted, so deleted rows are treated as absent and may be
        // suggested again.
        val existing = mergeSuggestionDao.getAllSuggestions()
        // Keys use the stored order (trackIdA, trackIdB), which matches candidate pairs only when
        // the row was stored smaller-id first, as this scanner inserts them.
        val existingByPair = mapOf<Pair<Long, Long>, MergeSuggestionEntity>().let { map ->
            val m = map.toMutableMap()
            existing.forEach { m[(it.trackIdA to it.trackIdB)] = it }
            m
        }

        // Load all manual split pairs once
        val splitPairs = manualSplitStore.splitPairs()
        // Only load identities when splits exist
        val allTrackIds = if (splitPairs.isNotEmpty()) {
            // Track ids of all candidate pairs
            candidatePairs.flatMap { listOf(it.first, it.second) }
        } else {
            emptyList()
        }
        // Identities are fetched only for tracks in candidate pairs, and only when a split exists;
        // otherwise isSplit receives empty sets.
        val identitiesByTrack = if (splitPairs.isNotEmpty()) {
            manualSplitStore.identitiesByTrack(allTrackIds)
        } else {
            emptyMap<Long, Set<String>>()
        }

        // Verdicts are looked up by the same ordered pair as candidatePairs.
        val verdictsByPair = audioVerdictSource?.loadVerdicts() ?: emptyMap()
        val tracksById = tracksData.associateBy { it.trackId }

        // Score and filter
        val total = candidatePairs.size
        var scored = 0
        var newSuggestions = 0
        var autoMergeable = 0
        var lastLoggedPercent = -1
        val newSuggestionEntities = mutableListOf<MergeSuggestionEntity>()
        val now = Clock.System.now().toEpochMilliseconds()

        for (pair in candidatePairs) {
            val (idA, idB) = pair
            scored++
            val percent = scored * 100 / total.coerceAtLeast(1)
            onProgress(scored.toFloat() / total.coerceAtLeast(1).toFloat())
            if (percent / 5 != lastLoggedPercent / 5) {
                lastLoggedPercent = percent
            }

            // Skip pairs whose existing suggestion is no longer pending
            val existingSuggestion = existingByPair[pair]
            // Pairs whose suggestion has left PENDING keep their decision and are never rescored.
            if (existingSuggestion != null && existingSuggestion.status != MergeSuggestionStatus.PENDING) continue

            val trackA = tracksById[idA] ?: continue
            val trackB = tracksById[idB] ?: continue

            // Check manual split before scoring (in-memory lookup)
            val identitiesA = identitiesByTrack[idA] ?: emptySet()
            val identitiesB = identitiesByTrack[idB] ?: emptySet()
            if (ManualSplitStore.isSplit(splitPairs, identitiesA, identitiesB)) continue

            // Combine the text similarity with the audio verdict, if any
            val audioScore = verdictsByPair[pair]
            // The text similarity is combined with the audio score, which may be null.
            val finalScore = SimilarityScorer.v2Score(SimilarityScorer.score(trackA, trackB).v2Score(), audioScore)

            // A new pair scoring 0.72 becomes a pending suggestion. An existing pending pair with
            // a verdict has its stored score updated only when the combined score differs.
            if (finalScore >= MIN_SUGGESTION_THRESHOLD) {
                if (existingSuggestion == null) {
                    newSuggestions++
                    newSuggestionEntities.add(
                        MergeSuggestionEntity(
                            trackIdA = idA,
                            trackIdB = idB,
                            score = finalScore,
                            status = MergeSuggestionStatus.PENDING,
                            createdAt = now,
                            updatedAt = now,
                        )
                    )
                } else if (audioScore != null && existingSuggestion.score != finalScore) {
                    // An audio verdict changed the score of a pending suggestion
                    mergeSuggestionDao.updatePendingScore(existingSuggestion.id, finalScore, now)
                }

                // Counts existing pending suggestions as well as new ones, so a pair at 0.93
                // counts whether or not it was just inserted.
                if (finalScore >= AUTO_MERGE_THRESHOLD) {
                    autoMergeable++
                }
            } else if (existingSuggestion != null && audioScore != null) {
                // Only verdict-backed rows expire; without a verdict an existing
                // pending suggestion is kept.
                mergeSuggestionDao.deletePendingSuggestion(existingSuggestion.id)
            }
            // If score < threshold and no existing entity — skip (not suggested)
        }

        // Inserts are deferred to one batch after the loop, while score updates and deletions
        // happen per pair as the loop runs.
        if (newSuggestionEntities.isNotEmpty()) {
            mergeSuggestionDao.insertAll(newSuggestionEntities)
        }

        logger.info {
            "Scan complete: $scored pairs scored, $newSuggestions new suggestions, " +
                "$autoMergeable auto-mergeable, $skippedBuckets buckets skipped"
        }

        return ScanResult(
            newSuggestions = newSuggestions,
            autoMergeable = autoMergeable,
            totalPairsScanned = scored,
            skippedBuckets = skippedBuckets,
        )
    }

    companion object {
        /**
         * 500 ids per query, 0.5 to suggest a pair, 0.9 to count it as auto-mergeable.
         */
        private const val SQLITE_MAX_BATCH_VARS = 500
        private const val MIN_SUGGESTION_THRESHOLD = 0.5
        private const val AUTO_MERGE_THRESHOLD = 0.9

        private val logger = Logger.create()
    }
}
