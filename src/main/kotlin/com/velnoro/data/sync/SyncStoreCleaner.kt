/*
 * Clears or resets sync-related data in the app database through a single helper that runs
 * table-tagged SQL statements. Each public operation picks one or more statement lists and hands
 * them to runStatements. runStatements first reads which tables exist, skips statements for
 * missing tables, and runs the rest in list order inside one immediate transaction. Foreign-key
 * checks are deferred until commit, so deletion order within a list is not constrained by
 * references. hasSyncData is a read-only check that returns one boolean from a single query.
 */
package com.velnoro.data.sync

import androidx.room3.immediateTransaction
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.useWriterConnection

/**
 * Deletes synced data and/or resets sync state in the app database.
 */
class SyncStoreCleaner(
    private val database: AppDatabase,
) {
    /**
     * The query always returns exactly one row, so step() yields true and column 0 is 1 when any
     * checked table has rows and 0 otherwise; source_instances rows with id 0 are ignored.
     */
    suspend fun hasSyncData(): Boolean = database.useWriterConnection { transactor ->
        transactor.usePrepared(hasDataSql) { stmt ->
            stmt.step() && stmt.getLong(0) != 0L
        }
    }

    /**
     * Clears the sync bookkeeping tables and three collection_backup preference keys, leaving
     * synced tracks, tags and sources in place.
     */
    suspend fun resetPreferences() {
        runStatements(resetPreferenceStatements)
    }

    suspend fun clearAll() {
        // Content tables are emptied first, then the sync bookkeeping, then the full-sweep keys;
        // user_preferences appears twice, and both deletes run because the statements are a list
        // of pairs rather than a map.
        runStatements(clearTableStatements + resetPreferenceStatements + fullSweepPreferenceStatements)
    }

    /**
     * Only rows that are currently 'Active' and whose type is one of the seven listed source types
     * change; other statuses and types are left as they are.
     */
    suspend fun markSourcesUnauthorised() {
        runStatements(listOf("source_instances" to markUnauthorisedSql))
    }

    /**
     * Runs each statement whose table exists, in one immediate transaction
     * with foreign-key checks deferred until commit.
     */
    private suspend fun runStatements(statements: List<Pair<String, String>>) {
        database.useWriterConnection { transactor ->
            transactor.immediateTransaction {
                // The set of existing table names lets a statement aimed at a table absent from
                // this database be skipped instead of failing the whole transaction.
                val existingTables = usePrepared(
                    "SELECT name FROM sqlite_master WHERE type = 'table'"
                ) { stmt ->
                    buildSet {
                        while (stmt.step()) add(stmt.getText(0))
                    }
                }
                // With deferred foreign keys, a parent row may be deleted before its children, as
                // long as no violation remains at commit; SQLite turns this setting off again when
                // the transaction ends.
                usePrepared("PRAGMA defer_foreign_keys = ON") { stmt ->
                    stmt.step()
                }
                for ((tableName, deleteSql) in statements) {
                    if (tableName !in existingTables) continue
                    usePrepared(deleteSql) { stmt ->
                        stmt.step()
                        Unit
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Combines four EXISTS checks into one row; row id 0 in source_instances is excluded here,
         * matching the delete in clearAll.
         */
        private val hasDataSql = """
            SELECT EXISTS(SELECT 1 FROM tracks)
                OR EXISTS(SELECT 1 FROM tags)
                OR EXISTS(SELECT 1 FROM source_instances WHERE id != 0)
                OR EXISTS(SELECT 1 FROM library_folders)
        """.trimIndent()

        /**
         * Source types whose active instances markUnauthorised moves to 'Unauthorised'.
         */
        private val sourceTypes = listOf(
            SourceTypeEntity.Spotify,
            SourceTypeEntity.Tidal,
            SourceTypeEntity.YouTube,
            SourceTypeEntity.Soundcloud,
            SourceTypeEntity.Discogs,
            SourceTypeEntity.AppleMusic,
            SourceTypeEntity.Bandcamp,
        )

        /**
         * Produces the SQL string literal for a type by wrapping its id in single quotes.
         */
        private fun quoteSourceType(entity: SourceTypeEntity) = "'${entity.id}'"

        /**
         * Built once, for example as "... type IN ('a', 'b', ...)", with the seven quoted ids
         * joined by ", ".
         */
        private val markUnauthorisedSql =
            "UPDATE source_instances SET status = 'Unauthorised' " +
                "WHERE status = 'Active' AND type IN (${sourceTypes.joinToString { quoteSourceType(it) }})"

        /** Tables cleared by [clearAll], each paired with the statement run on it, in run order. */
        private val clearTableStatements = listOf(
            "source_track_playlist_positions" to "DELETE FROM source_track_playlist_positions",
            "source_track_tags" to "DELETE FROM source_track_tags",
            "source_default_tags" to "DELETE FROM source_default_tags",
            "album_sources" to "DELETE FROM album_sources",
            "track_albums" to "DELETE FROM track_albums",
            "track_artists" to "DELETE FROM track_artists",
            "track_genres" to "DELETE FROM track_genres",
            "track_colors" to "DELETE FROM track_colors",
            "tag_usage_stats" to "DELETE FROM tag_usage_stats",
            "merge_suggestions" to "DELETE FROM merge_suggestions",
            "track_split_pairs" to "DELETE FROM track_split_pairs",
            "album_merge_suggestions" to "DELETE FROM album_merge_suggestions",
            "entity_metadata" to "DELETE FROM entity_metadata",
            "visibility_overrides" to "DELETE FROM visibility_overrides",
            "entity_aliases" to "DELETE FROM entity_aliases",
            "capture_match_hints" to "DELETE FROM capture_match_hints",
            "capture_extractions" to "DELETE FROM capture_extractions",
            "capture_extraction_states" to "DELETE FROM capture_extraction_states",
            "capture_post_parses" to "DELETE FROM capture_post_parses",
            "capture_posts" to "DELETE FROM capture_posts",
            "source_tracks" to "DELETE FROM source_tracks",
            "snapshots" to "DELETE FROM snapshots",
            "sync_sessions" to "DELETE FROM sync_sessions",
            "tags" to "DELETE FROM tags",
            "link_groups" to "DELETE FROM link_groups",
            "albums" to "DELETE FROM albums",
            "artists" to "DELETE FROM artists",
            "genres" to "DELETE FROM genres",
            "images" to "DELETE FROM images",
            "tracks" to "DELETE FROM tracks",
            "library_folders" to "DELETE FROM library_folders",
            "source_instances" to "DELETE FROM source_instances WHERE id != 0",
            "saved_filters" to "DELETE FROM saved_filters WHERE is_default = 0",
        )

        /**
         * Bookkeeping cleared by both resetPreferences and clearAll; only the three listed
         * preference keys are removed from user_preferences.
         */
        private val resetPreferenceStatements = listOf(
            "sync_meta" to "DELETE FROM sync_meta",
            "sync_outbox" to "DELETE FROM sync_outbox",
            "sync_inbox" to "DELETE FROM sync_inbox",
            "sync_dead_letter" to "DELETE FROM sync_dead_letter",
            "user_preferences" to "DELETE FROM user_preferences WHERE pref_key IN (" +
                listOf(
                    "collection_backup.dirty_tracking_baseline",
                    "collection_backup.caught_up_once",
                    "collection_backup.preferences_captured",
                ).joinToString { "'$it'" } + ")",
        )

        /**
         * Used only by clearAll, so resetPreferences keeps the full-sweep progress keys.
         */
        private val fullSweepPreferenceStatements = listOf(
            "user_preferences" to "DELETE FROM user_preferences WHERE pref_key IN (" +
                listOf(
                    "collection_backup.full_sweep.completed",
                    "collection_backup.full_sweep.current_entity_type",
                    "collection_backup.full_sweep.current_offset",
                ).joinToString { "'$it'" } + ")",
        )
    }
}
