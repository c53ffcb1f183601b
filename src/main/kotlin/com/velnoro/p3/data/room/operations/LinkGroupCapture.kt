/*
 * Records a link group's current state, listing its member tags as sync keys. A tag is left out
 * when its source instance cannot be found or its instance key is still pending.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.LinkGroupSyncPayload

/** Records a link group together with the sync keys of its member tags. */
internal class LinkGroupCapture(
    private val operations: CollectionSyncCaptureOperations,
    private val deleted: Boolean,
    private val id: Long,
) {
    suspend operator fun invoke() {
        // A live group is recorded only once per sweep.
        if (!deleted &&
            !operations.firstInSweep(CollectionSyncCaptureOperations.SweepRow("link_group", id))
        ) return
        // A missing row or a blank uuid ends the call without recording anything, even when
        // deleted is true.
        val group = operations.linkGroupDao.getById(id) ?: return
        if (group.uuid.isBlank()) return
        val tagKeys =
            operations.tagDao.getTagsInGroup(group.id).mapNotNull { tag ->
                val instance = operations.instanceById(tag.sourceId) ?: return@mapNotNull null
                val instanceKey = operations.syncKeyFor(instance).takeIf { !operations.isPendingSourceInstanceKey(it) }
                    ?: return@mapNotNull null
                operations.buildTagKey(tag.tagSource.name, instanceKey, tag.tagIdAtSource)
            }
        // The payload is passed as a lambda over the tag keys computed above, and deleted marks
        // the mutation as a deletion.
        operations.recorder.recordMutation(
            "link_group",
            group.uuid,
            {
                operations.json.encodeToString(
                    LinkGroupSyncPayload.serializer(),
                    LinkGroupSyncPayload(group.uuid, group.name, tagKeys),
                )
            },
            deleted,
        )
    }
}
