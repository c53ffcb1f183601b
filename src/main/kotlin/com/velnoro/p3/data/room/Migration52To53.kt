/*
 * Builds one temporary mapping table that pairs each qualifying Tangle source_track with its
 * canonical sibling. A fixed sequence of copy, delete and re-key statements then runs, and all of
 * them read that same snapshot. The mapping is copied once, so its old_id_at_source values stay
 * the pre-migration ones even after source_tracks is rewritten. The order of the steps matters:
 * junction rows are copied before they are deleted, and every cleanup runs before the mapping
 * table is dropped.
 */
package com.velnoro.p3.data.room

import androidx.sqlite.async.executeSQL
import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection

/**
 * Tangle track identity correction (schema v52 -> v53).
 *
 * For every Tangle (source_id 0) source_track whose track has a non-empty
 * `tracks.sync_id`, a canonical sibling with the same parent_track_id is
 * chosen: the row whose id_at_source equals the sync_id, otherwise the row
 * with the lowest id. Then:
 *  1. Tag and playlist-position rows of the non-canonical duplicates are
 *     copied to the canonical row (INSERT OR IGNORE), and the duplicates'
 *     junction rows and source_tracks rows are deleted.
 *  2. entity_metadata and visibility_overrides entries keyed on the old
 *     id_at_source of a canonical row are re-keyed to the sync_id.
 *  3. The canonical rows' id_at_source is set to the sync_id.
 */
class Migration52To53 : Migration(52, 53) {

    override suspend fun migrate(connection: SQLiteConnection) {
        val tables = listOf(
            "tracks",
            "source_tracks",
            "source_track_tags",
            "source_track_playlist_positions",
            "entity_metadata",
            "visibility_overrides"
        )
        // If even one of these tables is missing, the method returns before any statement runs, so
        // no data is partly corrected.
        if (tables.any { !Migrations.hasTable(connection, it) }) return // nothing to do unless every table exists

        // Removes any table of this name left on the connection, so the CREATE TEMP TABLE below
        // cannot fail on an existing name.
        val dropStaleFamily = "DROP TABLE IF EXISTS tangle_source_track_canon"
        // Each row maps to the lowest-id sibling whose id_at_source equals the track's sync_id, or
        // else to the lowest-id sibling overall. For example, take siblings 5 and 9 with sync_id
        // "abc". If row 9 holds "abc", both rows map to 9. If neither holds it, both map to 5, and
        // row 5 is later rewritten to "abc". Canonical rows map to themselves.
        val orphanFamily = """
                CREATE TEMP TABLE tangle_source_track_canon AS
                SELECT
                    st.id AS id,
                    st.id_at_source AS old_id_at_source,
                    t.sync_id AS sync_id,
                    COALESCE(
                        (
                            SELECT c.id FROM source_tracks c
                            WHERE c.parent_track_id = st.parent_track_id
                              AND c.source_type = 'Tangle' AND c.source_id = 0
                              AND c.id_at_source = t.sync_id
                            ORDER BY c.id LIMIT 1
                        ),
                        (
                            SELECT MIN(c.id) FROM source_tracks c
                            WHERE c.parent_track_id = st.parent_track_id
                              AND c.source_type = 'Tangle' AND c.source_id = 0
                        )
                    ) AS canonical_id
                FROM source_tracks st
                JOIN tracks t ON t.track_id = st.parent_track_id
                WHERE st.source_type = 'Tangle' AND st.source_id = 0
                  AND t.sync_id <> ''
                """
        // Copies each duplicate's tags onto its canonical id. When a constraint rejects a copy,
        // the canonical row's existing entry is kept.
        val moveTags = """
                INSERT OR IGNORE INTO source_track_tags (source_track_id, tag_source, source_id, tag_id_at_source, status)
                SELECT m.canonical_id, stt.tag_source, stt.source_id, stt.tag_id_at_source, stt.status
                FROM source_track_tags stt
                JOIN tangle_source_track_canon m ON m.id = stt.source_track_id
                WHERE m.id <> m.canonical_id
                """
        // Same copy for playlist positions. It must run before the deletes below, or the
        // duplicates' positions would be lost.
        val movePositions = """
                INSERT OR IGNORE INTO source_track_playlist_positions (
                    source_track_id, tag_source, source_id, tag_id_at_source, position, added_at,
                    playlist_item_id_at_source, status
                )
                SELECT m.canonical_id, p.tag_source, p.source_id, p.tag_id_at_source, p.position, p.added_at,
                    p.playlist_item_id_at_source, p.status
                FROM source_track_playlist_positions p
                JOIN tangle_source_track_canon m ON m.id = p.source_track_id
                WHERE m.id <> m.canonical_id
                """
        // Only duplicates, where id differs from canonical_id, lose their tag rows. Canonical rows
        // keep theirs, including the copies just inserted.
        val deleteOrphanTags = """
                DELETE FROM source_track_tags WHERE source_track_id IN (
                    SELECT id FROM tangle_source_track_canon WHERE id <> canonical_id
                )
                """
        val deleteOrphanPositions = """
                DELETE FROM source_track_playlist_positions WHERE source_track_id IN (
                    SELECT id FROM tangle_source_track_canon WHERE id <> canonical_id
                )
                """
        // Runs after both junction cleanups, so no tag or position row is left pointing at a
        // deleted source_track.
        val deleteOrphans = """
                DELETE FROM source_tracks WHERE id IN (
                    SELECT id FROM tangle_source_track_canon WHERE id <> canonical_id
                )
                """
        // The correlated subquery finds the sync_id by matching the entry's current entity_id to a
        // canonical old_id_at_source. Only keys that actually change are touched. With OR IGNORE,
        // an entry whose new key would break a uniqueness constraint stays under its old key.
        val repointMetadata = """
                UPDATE OR IGNORE entity_metadata
                SET entity_id = (
                    SELECT m.sync_id FROM tangle_source_track_canon m
                    WHERE m.id = m.canonical_id AND m.old_id_at_source = entity_metadata.entity_id
                )
                WHERE source = 'Tangle' AND source_id = 0 AND entity_type = 'Track'
                  AND entity_id IN (
                    SELECT old_id_at_source FROM tangle_source_track_canon
                    WHERE id = canonical_id AND old_id_at_source <> sync_id
                  )
                """
        // Same re-keying for visibility overrides, matched on source_type, entity_kind and
        // entity_id_at_source.
        val repointVisibility = """
                UPDATE OR IGNORE visibility_overrides
                SET entity_id_at_source = (
                    SELECT m.sync_id FROM tangle_source_track_canon m
                    WHERE m.id = m.canonical_id AND m.old_id_at_source = visibility_overrides.entity_id_at_source
                )
                WHERE source_type = 'Tangle' AND source_id = 0 AND entity_kind = 'Track'
                  AND entity_id_at_source IN (
                    SELECT old_id_at_source FROM tangle_source_track_canon
                    WHERE id = canonical_id AND old_id_at_source <> sync_id
                  )
                """
        // Renames only canonical rows whose id_at_source differs from the sync_id. Duplicates are
        // already gone by this point.
        val repointSourceTracks = """
                UPDATE source_tracks
                SET id_at_source = (SELECT m.sync_id FROM tangle_source_track_canon m WHERE m.id = source_tracks.id)
                WHERE id IN (
                    SELECT id FROM tangle_source_track_canon
                    WHERE id = canonical_id AND old_id_at_source <> sync_id
                )
                """
        // A plain DROP is enough here because the table was created earlier in this same sequence.
        val dropFamily = "DROP TABLE tangle_source_track_canon"

        // The statements run one at a time, in list order, each with its indentation trimmed.
        listOf(dropStaleFamily, orphanFamily, moveTags, movePositions, deleteOrphanTags,
               deleteOrphanPositions, deleteOrphans, repointMetadata,
               repointVisibility, repointSourceTracks, dropFamily).forEach { statement ->
            connection.executeSQL(statement.trimIndent())
        }
    }
}
