/*
 * Stores tag snapshots as rows keyed by source id and key, encoding with the injected Json on save
 * and decoding on fetch, so both directions share one serializer configuration.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.entities.SnapshotEntity
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotStore
import kotlinx.serialization.json.Json

/**
 * Plumbing-only [TagSnapshotStore] over [SnapshotDao]. Snapshots are stored as JSON, one
 * full-replacement write per (source, key).
 */
class SnapshotRepository(
    private val dao: SnapshotDao,
    private val json: Json,
) : TagSnapshotStore {

  /**
   * Repeated ids collapse into the set.
   */
  override suspend fun listTagNames(source: Source): Set<String> =
      dao.getAllIdsForSource(source.id).toSet()

  /**
   * Null when no row matches; malformed JSON makes decodeFromString throw.
   */
  override suspend fun fetchSnapshot(source: Source, key: String): TagSnapshot? =
      dao.get(source.id, key)?.payload?.let { json.decodeFromString(TagSnapshot.serializer(), it) }

  override suspend fun saveSnapshot(source: Source, key: String, snapshot: TagSnapshot) {
    dao.replace(
        SnapshotEntity(
            sourceId = source.id,
            tagIdAtSource = key,
            payload = json.encodeToString(TagSnapshot.serializer(), snapshot),
        )
    )
  }

  override suspend fun deleteSnapshot(source: Source, key: String) {
    dao.delete(source.id, key)
  }
}
