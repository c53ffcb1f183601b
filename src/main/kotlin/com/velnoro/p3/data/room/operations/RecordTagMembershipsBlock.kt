package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.data.room.toDbKey

/**
 * For each track, find the source-track tag links and playlist positions that belong to the
 * given tag (same tag source, source id and tag id at source) and record each of them.
 */
internal suspend fun CollectionSyncCaptureOperations.recordTagMembershipsBlock(
    tag: Tag,
    trackIds: List<Long>,
    deleted: Boolean,
) {
    // Built once outside the loops. A row matches only when tag source, source id and tag id at
    // source all agree, so the same tag id from another source is skipped.
    val dbKey = tag.toDbKey()
    for (trackId in trackIds) {
        // One track may have several source tracks, each with its own links and positions for this
        // tag. An empty list records nothing.
        val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)
        for (sourceTrack in sourceTracks) {
            // Tag memberships
            sourceTrackTagDao.getBySourceTrackId(sourceTrack.id)
                .filter { st ->
                    st.tagSource == dbKey.tagSource &&
                        st.sourceId == dbKey.sourceId &&
                        st.tagIdAtSource == dbKey.tagIdAtSource
                }
                .forEach { st -> recordMembership(st, deleted) }

            // Playlist positions
            sourcePlaylistPositionDao.getBySourceTrackId(sourceTrack.id)
                .filter { pos ->
                    pos.tagSource == dbKey.tagSource &&
                        pos.sourceId == dbKey.sourceId &&
                        pos.tagIdAtSource == dbKey.tagIdAtSource
                }
                .forEach { pos -> recordPlaylistPosition(pos, deleted) }
        }
    }
}
