/*
 * Builds a Row for an entity by taking its scope, bucket and leaf from CollectionDigests.
 */
package com.velnoro.p3.api.sync

import com.velnoro.data.sync.SyncPayloadNormalizer

object RowFactory {
    data class Row(
        val entityType: String,
        val entityKey: String,
        val scope: String,
        val bucket: Int,
        val leaf: CollectionDigests.Leaf,
    )

    fun rowOf(
        entityType: String,
        entityKey: String,
        normalizedPayload: String?,
    ): Row = Row(
        entityType = entityType,
        entityKey = entityKey,
        scope = CollectionDigests.resolveKey(entityType, entityKey),
        bucket = CollectionDigests.bucketOf(entityType, entityKey),
        leaf = CollectionDigests.leafOf(entityType, entityKey, normalizedPayload),
    )

    fun create(
        entityType: String,
        entityKey: String,
        payload: String,
    ): Row = rowOf(entityType, entityKey, SyncPayloadNormalizer.normalizePayload(entityType, payload))
}
