package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Clock

class TrackMergeOperations(
    private val trackDao: TrackDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao
) {

    /**
     * Collapses all tangle-native source tracks under a merged parent track into one source
     * track with sync id identity: sourceType=Tangle, sourceId=0, idAtSource=track.syncId.
     */
    private suspend fun normalizeTangleSourceTracksAfterMerge(primaryTrackId: Long) {
        val primaryTrack = trackDao.getTrackById(primaryTrackId) ?: return
        // Without a sync id there is no identity to collapse onto, so nothing changes.
        val syncId = primaryTrack.syncId ?: return
        val sourceTracks = sourceTrackDao.getByParentTrackId(primaryTrackId)
        val tangleSourceTracks = sourceTracks.filter {
            it.sourceType == SourceTypeEntity.Tangle && it.sourceId == 0L
        }
        if (tangleSourceTracks.isEmpty()) return

        // An existing row already keyed by the sync id wins; otherwise the lowest id is kept and
        // rewritten, so repeated runs pick the same row.
        val canonicalTangle = tangleSourceTracks.firstOrNull { it.idAtSource == syncId }
            ?: tangleSourceTracks.minBy { it.id }.also { keep ->
                sourceTrackDao.update(
                    keep.copy(
                        parentTrackId = primaryTrackId,
                        idAtSource = syncId,
                        updatedAt = Clock.System.now()
                    )
                )
            }

        // With one tangle source track this is empty.
        val duplicates = tangleSourceTracks.filter { it.id != canonicalTangle.id }
        for (dup in duplicates) {
            // Memberships and positions are copied before the duplicate's rows are deleted;
            // reversing this would drop them. The source track itself goes last.
            sourceTrackTagDao.copyMembershipsToSourceTrack(dup.id, canonicalTangle.id)
            sourceTrackPlaylistPositionDao.copyPositionsToSourceTrack(dup.id, canonicalTangle.id)
            sourceTrackTagDao.deleteBySourceTrackId(dup.id)
            sourceTrackPlaylistPositionDao.deleteBySourceTrackId(dup.id)
            sourceTrackDao.deleteById(dup.id)
        }
    }

}
