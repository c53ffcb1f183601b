package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.sync.SnapshotItem

class TrackTagOperations(
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackDao: SourceTrackDao,
    private val tangleSourceTrackEnsurer: TangleSourceTrackEnsurer,
) {

    suspend fun getTagInstancesForTag(tag: Tag): List<SnapshotItem> {
        val key = toDbKey(tag)
        // Only ACTIVE, PENDING_ADDITION and SYNCED_UNAVAILABLE instances count; other statuses are
        // dropped before any track lookup.
        val instances = sourceTrackTagDao.getByTag(key.tagSource, key.sourceId, key.tagIdAtSource)
            .filter { it.status in listOf(CrossRefStatus.ACTIVE, CrossRefStatus.PENDING_ADDITION, CrossRefStatus.SYNCED_UNAVAILABLE) }

        val items = instances.mapNotNull { instance ->
            val sourceTrack = sourceTrackDao.getById(instance.sourceTrackId) ?: return@mapNotNull null
            // Source tracks of these Rekordbox and iTunes types never yield a snapshot item, even
            // when their tag instance is active.
            if (sourceTrack.sourceType in setOf(SourceTypeEntity.RekordboxFile, SourceTypeEntity.RekordboxSoundcloud, SourceTypeEntity.RekordboxTidal, SourceTypeEntity.RekordboxBeatport, SourceTypeEntity.RekordboxBeatsource, SourceTypeEntity.ITunesFile)) return@mapNotNull null
            // Use the native idAtSource when the source track belongs to the tag's own source.
            if (sourceTrack.sourceType == key.tagSource && sourceTrack.sourceId == key.sourceId && sourceTrack.idAtSource.isNotEmpty()) {
                SnapshotItem(sourceTrack.idAtSource, Int.MAX_VALUE, parentTrackId = sourceTrack.parentTrackId, sourceTrackId = sourceTrack.id)
            } else {
                // An empty idAtSource marks a track without a native id on the tag's source; the
                // dedup below relies on it.
                SnapshotItem("", Int.MAX_VALUE, parentTrackId = sourceTrack.parentTrackId, sourceTrackId = sourceTrack.id)
            }
        }

        // Dedup: drop empty-idAtSource items whose trackId already has an item
        // with a native idAtSource.
        val hasTangleEntry = items.filter { it.idAtSource.isNotEmpty() }.mapNotNull { it.trackId }.toSet()
        // Items with a native idAtSource always survive; an empty-id item is kept only when no
        // native-id item shares its trackId.
        return items.filter { it.idAtSource.isNotEmpty() || it.trackId !in hasTangleEntry }
    }

    private suspend fun resolveSourceTrackIds(
        trackId: Long,
        tag: Tag,
        trackIdAtSource: String,
    ): List<Long> {
        val key = toDbKey(tag)
        // For Tangle tags the Tangle source track is ensured first, so the parent lookup below can
        // include it.
        if (key.tagSource == SourceTypeEntity.Tangle) tangleSourceTrackEnsurer.ensureTangleSourceTrack(trackId)
        val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)

        return if (trackIdAtSource.isNotEmpty()) {
            // Prefer a match on the tag's own source, then any match on idAtSource.
            val st = sourceTracks.firstOrNull {
                it.sourceType == key.tagSource && it.sourceId == key.sourceId && it.idAtSource == trackIdAtSource
            } ?: sourceTracks.firstOrNull { it.idAtSource == trackIdAtSource }
            if (st != null) listOf(st.id)
            else listOfNotNull(resolveOrCreateSourceTrackId(trackId, tag, trackIdAtSource))
        } else {
            // Empty trackIdAtSource: use all SourceTracks from the tag's source,
            // or all of them if none match.
            val relevant = sourceTracks.filter { it.sourceType == key.tagSource && it.sourceId == key.sourceId }
            // Fallback order: tag-source matches, then every source track of the parent, then the
            // resolve-or-create result; a null there gives an empty list.
            relevant.ifEmpty { sourceTracks }.map { it.id }
                .ifEmpty { listOfNotNull(resolveOrCreateSourceTrackId(trackId, tag, trackIdAtSource)) }
        }
    }

    private suspend fun resolveSingleSourceTrackId(
        trackId: Long?,
        tag: Tag,
        trackIdAtSource: String,
    ): Long? {
        if (trackId == null) return null
        val key = toDbKey(tag)
        return sourceTrackDao.getByParentTrackId(trackId)
            .firstOrNull {
                it.sourceType == key.tagSource && it.sourceId == key.sourceId &&
                    (trackIdAtSource.isEmpty() || it.idAtSource == trackIdAtSource)
            }
            ?.id
    }

}
