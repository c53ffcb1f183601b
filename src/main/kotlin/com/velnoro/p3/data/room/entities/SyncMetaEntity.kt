package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity

import com.velnoro.p3.api.sync.CollectionDigests

/**
 * Per-entity sync metadata: one row per synced logical entity, tracking the
 * last write ([updatedAtMs], [writerDeviceId]), tombstone state, and a
 * payload hash.
 *
 * The [digestScope] / [digestBucket] / [digestH1] / [digestH2] getters always
 * derive their values from this row's own entity identity and payload hash;
 * values passed to their setters are not read back. The scope and bucket
 * depend only on (entityType, entityKey); the hash fields also depend on the
 * payload hash. A tombstone's digest columns are null.
 */
@Entity(
    tableName = "sync_meta",
    primaryKeys = ["entity_type", "entity_key"]
)
data class SyncMetaEntity(
    @ColumnInfo(name = "entity_type")
    val entityType: String,

    @ColumnInfo(name = "entity_key")
    val entityKey: String,

    @ColumnInfo(name = "updated_at_ms")
    val updatedAtMs: Long,

    @ColumnInfo(name = "writer_device_id")
    val writerDeviceId: String,

    @ColumnInfo(name = "deleted")
    val deleted: Boolean = false,

    @ColumnInfo(name = "payload_hash")
    val payloadHash: String? = null
) {
    /**
     * These properties sit outside the constructor, so equals, hashCode and copy ignore them. Rows
     * that differ only in stored digest values compare equal, and Room writes whatever the getter
     * computes at insert time.
     */
    @ColumnInfo(name = "digest_scope")
    var digestScope: String? = null
        get() = if (deleted) null else CollectionDigests.resolveKey(entityType, entityKey)

    @ColumnInfo(name = "digest_bucket")
    var digestBucket: Int? = null
        get() = if (deleted) null else CollectionDigests.bucketOf(entityType, entityKey)

    /**
     * h1 and h2 each recompute leafOf from the same inputs, so they always form a matching
     * pair for the current payloadHash.
     */
    @ColumnInfo(name = "digest_h1")
    var digestH1: Long? = null
        get() = if (deleted) null else CollectionDigests.leafOf(entityType, entityKey, payloadHash).h1

    @ColumnInfo(name = "digest_h2")
    var digestH2: Long? = null
        get() = if (deleted) null else CollectionDigests.leafOf(entityType, entityKey, payloadHash).h2
}
