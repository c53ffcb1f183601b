/*
 * Copies legacy per-source track identities from track_sources and track_children into
 * source_tracks, then relinks their tags and playlist positions to the new rows and wipes the sync
 * engine state. run executes four SQL statements in a fixed order on one writer connection and
 * reports progress before each. The tag and playlist statements find their targets by joining
 * source_tracks, so they only see rows the first two statements have already inserted. The DAO
 * wipe and a log line follow once the connection block returns.
 */
package com.velnoro.p3.data.room.migration.jobs

import androidx.room3.executeSQL

import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.useWriterConnection
import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.data.room.migration.PostMigrationJob
import com.velnoro.p3.data.room.migration.ProgressSink
import com.velnoro.p3.logging.Logger2

/**
 * Populates source_tracks from legacy canonical relationship tables.
 *
 * Per-source metadata is copied only for tracks whose legacy source rows are
 * unambiguous; afterwards the sync engine state is reset.
 */
class SourceTracksBackfillJob(
    private val database: AppDatabase,
    private val postMigrationDao: PostMigrationDao,
) : PostMigrationJob {
    /**
     * Holds the four SQL statements that run executes; trimIndent strips the shared leading
     * indentation from each raw string before it is sent to SQLite.
     */
    companion object {
        private const val TAG = "SourceTracksBackfillJob"
        /**
         * A getter, so Logger2.getInstance() is called on each use rather than cached in a field.
         */
        private val logger get() = Logger2.getInstance()
        /**
         * Inserts one source_tracks row per track_sources row whose track exists in tracks and
         * whose source_id has a source_instances row; rows failing either join are skipped. A
         * track is safe when the deduplicated union of its legacy rows has exactly one row, or
         * exactly two rows split as one 'Rekordbox' and one 'RekordboxFile'. For example,
         * Rekordbox plus RekordboxFile counts 2/1/1 and is copied, while two Rekordbox rows count
         * 2/2/0 and get NULL metadata with identity only. album_id takes any one matching
         * album_sources row whose album still exists, or NULL. NOT EXISTS skips identities already
         * present, so a rerun adds nothing twice.
         */
        internal val INSERT_SOURCE_TRACKS_FROM_TRACK_SOURCES = """
        WITH legacy_source_rows AS (
            SELECT
                ts.track_id AS track_id,
                ts.track_source AS source_type,
                ts.source_id AS source_id,
                ts.track_id_at_source AS id_at_source
            FROM track_sources ts
            UNION
            SELECT
                tc.parent_track_id AS track_id,
                tc.child_source AS source_type,
                tc.source_id AS source_id,
                tc.child_id_at_source AS id_at_source
            FROM track_children tc
        ),
        source_track_row_counts AS (
            SELECT
                legacy.track_id AS track_id,
                COUNT(*) AS total_count,
                SUM(CASE WHEN legacy.source_type = 'Rekordbox' THEN 1 ELSE 0 END) AS rekordbox_count,
                SUM(CASE WHEN legacy.source_type = 'RekordboxFile' THEN 1 ELSE 0 END) AS rekordbox_file_count
            FROM legacy_source_rows legacy
            GROUP BY legacy.track_id
        ),
        safe_tracks AS (
            SELECT src.track_id
            FROM source_track_row_counts src
            WHERE src.total_count = 1
               OR (
                   src.total_count = 2
                   AND src.rekordbox_count = 1
                   AND src.rekordbox_file_count = 1
               )
        )
        INSERT INTO source_tracks (
            parent_track_id, source_type, source_id, id_at_source, album_id,
            title, artists_json, album_name, duration_seconds, bpm, key_note,
            release_date, label, star_rating, comments, color_id, created_at, updated_at
        )
        SELECT
            ts.track_id,
            ts.track_source,
            ts.source_id,
            ts.track_id_at_source,
            (
                SELECT album_sources.album_id
                FROM album_sources
                JOIN albums ON albums.album_id = album_sources.album_id
                WHERE album_sources.album_source = ts.track_source
                  AND album_sources.source_id = ts.source_id
                  AND album_sources.album_id_at_source = ts.album_id_at_source
                LIMIT 1
            ),
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.title ELSE NULL END,
            CASE
                WHEN safe.track_id IS NOT NULL THEN (
                    SELECT CASE
                        WHEN COUNT(*) = 0 THEN NULL
                        ELSE '[' || GROUP_CONCAT(json_quote(ordered_artists.artist_name)) || ']'
                    END
                    FROM (
                        SELECT track_artists.artist_name
                        FROM track_artists
                        WHERE track_artists.track_id = ts.track_id
                        ORDER BY track_artists.artist_name
                    ) ordered_artists
                )
                ELSE NULL
            END,
            CASE
                WHEN safe.track_id IS NOT NULL THEN (
                    SELECT albums.name
                    FROM track_albums
                    JOIN albums ON albums.album_id = track_albums.album_id
                    WHERE track_albums.track_id = ts.track_id
                    LIMIT 1
                )
                ELSE NULL
            END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.duration_seconds ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.bpm ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.key_note ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.release_date ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.label ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.star_rating ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.comments ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.color_id ELSE NULL END,
            CAST(strftime('%s', 'now') AS INTEGER) * 1000,
            CAST(strftime('%s', 'now') AS INTEGER) * 1000
        FROM track_sources ts
        JOIN tracks ON tracks.track_id = ts.track_id
        JOIN source_instances si ON si.id = ts.source_id
        LEFT JOIN safe_tracks safe ON safe.track_id = ts.track_id
        WHERE NOT EXISTS (
            SELECT 1 FROM source_tracks st
            WHERE st.parent_track_id = ts.track_id
              AND st.source_type = ts.track_source
              AND st.source_id = ts.source_id
              AND st.id_at_source = ts.track_id_at_source
        )
        """.trimIndent()

        /**
         * Same safe_tracks rule and metadata copying as the track_sources statement, but the
         * source is track_children keyed by parent_track_id, and album_id is always NULL. It runs
         * second, so its NOT EXISTS also skips any child identity whose four key columns match a
         * row the first statement just inserted. Artist names become a JSON array by json_quote
         * and comma joining inside brackets, read from a subquery sorted by name. A track with no
         * artists gets NULL rather than an empty array. Timestamps are whole seconds times 1000,
         * so 1700000000 becomes 1700000000000.
         */
        internal val INSERT_SOURCE_TRACKS_FROM_TRACK_CHILDREN = """
        WITH legacy_source_rows AS (
            SELECT
                ts.track_id AS track_id,
                ts.track_source AS source_type,
                ts.source_id AS source_id,
                ts.track_id_at_source AS id_at_source
            FROM track_sources ts
            UNION
            SELECT
                tc.parent_track_id AS track_id,
                tc.child_source AS source_type,
                tc.source_id AS source_id,
                tc.child_id_at_source AS id_at_source
            FROM track_children tc
        ),
        source_track_row_counts AS (
            SELECT
                legacy.track_id AS track_id,
                COUNT(*) AS total_count,
                SUM(CASE WHEN legacy.source_type = 'Rekordbox' THEN 1 ELSE 0 END) AS rekordbox_count,
                SUM(CASE WHEN legacy.source_type = 'RekordboxFile' THEN 1 ELSE 0 END) AS rekordbox_file_count
            FROM legacy_source_rows legacy
            GROUP BY legacy.track_id
        ),
        safe_tracks AS (
            SELECT src.track_id
            FROM source_track_row_counts src
            WHERE src.total_count = 1
               OR (
                   src.total_count = 2
                   AND src.rekordbox_count = 1
                   AND src.rekordbox_file_count = 1
               )
        )
        INSERT INTO source_tracks (
            parent_track_id, source_type, source_id, id_at_source, album_id,
            title, artists_json, album_name, duration_seconds, bpm, key_note,
            release_date, label, star_rating, comments, color_id, created_at, updated_at
        )
        SELECT
            tc.parent_track_id,
            tc.child_source,
            tc.source_id,
            tc.child_id_at_source,
            NULL,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.title ELSE NULL END,
            CASE
                WHEN safe.track_id IS NOT NULL THEN (
                    SELECT CASE
                        WHEN COUNT(*) = 0 THEN NULL
                        ELSE '[' || GROUP_CONCAT(json_quote(ordered_artists.artist_name)) || ']'
                    END
                    FROM (
                        SELECT track_artists.artist_name
                        FROM track_artists
                        WHERE track_artists.track_id = tc.parent_track_id
                        ORDER BY track_artists.artist_name
                    ) ordered_artists
                )
                ELSE NULL
            END,
            CASE
                WHEN safe.track_id IS NOT NULL THEN (
                    SELECT albums.name
                    FROM track_albums
                    JOIN albums ON albums.album_id = track_albums.album_id
                    WHERE track_albums.track_id = tc.parent_track_id
                    LIMIT 1
                )
                ELSE NULL
            END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.duration_seconds ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.bpm ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.key_note ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.release_date ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.label ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.star_rating ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.comments ELSE NULL END,
            CASE WHEN safe.track_id IS NOT NULL THEN tracks.color_id ELSE NULL END,
            CAST(strftime('%s', 'now') AS INTEGER) * 1000,
            CAST(strftime('%s', 'now') AS INTEGER) * 1000
        FROM track_children tc
        JOIN tracks ON tracks.track_id = tc.parent_track_id
        JOIN source_instances si ON si.id = tc.source_id
        LEFT JOIN safe_tracks safe ON safe.track_id = tc.parent_track_id
        WHERE NOT EXISTS (
            SELECT 1 FROM source_tracks st
            WHERE st.parent_track_id = tc.parent_track_id
              AND st.source_type = tc.child_source
              AND st.source_id = tc.source_id
              AND st.id_at_source = tc.child_id_at_source
        )
        """.trimIndent()

        /**
         * Moves each legacy track_tags row onto every source_tracks row of the same parent track
         * whose source_type and source_id equal the tag's source. A tag row is copied only if the
         * tag itself exists in tags. INSERT OR IGNORE drops rows that hit a constraint conflict
         * instead of failing the statement, so reruns leave existing links in place.
         */
        internal val INSERT_SOURCE_TRACK_TAGS = """
        INSERT OR IGNORE INTO source_track_tags (source_track_id, tag_source, source_id, tag_id_at_source, status)
        SELECT st.id, tt.tag_source, tt.source_id, tt.tag_id_at_source, tt.status
        FROM track_tags tt
        JOIN tags t
            ON t.tag_source = tt.tag_source
           AND t.source_id = tt.source_id
           AND t.tag_id_at_source = tt.tag_id_at_source
        JOIN source_tracks st
            ON st.parent_track_id = tt.track_id
           AND st.source_type = tt.tag_source
           AND st.source_id = tt.source_id
        """.trimIndent()

        /**
         * Copies playlist positions onto source_tracks rows matched by parent track and source_id
         * only, without comparing source_type. Every source_tracks row of that track under the
         * same source therefore receives its own copy. The playlist tag must exist in tags. As
         * with tags, INSERT OR IGNORE skips conflicting rows rather than aborting.
         */
        internal val INSERT_SOURCE_TRACK_PLAYLIST_POSITIONS = """
        INSERT OR IGNORE INTO source_track_playlist_positions (
            source_track_id, tag_source, source_id, tag_id_at_source,
            position, added_at, playlist_item_id_at_source, status
        )
        SELECT
            st.id,
            pp.tag_source,
            pp.source_id,
            pp.tag_id_at_source,
            pp.position,
            pp.added_at,
            pp.playlist_item_id_at_source,
            pp.status
        FROM track_playlist_positions pp
        JOIN tags t
            ON t.tag_source = pp.tag_source
           AND t.source_id = pp.source_id
           AND t.tag_id_at_source = pp.tag_id_at_source
        JOIN source_tracks st
            ON st.parent_track_id = pp.track_id
           AND st.source_id = pp.source_id
        """.trimIndent()
    }

    override val key: String = "post_migration.source_tracks_backfill_v1"
    override val label: String = "Optimizing track sources…"

    override suspend fun run(progress: ProgressSink) {
        // All four statements share this one writer connection. Their order matters: the last two
        // join source_tracks, so running them before the inserts would link nothing.
        database.useWriterConnection { connection ->
            progress.update("Migrating source identities…", 0.10f)
            // The progress fractions rise from 0.10 to 0.95 across the steps, and each update is
            // sent before its statement runs.
            connection.executeSQL(INSERT_SOURCE_TRACKS_FROM_TRACK_SOURCES)
            progress.update("Migrating linked source identities…", 0.35f)
            // Runs after the track_sources insert so that its NOT EXISTS check can see those rows.
            connection.executeSQL(INSERT_SOURCE_TRACKS_FROM_TRACK_CHILDREN)
            progress.update("Migrating source tag links…", 0.60f)
            // Runs after both source_tracks inserts so that tags can also attach to rows derived
            // from track_children.
            connection.executeSQL(INSERT_SOURCE_TRACK_TAGS)
            progress.update("Migrating playlist positions…", 0.82f)
            connection.executeSQL(INSERT_SOURCE_TRACK_PLAYLIST_POSITIONS)
        }
                // Runs only after the writer connection block has returned, so the wipe is not
                // part of the SQL steps above. It is reached only if all four statements completed
                // without throwing.
                progress.update("Resetting sync state…", 0.95f)
                // The engine state is cleared after the source_tracks rows exist; the completion
                // line below is logged only if this call returns normally.
                postMigrationDao.wipeSyncEngineState()
                logger.info(TAG) { "Source-track backfill completed and sync state reset" }
    }
}
