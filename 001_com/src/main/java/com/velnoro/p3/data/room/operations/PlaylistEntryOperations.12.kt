package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.p3.logging.Logger2
import javax.inject.Inject

internal class PlaylistEntryOperations @Inject constructor(
    private val sourceTrackDao: SourceTrackDao,
    private val tangleSourceTrackEnsurer: TangleSourceTrackEnsurer,
) {

    // Tangle keys first use the ensured Tangle source track; if there is none, or the key
    // is not a Tangle one, the parent's source tracks are searched for a match of the key.
    private suspend fun resolveSourceTrackIdByParent(
        trackId: Long,
        key: TagDbKey,
    ): Long? {
        if (key.tagSource == SourceTypeEntity.Tangle) {
            // A null from the ensurer falls through to the parent search below.
            tangleSourceTrackEnsurer.ensureTangleSourceTrack(trackId)?.let { return it.id }
        }
        return sourceTrackDao.getByParentTrackId(trackId)
            .firstOrNull { it.sourceType == key.tagSource && it.sourceId == key.sourceId }?.id
    }


    /**
     * The item's own track id wins; the map, keyed by id at source, is used only when that is
     * null.
     */
    private fun Map<String, Long>.trackIdOf(item: SnapshotItem): Long? =
        item.trackId ?: this[item.idAtSource]


    companion object {
        private val logger: Logger2
            get() = Logger2.instance()
    }


    // Earlier statuses per track, keyed by source track id; each one is handed out once by take().
    private class PreviousLiveStatuses(
        private val rowsByTrackId: Map<Long, MutableList<Pair<Long, CrossRefStatus>>>,
    ) {
        fun take(trackId: Long, sourceTrackId: Long): CrossRefStatus? {
            val s = rowsByTrackId[trackId] ?: return null
            val i = s.indexOfFirst { (id) -> id == sourceTrackId }
            // With no row for this source track, the first remaining row is handed out instead;
            // once the list is empty, index 0 is out of range and null comes back.
            return s.removeAtOrNull(if (i >= 0) i else 0)?.second
        }

        private fun <T> MutableList<T>.removeAtOrNull(index: Int): T? =
            if (index < size) removeAt(index) else null
    }
}
