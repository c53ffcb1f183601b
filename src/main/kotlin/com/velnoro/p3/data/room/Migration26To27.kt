/*
 * Upgrades the schema from 26 to 27 in one pass over the connection. It gives albums a sync_id,
 * fills it with generated ids and then makes it unique. It then re-keys local source instances
 * from a hash of their root path or name, recording each old-to-new key pair in entity_aliases.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL
import com.velnoro.data.sync.Fnv1aHasher
import com.velnoro.data.sync.UlidGenerator as SyncIdGenerator
import com.velnoro.p3.api.sync.SyncKeys

class Migration26To27 : Migration(26, 27) {
  override suspend fun migrate(connection: SQLiteConnection) {
    // The '' default lets existing rows satisfy NOT NULL and also marks exactly the rows the next
    // loop must fill.
    connection.executeSQL("ALTER TABLE albums ADD COLUMN sync_id TEXT NOT NULL DEFAULT ''")

    connection
        .prepare("SELECT album_id FROM albums WHERE sync_id = ''")
        .use { stmt ->
          while (stmt.step()) {
            val albumId = stmt.getLong(0)
            // Each album gets its own freshly generated id, so no two backfilled rows share a
            // value.
            val newSyncId = SyncIdGenerator.newUlid()
            connection
                .prepare("UPDATE albums SET sync_id = ? WHERE album_id = ?")
                .use { update ->
                  update.bindText(1, newSyncId)
                  update.bindLong(2, albumId)
                  update.step()
                }
          }
        }

    // This must run after the backfill, because before it every existing album holds '' and a
    // unique index over duplicates cannot be built.
    connection.executeSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_albums_sync_id` ON `albums` (`sync_id`)")

    // Row id 0 is skipped and never re-keyed.
    connection
        .prepare("SELECT id, type, sync_key, root_path, name FROM source_instances WHERE id != 0")
        .use { stmt ->
          while (stmt.step()) {
            val id = stmt.getLong(0)
            val type = stmt.getText(1)
            val oldKey = stmt.getText(2)
            val rootPath = stmt.getText(3)
            val name = stmt.getText(4)

            // Local sources are re-keyed from their root path, falling back to their name.
            val fingerprint =
                when (type) {
                  "CD",
                  "USB",
                  "Vinyl",
                  "Rekordbox",
                  "RekordboxFile",
                  "RekordboxTidal",
                  "RekordboxSoundcloud",
                  "ExternalHarddrive",
                  "LocalFolder" -> listOf(rootPath, name).firstOrNull { it.isNotBlank() }?.trim()
                  else -> null
                }

            // A blank or null fingerprint keeps the old key, so the check below writes nothing.
            // For example, rootPath "" and name " Crate " trim to "Crate" and get hashed instead.
            val newKey =
                if (fingerprint.isNullOrBlank()) {
                  oldKey
                } else {
                  SyncKeys.buildSourceInstanceKey(type, Fnv1aHasher.hash(fingerprint))
                }

            if (newKey.isNotBlank() && newKey != oldKey) {
              // updated_at_ms is written as 0 for every alias this migration creates.
              connection.prepare("INSERT OR REPLACE INTO entity_aliases (old_sync_id, new_sync_id, updated_at_ms) VALUES (?, ?, 0)").use { s ->
                s.bindText(1, oldKey)
                s.bindText(2, newKey)
                s.step()
              }

              connection.prepare("UPDATE source_instances SET sync_key = ? WHERE id = ?").use { s ->
                s.bindText(1, newKey)
                s.bindLong(2, id)
                s.step()
              }
            }
          }
        }
  }
}
