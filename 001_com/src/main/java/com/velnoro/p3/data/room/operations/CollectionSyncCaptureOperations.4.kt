package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao

internal class CollectionSyncCaptureOperations(
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
) {

    /**
     * Build the instance graph reached from the given tracks: their source
     * instances, those instances' tags and playlist positions.
     */
    suspend fun instanceGraphKeys(trackIds: Collection<Long>): Set<CollectionEntityKey> {
        val keys = mutableSetOf<CollectionEntityKey>()
        // Deduplicating ids avoids repeated lookups. The result set would collapse duplicates
        // anyway.
        for (trackId in trackIds.distinct()) {
            // Unknown track ids add nothing. An empty or all-unknown input returns an empty set.
            val parent = trackById(trackId) ?: continue
            for (source in sourceTrackDao.getByParentTrackId(trackId)) {
                // A source without a portable key is skipped along with all of its tags and
                // playlist positions, because their keys are built from it.
                val sourceKey = portableSourceTrackKey(source, parent) ?: continue
                keys += CollectionEntityKey("source_track", sourceKey)
                for (tag in sourceTrackTagDao.getBySourceTrackId(source.id)) {
                    val tagKey = portableTagKey(tag.tagSource, tag.sourceId, tag.tagIdAtSource) ?: continue
                    keys += CollectionEntityKey(
                        "tag_membership",
                        SyncKeys.instance.buildTagMembershipKey(sourceTrackKey = sourceKey, tagKey = tagKey),
                    )
                }
                for (position in sourceTrackPlaylistPositionDao.getAnyStatusBySourceTrackId(source.id)) {
                    val tagKey =
                        portableTagKey(position.tagSource, position.sourceId, position.tagIdAtSource) ?: continue
                    // The position number is part of the key, so one source track placed twice
                    // under the same tag yields two distinct keys.
                    keys += CollectionEntityKey(
                        "playlist_position",
                        SyncKeys.instance.buildPlaylistPositionKey(
                            sourceTrackKey = sourceKey,
                            tagKey = tagKey,
                            position = position.position,
                        ),
                    )
                }
            }
        }
        return keys
    }

}
