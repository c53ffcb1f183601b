package com.velnoro.p3.data.room

import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.LinkGroupEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger

// Helpers that read link groups and their tags before a change
// and record them again afterwards.
class TangleRepositoryFacade(
    private val tagDao: TagDao,
    private val linkGroupDao: LinkGroupDao,
    private val collectionMutationRecorder: CollectionMutationRecorder,
) : TrackRepository, DuplicateMerger {

    /**
     * Snapshots each affected link group with its member tags as they stood before the change.
     * Tags with no row or no group are dropped, and distinct() reads a group shared by several
     * refs only once.
     */
    private suspend fun linkGroupsBeforeChange(
        refs: List<Tag>,
    ): List<Pair<LinkGroupEntity, List<TagEntity>>> {
        if (!collectionMutationRecorder.shouldSkipCapture()) return emptyList()

        return refs.mapNotNull { ref ->
            val key = ref.toDbKey()
            val tagEntity = tagDao.getTag(key.tagSource, key.sourceId, key.tagIdAtSource)
            tagEntity?.linkGroupId
        }
            .distinct()
            .mapNotNull { id -> linkGroupDao.getById(id) }
            .map { linkGroup -> linkGroup to tagDao.getTagsInGroup(linkGroup.id) }
    }

    private suspend fun recordLinkGroupsAfterChange(
        groupsBefore: List<Pair<LinkGroupEntity, List<TagEntity>>>,
    ) {
        for ((linkGroup, refsBefore) in groupsBefore) {
            collectionSyncCaptureOps.recordLinkGroupAfterChange(linkGroup)
            for (ref in refsBefore) {
                // Re-reads each former member by key after the change, so a tag deleted meanwhile
                // is skipped. Survivors are recorded under the group's uuid.
                tagDao.getTag(ref.tagSource, ref.sourceId, ref.tagIdAtSource)?.let {
                    collectionSyncCaptureOps.recordTagEntity(
                        tag = it,
                        uuid = linkGroup.uuid,
                    )
                }
            }
        }
    }

}
