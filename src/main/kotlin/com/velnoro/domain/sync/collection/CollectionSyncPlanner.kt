/*
 * Finds source instances and source tracks whose sync metadata is absent, and returns them as
 * SourceGap entries together with tracks that cannot be captured at all. collectChanges pages
 * through instances, filters them with isSyncable, and hands each one to planSourceChange.
 * planSourceChange compares track counts with metadata counts and, only on a new mismatch, walks
 * the tracks to find ids whose captured keys lack metadata. describeChanges rechecks gaps against
 * the database and records what it reports in unresolvedKeys and capturedTrackIds, which later
 * scans then skip. Both public methods hold the same mutex, so the shared sets and the
 * lastSeenCounts cache are touched by one call at a time.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.domain.sync.collection.SourceGap.MissingSourceGraph
import com.velnoro.domain.sync.collection.SourceGap.MissingSourceTracks
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Clock

/**
 * Finds source instances and source tracks that have no collection-sync metadata yet.
 */
class CollectionSyncPlanner(
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceTrackDao: SourceTrackDao,
    private val syncMetaDao: SyncMetaDao,
    private val captureOps: CollectionSyncCaptureOperations
) {
    private val mutex = Mutex()
    /**
     * Per sync key, the (trackCount, capturedCount) pair from the last walk that found nothing to
     * capture, so an unchanged mismatch is not walked again.
     */
    private val lastSeenCounts = mutableMapOf<String, Pair<Int, Long>>()
    /**
     * Track ids already reported or found uncapturable; nothing here clears it, so these tracks
     * are skipped by every later scan of this planner.
     */
    private val capturedTrackIds = mutableSetOf<Long>()
    /**
     * Instance keys reported missing by describeChanges; isSyncable excludes them from later
     * scans.
     */
    private val unresolvedKeys = mutableSetOf<String>()

    /**
     * Pages through all source instances and plans a change for every syncable one that is missing sync metadata.
     */
    suspend fun collectChanges(): CollectionSyncIntegrityScan = mutex.withLock {
        val startedAt = nowMillis()
        val changes = mutableListOf<SourceGap>()
        val uncapturable = mutableListOf<UncapturableSourceTrack>()

        var sourcesChecked = 0
        var offset = 0
        while (true) {
            val page = sourceInstanceDao.getPagedForCollectionBackup(SWEEP_PAGE_SIZE, offset)
            // Offset paging stops on an empty page or a short page, so exactly 1000 instances take
            // a third query that returns nothing.
            if (page.isEmpty()) break

            for (source in page) {
                if (!isSyncable(source)) continue
                sourcesChecked++
                planSourceChange(source, uncapturable)?.let(changes::add)
            }

            offset += page.size
            if (page.size < SWEEP_PAGE_SIZE) break
        }

        CollectionSyncIntegrityScan(changes, uncapturable, sourcesChecked, nowMillis() - startedAt)
    }

    /**
     * Describes the planned changes that are still missing and remembers what was reported, under the mutex.
     */
    suspend fun describeChanges(changes: List<SourceGap>): List<String> {
        return mutex.withLock {
            buildList {
                for (change in changes) {
                    when (change) {
                        is MissingSourceGraph -> {
                            // Metadata is looked up again, so a gap resolved since the scan is not
                            // reported or remembered.
                            if (syncMetaDao.find("source_instance", change.sourceInstanceSyncKey) == null) {
                                unresolvedKeys += change.sourceInstanceSyncKey
                                add("source instance ${change.sourceInstanceSyncKey}")
                            }
                        }
                        is MissingSourceTracks -> {
                            // The ids are rechecked: tracks no longer returned by getByIds, tracks
                            // without a captured key, and tracks whose key now has metadata all
                            // drop out.
                            val newlyCaptured = filterUncapturedIds(change.sourceTrackIds)
                            if (newlyCaptured.isNotEmpty()) {
                                capturedTrackIds += newlyCaptured
                                // Only the first ten ids are listed, while the count covers all of
                                // them.
                                add("${newlyCaptured.size} source track(s) of ${change.sourceInstanceSyncKey} " +
                                    "(ids ${newlyCaptured.take(10)})")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A source is checked only if it has a sync key, is not disabled, can be captured and has not already been
     * reported as missing.
     */
    private fun isSyncable(source: SourceInstanceEntity): Boolean {
        if (source.syncKey.isBlank()) return false
        if (source.status == SourceStatusEntity.Disabled) return false
        // An instance with no captured key cannot be synced, so it is not counted in
        // sourcesChecked.
        if (captureOps.capturedKeyOf(source) == null) return false
        return source.syncKey !in unresolvedKeys
    }

    private suspend fun planSourceChange(
        source: SourceInstanceEntity,
        uncapturable: MutableList<UncapturableSourceTrack>
    ): SourceGap? {
        val meta = syncMetaDao.find("source_instance", source.syncKey)
        // A deleted metadata row means the instance is not reported as a gap.
        if (meta?.deleted == true) return null
        if (meta == null) return MissingSourceGraph(source.syncKey)

        val trackCount = sourceTrackDao.countBySourceId(source.id)
        if (trackCount == 0) return null

        val prefix = SyncKeys.buildInstancePrefix(source.syncKey)
        val capturedCount =
            syncMetaDao.countForEntityTypeWithKeyPrefix("source_track", prefix)
        // The counts are compared: with 40 tracks and 40 or more source_track metadata rows under
        // the prefix, no tracks are read.
        if (capturedCount >= trackCount) return null

        val signature = trackCount to capturedCount
        // If a walk already saw, for example, (40, 38) and found nothing, the same pair again
        // skips the walk.
        if (lastSeenCounts[source.syncKey] == signature) return null

        val missing = findTrackIdsToCapture(source, uncapturable)
        if (missing.isEmpty()) {
            // The pair is cached only when the walk finds nothing to capture.
            lastSeenCounts[source.syncKey] = signature
            return null
        }

        // The cache entry is cleared, so the next scan walks this source again even if the counts
        // are unchanged.
        lastSeenCounts.remove(source.syncKey)
        return MissingSourceTracks(source.syncKey, missing)
    }

    private suspend fun findTrackIdsToCapture(
        source: SourceInstanceEntity,
        uncapturable: MutableList<UncapturableSourceTrack>
    ): List<Long> {
        return captureOps.asSweep {
            val toCapture = mutableListOf<Long>()
            var lastId = 0L

            while (true) {
                // Pages continue after the last id of the previous page, so the walk does not
                // depend on an offset.
                val tracks = sourceTrackDao.getBySourceIdAfter(
                    sourceId = source.id,
                    afterId = lastId,
                    limit = SWEEP_PAGE_SIZE
                )
                if (tracks.isEmpty()) break

                // Keyed by captured key: if two tracks share a key, the later track's id replaces
                // the earlier one, so only one id per key is returned.
                val candidates = LinkedHashMap<String, Long>()
                for (track in tracks) {
                    if (track.id in capturedTrackIds) continue

                    val key = captureOps.capturedKeyOf(track)
                    if (key == null) {
                        // An uncapturable track is marked as seen, so it goes into uncapturable
                        // only once across scans.
                        capturedTrackIds += track.id
                        uncapturable +=
                            UncapturableSourceTrack(
                                sourceInstanceSyncKey = source.syncKey,
                                sourceTrackId = track.id,
                                parentTrackId = track.parentTrackId,
                                idAtSource = track.idAtSource
                            )
                        continue
                    }
                    candidates[key] = track.id
                }

                // Each page checks its keys with one batched metadata query.
                val existingKeys = findExistingKeys(candidates.keys)
                for ((key, trackId) in candidates) {
                    if (key !in existingKeys) toCapture += trackId
                }

                lastId = tracks.last().id
                if (tracks.size < SWEEP_PAGE_SIZE) break
            }
            toCapture
        }
    }

    private suspend fun filterUncapturedIds(trackIds: List<Long>): List<Long> {
        return captureOps.asSweep {
            buildList {
                // Ids are fetched in chunks of at most 500 per getByIds call.
                for (chunk in trackIds.chunked(SWEEP_PAGE_SIZE)) {
                    val tracks = sourceTrackDao.getByIds(chunk)
                    val candidates = tracks.mapNotNull { track ->
                        captureOps.capturedKeyOf(track)?.let { key -> key to track.id }
                    }
                    val existingKeys = findExistingKeys(candidates.map(Pair<String, Long>::first))
                    candidates
                        .filter { (key, _) -> key !in existingKeys }
                        .forEach { (_, trackId) -> add(trackId) }
                }
            }
        }
    }

    private suspend fun findExistingKeys(keys: Collection<String>): Set<String> {
        // An empty key set returns at once, so no query runs with an empty list.
        if (keys.isEmpty()) return emptySet()
        return syncMetaDao.existingKeysForEntityType("source_track", keys.toList())
            .toSet()
    }

    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    private companion object {
        const val SWEEP_PAGE_SIZE = 500
    }
}
