package com.velnoro.p3.data.room.daos

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.data.sync.Fnv1aHasher

fun SourceInstanceEntity.withDerivedSyncKey(): SourceInstanceEntity {
    // An existing key is kept, so repeated calls give the same result.
    if (this.syncKey.isNotBlank()) return this
    if (this.type == SourceTypeEntity.Tangle) {
        return this.copy(syncKey = "Tangle")
    }
    // Prefer the root path, then the name; fall back to a composite of type, name and root path.
    val identity = listOf(this.rootPath, this.name)
        .firstOrNull { !it.isNullOrBlank() }
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: listOf(this.type.name, this.name.orEmpty(), this.rootPath.orEmpty()).joinToString("|")
    // Changing the root path, or the name when no root path is set, yields a different key.
    return this.copy(syncKey = SyncKeys.buildSourceInstanceKey(this.type.name, Fnv1aHasher.hash(identity)))
}
