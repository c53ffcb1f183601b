/*
 * Upgrades the schema from 35 to 36 with one INSERT from a SELECT, creating a resolved row for
 * each track that has a non-empty capture_source_url entry. The guards check first for the two
 * tables and the tracks sync_id column the query reads.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Backfills resolved pending_capture_items rows from the capture metadata
 * stored for tracks in entity_metadata.
 */
class Migration35To36 : Migration(35, 36) {
  override suspend fun migrate(connection: SQLiteConnection) {
    // A missing table or column ends the migration early with no rows added.
    if (!Migrations.hasTable(connection, "entity_metadata")) return
    if (!Migrations.hasTable(connection, "pending_capture_items")) return
    if (!Migrations.hasColumn(connection, "tracks", "sync_id")) return

    // The id is the submission id, or the track sync_id if there is none, followed by ':0', so
    // track 'abc' with no submission gets 'abc:0'. The submission entry must match the URL entry's
    // entity, type, source and source_id, where IS treats two NULLs as equal. A row whose id hits
    // a constraint conflict is skipped by OR IGNORE. NOT EXISTS skips tracks that already have a
    // resolved row. created_at_ms is 0 when updated_at_ms is NULL, and provider uses the same host
    // cases as the 33 to 34 migration.
    connection.executeSQL(
      """
      INSERT OR IGNORE INTO pending_capture_items (
          id,
          capture_submission_id,
          status,
          provider,
          source_url,
          resolved_track_sync_id,
          content_type,
          created_at_ms
      )
      SELECT
          COALESCE(sub.meta_value, t.sync_id) || ':0' AS id,
          COALESCE(sub.meta_value, t.sync_id) AS capture_submission_id,
          'resolved' AS status,
          CASE
              WHEN url.meta_value LIKE '%instagram.com%' THEN 'instagram'
              WHEN url.meta_value LIKE '%x.com%' OR url.meta_value LIKE '%twitter.com%' THEN 'x'
              WHEN url.meta_value LIKE '%tiktok.com%' THEN 'tiktok'
              WHEN url.meta_value LIKE '%youtube.com%' OR url.meta_value LIKE '%youtu.be%' THEN 'youtube'
              ELSE 'unknown'
          END AS provider,
          url.meta_value AS source_url,
          t.sync_id AS resolved_track_sync_id,
          'track' AS content_type,
          COALESCE(t.updated_at_ms, 0) AS created_at_ms
      FROM entity_metadata url
      JOIN tracks t ON t.sync_id = url.entity_id
      LEFT JOIN entity_metadata sub
          ON sub.entity_id = url.entity_id
          AND sub.entity_type = url.entity_type
          AND sub.source = url.source
          AND sub.source_id IS url.source_id
          AND sub.meta_key = 'capture_submission_id'
      WHERE url.meta_key = 'capture_source_url'
          AND url.meta_value IS NOT NULL
          AND url.meta_value != ''
          AND NOT EXISTS (
              SELECT 1 FROM pending_capture_items p
              WHERE p.resolved_track_sync_id = t.sync_id
                  AND p.status = 'resolved'
          )
      """.trimIndent(),
    )
  }
}
