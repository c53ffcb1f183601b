/*
 * Decides which local track an incoming synced source-track row belongs to, and merges tracks that
 * sync has shown to be the same. Alias pairs are queued with queueAliasPair into a list guarded by
 * pendingPairsMutex. processPendingPairs later drains that list, cleans up absorbed tracks, and
 * passes keep/loser track-id pairs to DuplicateMerger.mergeExactDuplicates. resolveTrackSyncId
 * works through a fixed order of checks. An existing track with the sync id wins first. Next, an
 * entangled source track under a different sync id triggers alias reconciliation, which records an
 * alias and a sync capture and then merges. Last, for fuzzy-capable source types, a similar
 * existing track may produce a pending merge suggestion.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.EntityAliasSyncPayload
import com.velnoro.data.sync.JsonConfig
import com.velnoro.data.sync.SourceTrackSyncPayload
import com.velnoro.domain.merge.SimilarityScorer
import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.domain.merge.normalizeText
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.EntityAliasEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDate
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Encapsulates entanglement and alias-merge behavior for incoming track sync rows.
 */
class TrackSyncMerger(
    private val trackDao: TrackDao,
    private val trackArtistDao: TrackArtistDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val sourceTrackDao: SourceTrackDao,
    private val entityAliasDao: EntityAliasDao,
    private val mergeSuggestionDao: MergeSuggestionDao,
    private val syncPayloadSender: CollectionMutationRecorder,
    private val preferencesRepository: PreferencesRepository,
    private val mergeEngine: DuplicateMerger
) {
    /**
     * Used only to encode alias sync payloads; parseArtistsJson decodes with the default Json
     * instead.
     */
    private val json = JsonConfig.json
    private val pendingPairsMutex = Mutex()
    /**
     * Each pair holds two track sync ids; the first is treated as the track to keep. The list is
     * only read or changed inside withPendingPairsLock.
     */
    private val pendingAliasPairs = mutableListOf<Pair<String, String>>()

    /**
     * Adds one track-alias merge pair to the pending queue.
     */
    suspend fun queueAliasPair(first: String, second: String) {
        // Identical ids would pair a track with itself, so they are dropped before the lock is
        // taken.
        if (first == second) return
        pendingAliasPairs.withPendingPairsLock {
            add(first to second)
        }
    }

    /**
     * Executes all queued alias merge pairs and cleans up already-absorbed tracks.
     *
     * Returns true when at least one merge or track deletion was applied.
     */
    suspend fun processPendingPairs(): Boolean {
        // The queue is copied and cleared in one locked step, so pairs queued while this run
        // awaits DAO calls stay for the next call instead of being cleared unseen.
        val deferredPairs = pendingAliasPairs.withPendingPairsLock {
            this.toList().also { clear() }
        }
        var mergedAny = false
        val trackPairs = mutableListOf<Pair<Long, Long>>()

        // Clean up absorbed tracks whose sync metadata is tombstoned.
        val orphaned = trackDao.getAbsorbedTracksWithTombstonedSyncMeta()
        // Each absorbed track's sync id is followed through its alias chain. If a different track
        // now owns the resolved id, the absorbed row is redundant. With no source tracks left it
        // is deleted outright; otherwise it is queued with the absorbed track first, so its source
        // tracks go through the merge engine.
        orphaned.forEach { track ->
            val liveAtSyncId = trackDao.getTrackBySyncId(resolveAliasChain(track.syncId))
            if (liveAtSyncId != null && liveAtSyncId.trackId != track.trackId) {
                val orphanedSourceTracks = sourceTrackDao.getByParentTrackId(track.trackId)
                if (orphanedSourceTracks.isEmpty()) {
                    // The DAO takes an Int id, so the Long trackId is converted here.
                    trackDao.deleteTrackById(track.trackId.toInt())
                    mergedAny = true
                } else {
                    trackPairs.add(track.trackId to liveAtSyncId.trackId)
                }
            }
        }

        // A queued pair is skipped when either sync id has no track, when both resolve to the same
        // track, or when the first id is recorded as a deleted track.
        deferredPairs.forEach { (firstSyncId, secondSyncId) ->
            val keep = trackDao.getTrackBySyncId(firstSyncId) ?: return@forEach
            val loser = trackDao.getTrackBySyncId(secondSyncId) ?: return@forEach
            if (keep.trackId == loser.trackId) return@forEach
            if (syncPayloadSender.isDeleted("track", firstSyncId)) return@forEach
            trackPairs.add(keep.trackId to loser.trackId)
        }
        // Only the first pair per first track id survives, and orphan pairs come before deferred
        // ones. For example, (5,7), (5,9), (6,9) becomes (5,7), (6,9).
        val seen = HashSet<Long>()
        val aliasMerges = trackPairs
            .filter { seen.add(it.first) }
        // The merge engine is only called with a non-empty list; a positive returned count counts
        // as progress.
        if (aliasMerges.isNotEmpty() && mergeEngine.mergeExactDuplicates(aliasMerges) > 0) {
            mergedAny = true
        }

        return mergedAny
    }

    /**
     * Resolves the final track sync id for an incoming track payload after entanglement and
     * fuzzy-match checks.
     */
    suspend fun resolveTrackSyncId(
        payload: SourceTrackSyncPayload,
        instance: SourceInstanceEntity,
        sourceType: SourceTypeEntity,
        sourceTrackId: String,
        resolvedTrackSyncId: String
    ): String {
        // Fast path: if a track already carries this sync id, that id is final and neither the
        // entanglement nor the fuzzy check runs.
        trackDao.getTrackBySyncId(resolvedTrackSyncId)?.let { existing ->
            return existing.syncId
        }

        // Finds the local parent of this exact source track (type, instance, id at source). takeIf
        // keeps it only when its sync id differs from the incoming one, which is the case needing
        // reconciliation.
        val entangledWith = sourceTrackDao
            .getBySourceAndIdAtSource(sourceType, instance.id, sourceTrackId)
            ?.parentTrackId
            ?.let { trackDao.getTrackById(it) }
            ?.takeIf { it.syncId != resolvedTrackSyncId }

        val finalSyncId = when {
            entangledWith != null -> {
                reconcileAliasedTracks(
                    existingTrack = entangledWith,
                    incomingSyncId = resolvedTrackSyncId,
                    template = buildTrackEntity(payload, resolvedTrackSyncId)
                )
            }
            SourceTypeRules.supportsFuzzyMatch(sourceType) -> {
                val template = buildTrackEntity(payload, resolvedTrackSyncId)
                val match = findFuzzyMatch(payload)
                if (match != null) {
                    // Whenever a fuzzy match is found, the incoming track is created now; a
                    // suggestion is only stored when auto-merge is enabled. Without a match, no
                    // track is created here.
                    if (preferencesRepository.isAutoMergeEnabled()) {
                        val track = getOrCreateTrack(resolvedTrackSyncId, template)
                        saveMergeSuggestion(
                            trackId1 = track.trackId,
                            trackId2 = match.trackId,
                            score = match.score
                        )
                        resolvedTrackSyncId
                    } else {
                        getOrCreateTrack(resolvedTrackSyncId, template)
                        resolvedTrackSyncId
                    }
                } else {
                    resolvedTrackSyncId
                }
            }
            else -> resolvedTrackSyncId
        }

        return finalSyncId
    }

    /**
     * Follows alias pointers to the newest surviving sync id in an alias chain.
     */
    private suspend fun resolveAliasChain(syncId: String): String {
        var current = syncId
        val visited = linkedSetOf<String>()
        // The visited set stops alias cycles. For A→B→A, the loop moves A to B and back to A;
        // add(A) then fails, so A is returned. The walk also ends at an id with no alias row or
        // with a null newSyncId.
        while (visited.add(current)) {
            val alias = entityAliasDao.find(current) ?: return current
            val next = alias.newSyncId ?: return current
            current = next
        }
        return current
    }

    /**
     * Reconciles two aliased track sync ids into one surviving canonical track and records
     * all required alias/sync/merge side effects.
     */
    private suspend fun reconcileAliasedTracks(
        existingTrack: TrackEntity,
        incomingSyncId: String,
        template: TrackEntity
    ): String {
        // The winner is the lexicographically smaller sync id, so the outcome does not depend on
        // which id is existing and which is incoming. For "b-2" and "a-9", "a-9" survives, and it
        // is created from the template if missing.
        val winnerSyncId = minOf(existingTrack.syncId, incomingSyncId)
        val loserSyncId = maxOf(existingTrack.syncId, incomingSyncId)
        val winner = getOrCreateTrack(winnerSyncId, template.copy(syncId = winnerSyncId))
        val loser = trackDao.getTrackBySyncId(loserSyncId)

        val alias = entityAliasDao.find(loserSyncId)
        // The alias row and its sync capture are written only when the stored alias does not
        // already point at the winner; both share one timestamp.
        if (alias?.newSyncId != winnerSyncId) {
            val now = nowMillis()
            entityAliasDao.upsert(
                EntityAliasEntity(oldSyncId = loserSyncId, newSyncId = winnerSyncId, updatedAtMs = now)
            )
            val aliasPayload = EntityAliasSyncPayload(oldSyncId = loserSyncId, newSyncId = winnerSyncId, updatedAtMs = now)
            val payloadJson = json.encodeToString(EntityAliasSyncPayload.serializer(), aliasPayload)
            syncPayloadSender.recordCapture(
                entityType = "entity_alias",
                entityKey = loserSyncId,
                payloadJson = payloadJson,
                updatedAtMs = now
            )
        }

        // Merging runs only when the loser id has its own track that differs from the winner; the
        // winner's id is passed as the survivor.
        if (loser != null && loser.trackId != winner.trackId) {
            mergeEngine.mergeForRestore(listOf(loser.trackId, winner.trackId), winner.trackId)
        }

        return winnerSyncId
    }

    /**
     * Stores a pending merge suggestion between two track ids if it is not already present.
     */
    private suspend fun saveMergeSuggestion(trackId1: Long, trackId2: Long, score: Double) {
        // Ordering the ids makes (9,4) and (4,9) look up the same row; any row found by
        // findSuggestion stops a new insert.
        val firstId = minOf(trackId1, trackId2)
        val secondId = maxOf(trackId1, trackId2)
        val existing = mergeSuggestionDao.findSuggestion(firstId, secondId)
        if (existing != null) return

        val nowMs = nowMillis()
        mergeSuggestionDao.insertAll(
            listOf(
                MergeSuggestionEntity(
                    trackIdA = firstId,
                    trackIdB = secondId,
                    score = score,
                    status = MergeSuggestionStatus.PENDING,
                    createdAt = nowMs,
                    updatedAt = nowMs,
                    mergeOrigin = "SYNC"
                )
            )
        )
    }

    /**
     * Looks for a likely existing track match by similarity score.
     */
    private suspend fun findFuzzyMatch(payload: SourceTrackSyncPayload): FuzzyMatch? {
        // A null or blank title ends fuzzy matching with no result.
        val title = payload.title?.takeIf { it.isNotBlank() } ?: return null
        val normalizedTitle = normalizeText(title)
        val artists = parseArtistsJson(payload.artistsJson)
        val normalizedArtists = artists.map { normalizeText(it) }

        // The incoming row has no local track id here, so Long.MIN_VALUE fills both the
        // excluded-id slot and the pseudo track's id.
        val candidateIds = trackDao.getEntanglementCandidates(
            excludeTrackId = Long.MIN_VALUE,
            normalisedTitle = normalizedTitle,
            normalisedArtistNames = normalizedArtists
        )
        if (candidateIds.isEmpty()) return null

        val candidates = loadTrackSummaries(candidateIds)
        if (candidates.isEmpty()) return null

        val pseudoTrack = TrackComparisonData(
            trackId = Long.MIN_VALUE,
            title = title,
            artists = artists,
            durationSeconds = payload.durationSeconds,
            albumNames = listOfNotNull(payload.albumName?.takeIf { it.isNotBlank() }),
            releaseDate = payload.releaseDate,
            bpm = payload.bpm,
            key = payload.keyNote
        )

        // Only scores of at least 0.5 qualify, and the highest wins; on a tie, maxByOrNull keeps
        // the first. For example, scores 0.4, 0.72 and 0.61 pick the 0.72 candidate.
        return candidates
            .map { candidate ->
                val score = SimilarityScorer.compute(pseudoTrack, candidate)
                candidate.trackId to score.score
            }
            .filter { (_, score) -> score >= 0.5 }
            .maxByOrNull { it.second }
            ?.let { FuzzyMatch(it.first, it.second) }
    }

    /**
     * Loads minimal track/artist/album metadata for similarity scoring.
     */
    private suspend fun loadTrackSummaries(trackIds: List<Long>): List<TrackComparisonData> {
        // Tracks are keyed by id so the result can follow the candidate id order.
        val tracks = trackDao.getTracksByIds(trackIds).associateBy { it.trackId }
        if (tracks.isEmpty()) return emptyList()

        val artistsByTrack = trackArtistDao.getArtistsForTracks(trackIds)
            .groupBy { it.trackId }
            .mapValues { (_, rows) -> rows.map { it.artistName } }
        val albumsByTrack = trackAlbumDao.getAlbumNamesForTracks(trackIds)
            .groupBy { it.trackId }
            .mapValues { (_, rows) -> rows.map { it.albumName } }

        // Ids absent from getTracksByIds are dropped, and tracks without artist or album rows get
        // empty lists.
        return trackIds.mapNotNull { trackId ->
            val track = tracks[trackId] ?: return@mapNotNull null
            TrackComparisonData(
                trackId = trackId,
                title = track.title,
                artists = artistsByTrack[trackId] ?: emptyList(),
                durationSeconds = track.durationSeconds,
                albumNames = albumsByTrack[trackId] ?: emptyList(),
                releaseDate = track.releaseDate?.toString(),
                bpm = track.bpm,
                key = track.keyNote
            )
        }
    }

    /**
     * Returns an existing track by sync id or creates a new one from the provided template.
     */
    private suspend fun getOrCreateTrack(syncId: String, template: TrackEntity): TrackEntity {
        // The template's own syncId is overwritten with the given one. After insertion the row is
        // read back so the returned entity carries the stored values, and an error is thrown if it
        // cannot be found.
        trackDao.getTrackBySyncId(syncId)?.let { return it }

        val trackId = trackDao.insertTrack(template.copy(syncId = syncId))
        return trackDao.getTrackById(trackId)
            ?: error("Inserted restore placeholder track $trackId was not found")
    }

    /**
     * Builds a default track template from an incoming sync payload.
     */
    private fun buildTrackEntity(
        payload: SourceTrackSyncPayload,
        trackSyncId: String
    ): TrackEntity = TrackEntity(
        syncId = trackSyncId,
        title = payload.title?.takeIf { it.isNotBlank() } ?: "Untitled track",
        bpm = payload.bpm,
        keyNote = payload.keyNote,
        releaseDate = payload.releaseDate?.let(LocalDate::parse),
        label = payload.label,
        durationSeconds = payload.durationSeconds,
        starRating = payload.starRating,
        comments = payload.comments,
        colorId = payload.colorId,
        titleNorm = normalizeText(payload.title?.takeIf { it.isNotBlank() } ?: "Untitled track")
    )

    /**
     * Decodes artist JSON blobs from sync payloads into a cleaned, deduplicated list.
     */
    private fun parseArtistsJson(raw: String?): List<String> =
        if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            // Malformed JSON yields an empty list. Entries are trimmed, blanks removed and
            // duplicates dropped in first-seen order, so ["  A ", "A", ""] becomes ["A"].
            runCatching {
                Json.decodeFromString(ListSerializer(String.serializer()), raw)
            }.getOrElse { emptyList() }
                .map(String::trim)
                .filter { it.isNotBlank() }
                .distinct()
        }

    /**
     * Returns the current epoch time in milliseconds.
     */
    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    /**
     * The list is the receiver so the block can call add or clear directly, while the lock is
     * always the class-wide pendingPairsMutex.
     */
    private suspend inline fun <T : Any, R> MutableList<T>.withPendingPairsLock(block: MutableList<T>.() -> R): R {
        return pendingPairsMutex.withLock {
            block()
        }
    }

    /**
     * Minimal similarity result used during incoming-track fuzzy matching.
     */
    private data class FuzzyMatch(
        val trackId: Long,
        val score: Double
    )
}
