/*
 * Looks up a domain tag's stored entity by its database key and records it, skipping tags with no
 * stored entity.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Tag

internal suspend fun CollectionSyncCaptureOperations.recordTagBody(tag: Tag, deleted: Boolean) {
    val key = tag.toDbKey()
    val entity = tagByKey(key.tagSource, key.sourceId, key.tagIdAtSource) ?: return
    recordTag(entity, deleted = deleted)
}
