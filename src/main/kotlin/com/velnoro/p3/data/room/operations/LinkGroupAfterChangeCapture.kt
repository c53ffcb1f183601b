package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.LinkGroupEntity
import com.velnoro.data.sync.LinkGroupSyncPayload

/** Records a link group after a change: a tombstone when its row is gone, its current state otherwise. */
internal class LinkGroupAfterChangeCapture(
    private val group: LinkGroupEntity,
    private val operations: CollectionSyncCaptureOperations,
) {
    suspend operator fun invoke() {
        // A group without a uuid has no sync key, so nothing is recorded for it.
        if (group.uuid.isBlank()) return
        val live = operations.linkGroupDao.getById(group.id)
        if (live == null) {
            // Row is gone: record a tombstone without members.
            operations.recorder.recordMutation(
                "link_group",
                group.uuid,
                {
                    // The row is gone, so the name comes from the entity passed in.
                    operations.json.encodeToString(
                        LinkGroupSyncPayload.serializer(),
                        LinkGroupSyncPayload(group.uuid, group.name, emptyList()),
                    )
                },
                true,
            )
            return
        }
        // The row still exists, so the group is recorded from its current database state.
        operations.recordLinkGroup(group.id)
    }
}
