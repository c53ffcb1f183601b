/*
 * Defines the SQLite schema of a Room database at version 65 and the hooks Room runs while opening
 * it. When Room builds a new database file it calls createAllTables, which creates the tables and
 * indices and then writes the identity hash into room_master_table. dropAllTables removes the same
 * app tables. On every open, onOpen turns on foreign key enforcement, which the CASCADE and SET
 * NULL rules in the table definitions rely on, and then passes the connection to the database's
 * invalidation tracker setup. onValidateSchema accepts any schema, while validateSchema compares
 * expected column, key and index descriptions with what SQLite reports for fourteen of the tables.
 */
package com.velnoro.p3.data.room

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.TableInfo.Companion.read
import androidx.room3.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Holds the generated database implementation only so onOpen can reach its invalidation tracker.
 * The superclass receives the schema version 65 and two hash strings. The first hash is the same
 * literal that createAllTables writes into room_master_table, so a database built by this class
 * stores the identity hash that the class expects.
 */
internal class AppDatabaseOpenDelegate(
    private val database: AppDatabase_Impl,
) : RoomOpenDelegate(65, "52aaee7b60e4641fec7d23381a5c1712", "7bf214ea843397a54af5c8673df5d55d") {
    /**
     * Runs each CREATE statement in turn on the given connection. IF NOT EXISTS turns a statement
     * into a no-op when its table or index already exists, so running this again neither fails nor
     * changes existing tables, even ones whose columns differ from these. The statements are not
     * in dependency order: tags names source_instances in a foreign key before source_instances is
     * created. SQLite accepts this because it resolves foreign key targets when rows are written,
     * not when tables are created.
     */
    override suspend fun createAllTables(connection: SQLiteConnection) {
        // The genres and artists tables are keyed by the name text itself, and track_genres and
        // track_artists point at that text. Deleting a genre or artist row therefore cascades to
        // every link row that uses that exact name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `genres` (`name` TEXT NOT NULL, PRIMARY KEY(`name`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `artists` (`name` TEXT NOT NULL, PRIMARY KEY(`name`))")
        // AUTOINCREMENT makes SQLite hand out image_id values that are never reused, even after
        // the highest row is deleted. path and url are both nullable, and updated_at_ms falls back
        // to 0 when an insert leaves it out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `images` (`image_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `image_type` TEXT NOT NULL, `path` TEXT, `url` TEXT, `updated_at_ms` INTEGER NOT NULL DEFAULT 0, `mirror_key` TEXT, `mirror_url` TEXT)")
        // tags.link_group_id points at id here. Deleting a link group sets that column to NULL on
        // its tags, and changing a link group's id rewrites the column to match.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `link_groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `name` TEXT NOT NULL)")
        // The key is the triple (tag_source, source_id, tag_id_at_source), so the same
        // tag_id_at_source can appear once per source. For example ('x', 1, 'a') and ('x', 2, 'a')
        // are separate rows. Deleting a source_instances row deletes all of its tags. The can_*,
        // has_order and allows_duplicate_tracks INTEGER columns are nullable, so each of them can
        // be left unset.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tags` (`tag_source` TEXT NOT NULL, `source_id` INTEGER NOT NULL, `tag_id_at_source` TEXT NOT NULL, `name` TEXT NOT NULL, `previous_name` TEXT, `type` TEXT NOT NULL, `comments` TEXT, `status` TEXT NOT NULL, `link_group_id` INTEGER, `parent_folder_id_at_source` TEXT, `platform_list_kind` TEXT, `visibility` TEXT, `can_get_tracks` INTEGER, `can_add_tracks` INTEGER, `can_remove_tracks` INTEGER, `has_order` INTEGER, `can_reorder` INTEGER, `allows_duplicate_tracks` INTEGER, `can_rename_at_source` INTEGER, `can_delete_at_source` INTEGER, `can_place_in_folder` INTEGER, PRIMARY KEY(`tag_source`, `source_id`, `tag_id_at_source`), FOREIGN KEY(`source_id`) REFERENCES `source_instances`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`link_group_id`) REFERENCES `link_groups`(`id`) ON UPDATE CASCADE ON DELETE SET NULL )")
        // DEFAULT clauses on sync_id, title_norm, sync_provisional and updated_at_ms let inserts
        // leave those columns out. track_artists, track_genres, track_albums and source_tracks all
        // reference track_id with ON DELETE CASCADE, so deleting one track also removes its rows
        // in those four tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracks` (`track_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sync_id` TEXT NOT NULL DEFAULT '', `title` TEXT NOT NULL, `bpm` REAL, `key_note` TEXT, `release_date` TEXT, `label` TEXT, `duration_seconds` INTEGER, `star_rating` INTEGER, `comments` TEXT, `color_id` INTEGER, `track_cover_image_id` INTEGER, `last_non_tangle_added_at` INTEGER, `title_norm` TEXT NOT NULL DEFAULT '', `sync_provisional` INTEGER NOT NULL DEFAULT 0, `updated_at_ms` INTEGER NOT NULL DEFAULT 0)")
        // The primary key (track_id, artist_name) allows a given artist at most once per track.
        // position, which defaults to 0, holds the order among a track's artists. Deleting either
        // the track or the artist removes the link row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track_artists` (`track_id` INTEGER NOT NULL, `artist_name` TEXT NOT NULL, `artist_name_norm` TEXT NOT NULL DEFAULT '', `position` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`track_id`, `artist_name`), FOREIGN KEY(`track_id`) REFERENCES `tracks`(`track_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`artist_name`) REFERENCES `artists`(`name`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // These three indices are separate, so a lookup from the track side, from the exact artist
        // name or from the normalised name can each use its own index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_artists_track_id` ON `track_artists` (`track_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_artists_artist_name` ON `track_artists` (`artist_name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_artists_artist_name_norm` ON `track_artists` (`artist_name_norm`)")
        // track_genres works like track_artists but has no position column. Each (track, genre)
        // pair appears at most once, and deleting either side removes the pair.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track_genres` (`track_id` INTEGER NOT NULL, `genre_name` TEXT NOT NULL, PRIMARY KEY(`track_id`, `genre_name`), FOREIGN KEY(`track_id`) REFERENCES `tracks`(`track_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`genre_name`) REFERENCES `genres`(`name`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_genres_track_id` ON `track_genres` (`track_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_genres_genre_name` ON `track_genres` (`genre_name`)")
        // pref_key is the primary key, so each key holds one value. A second plain INSERT with the
        // same key fails on the constraint instead of adding a row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_preferences` (`pref_key` TEXT NOT NULL, `pref_value` TEXT NOT NULL, PRIMARY KEY(`pref_key`))")
        // The text id is supplied by the caller, not generated. is_default is NOT NULL with no
        // default, so every insert must give it. ui_json, icon_key and surface may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_filters` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `filter` TEXT NOT NULL, `is_default` INTEGER NOT NULL, `ui_json` TEXT, `icon_key` TEXT, `surface` TEXT, PRIMARY KEY(`id`))")
        // source_id is nullable and has no foreign key, so these rows stay in place when a source
        // is deleted. entity_id is text even though several other tables use integer ids.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `entity_metadata` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `entity_id` TEXT NOT NULL, `entity_type` TEXT NOT NULL, `source` TEXT NOT NULL, `source_id` INTEGER, `meta_key` TEXT NOT NULL, `meta_value` TEXT NOT NULL)")
        // albums is referenced by track_albums, album_sources and album_merge_suggestions with ON
        // DELETE CASCADE, and by source_tracks with ON DELETE SET NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `albums` (`album_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sync_id` TEXT NOT NULL DEFAULT '', `name` TEXT NOT NULL, `album_cover_image_id` INTEGER)")
        // Many-to-many link between tracks and albums. The pair key blocks duplicates, and a
        // delete on either side removes the link.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track_albums` (`track_id` INTEGER NOT NULL, `album_id` INTEGER NOT NULL, PRIMARY KEY(`track_id`, `album_id`), FOREIGN KEY(`track_id`) REFERENCES `tracks`(`track_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`album_id`) REFERENCES `albums`(`album_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Separate indices on each side of the pair support lookups by track or by album.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_albums_track_id` ON `track_albums` (`track_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_albums_album_id` ON `track_albums` (`album_id`)")
        // All four columns form the key, so one album can be listed under several sources or
        // several ids at one source. Deleting the album or the source_instances row removes the
        // entry.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_sources` (`album_id` INTEGER NOT NULL, `album_source` TEXT NOT NULL, `album_id_at_source` TEXT NOT NULL, `source_id` INTEGER NOT NULL, PRIMARY KEY(`album_id`, `album_source`, `album_id_at_source`, `source_id`), FOREIGN KEY(`album_id`) REFERENCES `albums`(`album_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`source_id`) REFERENCES `source_instances`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // pending_changes is NOT NULL with no default, so every insert must give it, while
        // sync_key falls back to its default. Deleting a source cascades into tags, album_sources,
        // source_default_tags, source_tracks and library_folders. From there it cascades further:
        // removing tags removes their tag_usage_stats, source_track_tags and playlist position
        // rows. This holds only while foreign keys are on, which onOpen sets.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `source_instances` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `sync_key` TEXT NOT NULL DEFAULT '', `status` TEXT NOT NULL, `name` TEXT, `root_path` TEXT, `updated_at` INTEGER, `pending_changes` INTEGER NOT NULL, `last_successful_sync_at` INTEGER)")
        // The second foreign key maps columns by position: tag_source_id here matches
        // tags.source_id. The row's own source_id and the tag's source can differ, for example
        // source 1 defaulting to a tag owned by source 2. ON UPDATE CASCADE keeps the row pointing
        // at a tag whose key columns change.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `source_default_tags` (`source_id` INTEGER NOT NULL, `tag_source` TEXT NOT NULL, `tag_source_id` INTEGER NOT NULL, `tag_id_at_source` TEXT NOT NULL, PRIMARY KEY(`source_id`, `tag_source`, `tag_source_id`, `tag_id_at_source`), FOREIGN KEY(`source_id`) REFERENCES `source_instances`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`tag_source`, `tag_source_id`, `tag_id_at_source`) REFERENCES `tags`(`tag_source`, `source_id`, `tag_id_at_source`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // Uses the same three-column key as tags, so each tag has at most one stats row. The row
        // follows key updates on the tag and is deleted with it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tag_usage_stats` (`tag_source` TEXT NOT NULL, `source_id` INTEGER NOT NULL, `tag_id_at_source` TEXT NOT NULL, `use_count` INTEGER NOT NULL, `last_used_at` INTEGER NOT NULL, PRIMARY KEY(`tag_source`, `source_id`, `tag_id_at_source`), FOREIGN KEY(`tag_source`, `source_id`, `tag_id_at_source`) REFERENCES `tags`(`tag_source`, `source_id`, `tag_id_at_source`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // source_id and tag_id_at_source are plain columns here with no foreign key, so snapshots
        // are not removed by the cascades that clear tags or sources.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `snapshots` (`snapshot_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source_id` INTEGER NOT NULL, `tag_id_at_source` TEXT NOT NULL, `payload` TEXT NOT NULL, `created_at` INTEGER NOT NULL)")
        // color_id is a caller-supplied key, not an AUTOINCREMENT id, so inserting an existing
        // color_id conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track_colors` (`color_id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`color_id`))")
        // completed_tag_ids and completed_link_group_ids are stored as text, and nothing here
        // defines their format. The counts and timestamps are NOT NULL with no defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_sessions` (`session_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source_id` INTEGER NOT NULL, `completed_tag_ids` TEXT NOT NULL, `completed_link_group_ids` TEXT NOT NULL, `total_tag_count` INTEGER NOT NULL, `started_at` INTEGER NOT NULL, `last_updated_at` INTEGER NOT NULL, `status` TEXT NOT NULL)")
        // The track ids are plain columns with no foreign key, so deleting a track leaves these
        // rows in place. merge_origin is NULL unless the insert sets it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `merge_suggestions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `track_id_a` INTEGER NOT NULL, `track_id_b` INTEGER NOT NULL, `score` REAL NOT NULL, `status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `merge_origin` TEXT DEFAULT NULL)")
        // The three foreign keys use different delete rules. Deleting the parent track or the
        // source removes the row. Deleting the album keeps the row and sets album_id to NULL. The
        // remaining metadata columns are nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `source_tracks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parent_track_id` INTEGER NOT NULL, `source_type` TEXT NOT NULL, `source_id` INTEGER NOT NULL, `id_at_source` TEXT NOT NULL, `local_observation_subject_id` TEXT, `album_id` INTEGER, `track_cover_image_id` INTEGER, `title` TEXT, `artists_json` TEXT, `album_name` TEXT, `duration_seconds` INTEGER, `bpm` REAL, `key_note` TEXT, `release_date` TEXT, `label` TEXT, `star_rating` INTEGER, `comments` TEXT, `color_id` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, FOREIGN KEY(`parent_track_id`) REFERENCES `tracks`(`track_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`source_id`) REFERENCES `source_instances`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`album_id`) REFERENCES `albums`(`album_id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // One row per (source track, tag) pair. The row goes away when either the source track or
        // the tag is deleted, and it follows changes to the tag's key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `source_track_tags` (`source_track_id` INTEGER NOT NULL, `tag_source` TEXT NOT NULL, `source_id` INTEGER NOT NULL, `tag_id_at_source` TEXT NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`source_track_id`, `tag_source`, `source_id`, `tag_id_at_source`), FOREIGN KEY(`source_track_id`) REFERENCES `source_tracks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`tag_source`, `source_id`, `tag_id_at_source`) REFERENCES `tags`(`tag_source`, `source_id`, `tag_id_at_source`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // position is part of the key, so one source track can sit at several places in the same
        // list. For example positions 0 and 5 give two rows that differ only in position. Cascades
        // match source_track_tags.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `source_track_playlist_positions` (`source_track_id` INTEGER NOT NULL, `tag_source` TEXT NOT NULL, `source_id` INTEGER NOT NULL, `tag_id_at_source` TEXT NOT NULL, `position` INTEGER NOT NULL, `added_at` INTEGER, `playlist_item_id_at_source` TEXT, `status` TEXT NOT NULL, PRIMARY KEY(`source_track_id`, `tag_source`, `source_id`, `tag_id_at_source`, `position`), FOREIGN KEY(`source_track_id`) REFERENCES `source_tracks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`tag_source`, `source_id`, `tag_id_at_source`) REFERENCES `tags`(`tag_source`, `source_id`, `tag_id_at_source`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // Both album references cascade, so deleting either album of the pair removes the
        // suggestion.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_merge_suggestions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `album_id_a` INTEGER NOT NULL, `album_id_b` INTEGER NOT NULL, `score` REAL NOT NULL, `status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, FOREIGN KEY(`album_id_a`) REFERENCES `albums`(`album_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`album_id_b`) REFERENCES `albums`(`album_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // A folder's parent is stored as parent_folder_id_at_source text with no foreign key to
        // this table, so deleting a folder does not change its children's rows. Folders are
        // removed together with their source.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_folders` (`source_type` TEXT NOT NULL, `source_id` INTEGER NOT NULL, `folder_id_at_source` TEXT NOT NULL, `name` TEXT NOT NULL, `parent_folder_id_at_source` TEXT, `position` INTEGER NOT NULL, `kind` TEXT NOT NULL, `status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`source_type`, `source_id`, `folder_id_at_source`), FOREIGN KEY(`source_id`) REFERENCES `source_instances`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // old_sync_id is the key, so each old id maps to exactly one new_sync_id. Writing a second
        // mapping for the same old id conflicts unless the row is replaced.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `entity_aliases` (`old_sync_id` TEXT NOT NULL, `new_sync_id` TEXT NOT NULL, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`old_sync_id`))")
        // Only the AUTOINCREMENT id is unique, so several rows for the same (entity_type,
        // entity_key) can exist side by side. entity_rank falls back to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `entity_type` TEXT NOT NULL, `entity_key` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `updated_at_ms` INTEGER NOT NULL, `entity_rank` INTEGER NOT NULL DEFAULT 0)")
        // One row per (entity_type, entity_key). payload_hash and the digest_* columns are
        // nullable, so a row can exist before any digest values are set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_meta` (`entity_type` TEXT NOT NULL, `entity_key` TEXT NOT NULL, `updated_at_ms` INTEGER NOT NULL, `writer_device_id` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `payload_hash` TEXT, `digest_scope` TEXT, `digest_bucket` INTEGER, `digest_h1` INTEGER, `digest_h2` INTEGER, PRIMARY KEY(`entity_type`, `entity_key`))")
        // One aggregate row per (scope, entity_type). row_count, sum_h1 and sum_h2 are all NOT
        // NULL with no defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_digest` (`scope` TEXT NOT NULL, `entity_type` TEXT NOT NULL, `row_count` INTEGER NOT NULL, `sum_h1` INTEGER NOT NULL, `sum_h2` INTEGER NOT NULL, PRIMARY KEY(`scope`, `entity_type`))")
        // The key (tbl, row_id) keeps one entry per row. Marking the same row again has to update
        // seq in place rather than add a row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `collection_dirty` (`tbl` TEXT NOT NULL, `row_id` INTEGER NOT NULL, `seq` INTEGER NOT NULL, PRIMARY KEY(`tbl`, `row_id`))")
        // server_seq is the sole key, so a second row with the same server sequence conflicts.
        // blocked_on_type and blocked_on_key are nullable. attempt_count and first_deferred_at_ms
        // start at 0 when an insert leaves them out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox` (`server_seq` INTEGER NOT NULL, `entity_type` TEXT NOT NULL, `entity_key` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `updated_at_ms` INTEGER NOT NULL, `writer_device_id` TEXT NOT NULL, `received_at_ms` INTEGER NOT NULL, `blocked_on_type` TEXT, `blocked_on_key` TEXT, `attempt_count` INTEGER NOT NULL DEFAULT 0, `first_deferred_at_ms` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`server_seq`))")
        // Keyed by (entity_type, entity_key), so each entity holds at most one row here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_dead_letter` (`entity_type` TEXT NOT NULL, `entity_key` TEXT NOT NULL, `payload_hash` TEXT, `reason` TEXT NOT NULL, `failed_at_ms` INTEGER NOT NULL, PRIMARY KEY(`entity_type`, `entity_key`))")
        // Same key as sync_dead_letter, so each entity holds at most one row. All of its columns
        // are NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_rebaseline_local_edits` (`entity_type` TEXT NOT NULL, `entity_key` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `updated_at_ms` INTEGER NOT NULL, `writer_device_id` TEXT NOT NULL, PRIMARY KEY(`entity_type`, `entity_key`))")
        // The text id is supplied by the caller. provider, created_at_ms and user_status are
        // required, and the rest may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `capture_posts` (`id` TEXT NOT NULL, `provider` TEXT NOT NULL, `source_url` TEXT, `raw_text` TEXT, `created_at_ms` INTEGER NOT NULL, `user_status` TEXT NOT NULL, `local_track_json` TEXT, `parse_intent` TEXT, `submitted_at_ms` INTEGER, PRIMARY KEY(`id`))")
        // Keyed by post_id with no foreign key to capture_posts, so this row can outlive its post.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `capture_post_parses` (`post_id` TEXT NOT NULL, `parse_status` TEXT NOT NULL, `parse_error_code` TEXT, `author_handle` TEXT, `caption_snippet` TEXT, `preview_image_key` TEXT, `fingerprint` TEXT, `slide_count` INTEGER, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`post_id`))")
        // post_id and content_hash_hex are plain NOT NULL columns, and the id alone is the key.
        // stale is a required INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `capture_extractions` (`id` TEXT NOT NULL, `post_id` TEXT NOT NULL, `content_hash_hex` TEXT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT, `artists_json` TEXT, `album` TEXT, `isrc` TEXT, `confidence` REAL, `provenance_json` TEXT, `stale` INTEGER NOT NULL, `slide_index` INTEGER, `slide_count` INTEGER, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Same keying as capture_extractions. saved_track_sync_id is nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `capture_extraction_states` (`id` TEXT NOT NULL, `post_id` TEXT NOT NULL, `content_hash_hex` TEXT NOT NULL, `status` TEXT NOT NULL, `saved_track_sync_id` TEXT, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Same keying again. The two JSON columns may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `capture_match_hints` (`id` TEXT NOT NULL, `post_id` TEXT NOT NULL, `content_hash_hex` TEXT NOT NULL, `candidates_json` TEXT, `searched_platforms_json` TEXT, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The four-column key holds one override per entity per source. validateSchema expects
        // these columns as key positions 1 to 4 in this order.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `visibility_overrides` (`entity_kind` TEXT NOT NULL, `source_type` TEXT NOT NULL, `source_id` INTEGER NOT NULL, `entity_id_at_source` TEXT NOT NULL, `user_override` TEXT NOT NULL, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`entity_kind`, `source_type`, `source_id`, `entity_id_at_source`))")
        // fingerprint alone is the key, so a fingerprint can carry only one namespace.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `observation_delivery_receipts` (`fingerprint` TEXT NOT NULL, `namespace` TEXT NOT NULL, `acknowledged_at_ms` INTEGER NOT NULL, PRIMARY KEY(`fingerprint`))")
        // Keyed by singleton_id with a required client_instance_id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `observation_client_state` (`singleton_id` INTEGER NOT NULL, `client_instance_id` TEXT NOT NULL, PRIMARY KEY(`singleton_id`))")
        // The key is (track_id, target_source_id), so each track holds one pending match per
        // target source, and target_source_type is not part of the key. link_group_id is a plain
        // nullable column with no foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_track_matches` (`track_id` INTEGER NOT NULL, `target_source_type` TEXT NOT NULL, `target_source_id` INTEGER NOT NULL, `link_group_id` INTEGER, `target_tag_id_at_source` TEXT, `status` TEXT NOT NULL, `confidence` INTEGER, `from_id_map` INTEGER NOT NULL, `found_json` TEXT, `rejected_json` TEXT, `queries_json` TEXT, `miss_id` TEXT, `store_offers_json` TEXT, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`track_id`, `target_source_id`))")
        // One row per link_group_id. There is no foreign key to link_groups, so rows stay in place
        // when a group is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `combine_match_jobs` (`link_group_id` INTEGER NOT NULL, `stopped` INTEGER NOT NULL, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`link_group_id`))")
        // The key is ordered, so ('p', 'q') and ('q', 'p') count as different rows as far as this
        // table is concerned.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track_split_pairs` (`identity_a` TEXT NOT NULL, `identity_b` TEXT NOT NULL, `created_at_ms` INTEGER NOT NULL, PRIMARY KEY(`identity_a`, `identity_b`))")
        // Each write gets a fresh AUTOINCREMENT id. before_json, previous_name and reverted_at_ms
        // are nullable, and the three counts are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `live_sync_journal` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source_id` INTEGER NOT NULL, `source_type` TEXT NOT NULL, `tag_id_at_source` TEXT NOT NULL, `list_name` TEXT NOT NULL, `list_kind` TEXT NOT NULL, `write_kind` TEXT NOT NULL, `run_kind` TEXT NOT NULL, `before_json` TEXT, `previous_name` TEXT, `added_count` INTEGER NOT NULL, `removed_count` INTEGER NOT NULL, `moved_count` INTEGER NOT NULL, `created_at_ms` INTEGER NOT NULL, `reverted_at_ms` INTEGER)")
        // A composite index on (source_id, tag_id_at_source) and a separate one on created_at_ms.
        // validateSchema expects exactly these two names and column lists.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_live_sync_journal_source_id_tag_id_at_source` ON `live_sync_journal` (`source_id`, `tag_id_at_source`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_live_sync_journal_created_at_ms` ON `live_sync_journal` (`created_at_ms`)")
        // Room's bookkeeping table. dropAllTables does not drop it, so it survives a
        // drop-and-recreate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 means a repeated call overwrites the one row
        // instead of adding another. The hash literal must stay equal to the first hash passed to
        // the constructor.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '52aaee7b60e4641fec7d23381a5c1712')")
    }

    /**
     * Drops each app table in the order written, and IF EXISTS lets this run when some tables are
     * already gone. Dropping a table also drops its indices. room_master_table is not in the list.
     */
    override suspend fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `genres`")
        connection.execSQL("DROP TABLE IF EXISTS `artists`")
        connection.execSQL("DROP TABLE IF EXISTS `images`")
        connection.execSQL("DROP TABLE IF EXISTS `link_groups`")
        connection.execSQL("DROP TABLE IF EXISTS `tags`")
        connection.execSQL("DROP TABLE IF EXISTS `tracks`")
        connection.execSQL("DROP TABLE IF EXISTS `track_artists`")
        connection.execSQL("DROP TABLE IF EXISTS `track_genres`")
        connection.execSQL("DROP TABLE IF EXISTS `user_preferences`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_filters`")
        connection.execSQL("DROP TABLE IF EXISTS `entity_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `albums`")
        connection.execSQL("DROP TABLE IF EXISTS `track_albums`")
        connection.execSQL("DROP TABLE IF EXISTS `album_sources`")
        connection.execSQL("DROP TABLE IF EXISTS `source_instances`")
        connection.execSQL("DROP TABLE IF EXISTS `source_default_tags`")
        connection.execSQL("DROP TABLE IF EXISTS `tag_usage_stats`")
        connection.execSQL("DROP TABLE IF EXISTS `snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `track_colors`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `merge_suggestions`")
        connection.execSQL("DROP TABLE IF EXISTS `source_tracks`")
        connection.execSQL("DROP TABLE IF EXISTS `source_track_tags`")
        connection.execSQL("DROP TABLE IF EXISTS `source_track_playlist_positions`")
        connection.execSQL("DROP TABLE IF EXISTS `album_merge_suggestions`")
        connection.execSQL("DROP TABLE IF EXISTS `library_folders`")
        connection.execSQL("DROP TABLE IF EXISTS `entity_aliases`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_digest`")
        connection.execSQL("DROP TABLE IF EXISTS `collection_dirty`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_inbox`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_dead_letter`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_rebaseline_local_edits`")
        connection.execSQL("DROP TABLE IF EXISTS `capture_posts`")
        connection.execSQL("DROP TABLE IF EXISTS `capture_post_parses`")
        connection.execSQL("DROP TABLE IF EXISTS `capture_extractions`")
        connection.execSQL("DROP TABLE IF EXISTS `capture_extraction_states`")
        connection.execSQL("DROP TABLE IF EXISTS `capture_match_hints`")
        connection.execSQL("DROP TABLE IF EXISTS `visibility_overrides`")
        connection.execSQL("DROP TABLE IF EXISTS `observation_delivery_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `observation_client_state`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_track_matches`")
        connection.execSQL("DROP TABLE IF EXISTS `combine_match_jobs`")
        connection.execSQL("DROP TABLE IF EXISTS `track_split_pairs`")
        connection.execSQL("DROP TABLE IF EXISTS `live_sync_journal`")
    }

    /**
     * Nothing further runs after Room creates a new database, because all creation work is in
     * createAllTables.
     */
    override suspend fun onCreate(connection: SQLiteConnection) {
    }

    /**
     * Runs each time a connection to the database is opened, including after creation or
     * migration.
     */
    override suspend fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Passes the opened connection to the database implementation's invalidation tracker
        // setup, after foreign keys are on.
        database.initInvalidationTracker(connection)
    }

    /**
     * Runs before migrations are applied.
     */
    override suspend fun onPreMigrate(connection: SQLiteConnection) {
        // A Room utility that removes the triggers Room keeps for FTS tables, so migrations can
        // change tables without those triggers firing. No table in createAllTables is a virtual
        // FTS table.
        dropFtsSyncTriggers(connection)
    }

    /**
     * No work runs after migrations finish.
     */
    override suspend fun onPostMigrate(connection: SQLiteConnection) {
    }

    // Reports the schema as valid without running the table checks in validateSchema.
    override suspend fun onValidateSchema(connection: SQLiteConnection): ValidationResult = ValidationResult(true, null)

    /**
     * Checks the tables from sync_dead_letter through live_sync_journal, one at a time in a fixed
     * order. Each check builds an expected TableInfo, reads the live one, and returns a failed
     * result naming the first table that differs. It returns success only after all fourteen
     * checks pass. Each failure message holds the table name, its entity class, and the expected
     * and found descriptions, joined by trimMargin so that each "|" starts a line.
     */
    internal suspend fun validateSchema(connection: SQLiteConnection): ValidationResult {
        // Column arguments are name, SQL type, not-null, primary key position (0 for a column
        // outside the key), default value, and origin. Every column in these checks expects a null
        // default, and none of the checked tables declares a DEFAULT in createAllTables.
        val _columnsSyncDeadLetter: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1 and 2 match PRIMARY KEY(`entity_type`, `entity_key`) in createAllTables.
        // Swapping them would make this check fail against a database that createAllTables built.
        _columnsSyncDeadLetter.put("entity_type", TableInfo.Column("entity_type", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDeadLetter.put("entity_key", TableInfo.Column("entity_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDeadLetter.put("payload_hash", TableInfo.Column("payload_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDeadLetter.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDeadLetter.put("failed_at_ms", TableInfo.Column("failed_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty because sync_dead_letter declares no foreign keys or indices. The
        // live table must have none either for equals to succeed.
        val _foreignKeysSyncDeadLetter: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncDeadLetter: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncDeadLetter: TableInfo = TableInfo("sync_dead_letter", _columnsSyncDeadLetter, _foreignKeysSyncDeadLetter,
                _indicesSyncDeadLetter)
        // read asks SQLite for the table's actual columns, foreign keys and indices on this
        // connection and builds a TableInfo from them.
        val _existingSyncDeadLetter: TableInfo = read(connection, "sync_dead_letter")
        // A difference in any column's type, nullability, key position or default, or in the
        // foreign key or index sets, makes this comparison false.
        if (!_infoSyncDeadLetter.equals(_existingSyncDeadLetter)) {
            return ValidationResult(false, """
                |sync_dead_letter(com.velnoro.p3.data.room.entities.SyncDeadLetterEntity).
                | Expected:
                |${_infoSyncDeadLetter}
                | Found:
                |${_existingSyncDeadLetter}
                """.trimMargin())
        }
        // Same layout as sync_dead_letter. payload_json, updated_at_ms and writer_device_id are
        // all expected NOT NULL.
        val _columnsSyncRebaselineLocalEdits: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncRebaselineLocalEdits.put("entity_type", TableInfo.Column("entity_type", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRebaselineLocalEdits.put("entity_key", TableInfo.Column("entity_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRebaselineLocalEdits.put("payload_json", TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRebaselineLocalEdits.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRebaselineLocalEdits.put("writer_device_id", TableInfo.Column("writer_device_id", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncRebaselineLocalEdits: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncRebaselineLocalEdits: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncRebaselineLocalEdits: TableInfo = TableInfo("sync_rebaseline_local_edits", _columnsSyncRebaselineLocalEdits,
                _foreignKeysSyncRebaselineLocalEdits, _indicesSyncRebaselineLocalEdits)
        val _existingSyncRebaselineLocalEdits: TableInfo = read(connection, "sync_rebaseline_local_edits")
        if (!_infoSyncRebaselineLocalEdits.equals(_existingSyncRebaselineLocalEdits)) {
            return ValidationResult(false, """
                |sync_rebaseline_local_edits(com.velnoro.p3.data.room.entities.SyncRebaselineLocalEditEntity).
                | Expected:
                |${_infoSyncRebaselineLocalEdits}
                | Found:
                |${_existingSyncRebaselineLocalEdits}
                """.trimMargin())
        }
        // The text id is the only key column at position 1. The nullable columns here must stay
        // nullable in the live table for the check to pass.
        val _columnsCapturePosts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCapturePosts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePosts.put("provider", TableInfo.Column("provider", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePosts.put("source_url", TableInfo.Column("source_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePosts.put("raw_text", TableInfo.Column("raw_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePosts.put("created_at_ms", TableInfo.Column("created_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePosts.put("user_status", TableInfo.Column("user_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePosts.put("local_track_json", TableInfo.Column("local_track_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePosts.put("parse_intent", TableInfo.Column("parse_intent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePosts.put("submitted_at_ms", TableInfo.Column("submitted_at_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCapturePosts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCapturePosts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCapturePosts: TableInfo = TableInfo("capture_posts", _columnsCapturePosts, _foreignKeysCapturePosts, _indicesCapturePosts)
        val _existingCapturePosts: TableInfo = read(connection, "capture_posts")
        if (!_infoCapturePosts.equals(_existingCapturePosts)) {
            return ValidationResult(false, """
                |capture_posts(com.velnoro.p3.data.room.entities.CapturePostEntity).
                | Expected:
                |${_infoCapturePosts}
                | Found:
                |${_existingCapturePosts}
                """.trimMargin())
        }
        // post_id is the sole key at position 1, and no foreign key is expected, which matches the
        // CREATE statement.
        val _columnsCapturePostParses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCapturePostParses.put("post_id", TableInfo.Column("post_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePostParses.put("parse_status", TableInfo.Column("parse_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePostParses.put("parse_error_code", TableInfo.Column("parse_error_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePostParses.put("author_handle", TableInfo.Column("author_handle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePostParses.put("caption_snippet", TableInfo.Column("caption_snippet", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePostParses.put("preview_image_key", TableInfo.Column("preview_image_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePostParses.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePostParses.put("slide_count", TableInfo.Column("slide_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCapturePostParses.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCapturePostParses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCapturePostParses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCapturePostParses: TableInfo = TableInfo("capture_post_parses", _columnsCapturePostParses, _foreignKeysCapturePostParses,
                _indicesCapturePostParses)
        val _existingCapturePostParses: TableInfo = read(connection, "capture_post_parses")
        if (!_infoCapturePostParses.equals(_existingCapturePostParses)) {
            return ValidationResult(false, """
                |capture_post_parses(com.velnoro.p3.data.room.entities.CapturePostParseEntity).
                | Expected:
                |${_infoCapturePostParses}
                | Found:
                |${_existingCapturePostParses}
                """.trimMargin())
        }
        // confidence is expected as REAL and stale as a NOT NULL INTEGER. A change to either in
        // the table definition must be made here too.
        val _columnsCaptureExtractions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCaptureExtractions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("post_id", TableInfo.Column("post_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("content_hash_hex", TableInfo.Column("content_hash_hex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("artists_json", TableInfo.Column("artists_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("album", TableInfo.Column("album", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("isrc", TableInfo.Column("isrc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("confidence", TableInfo.Column("confidence", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("provenance_json", TableInfo.Column("provenance_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("stale", TableInfo.Column("stale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("slide_index", TableInfo.Column("slide_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("slide_count", TableInfo.Column("slide_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractions.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCaptureExtractions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCaptureExtractions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCaptureExtractions: TableInfo = TableInfo("capture_extractions", _columnsCaptureExtractions, _foreignKeysCaptureExtractions,
                _indicesCaptureExtractions)
        val _existingCaptureExtractions: TableInfo = read(connection, "capture_extractions")
        if (!_infoCaptureExtractions.equals(_existingCaptureExtractions)) {
            return ValidationResult(false, """
                |capture_extractions(com.velnoro.p3.data.room.entities.CaptureExtractionEntity).
                | Expected:
                |${_infoCaptureExtractions}
                | Found:
                |${_existingCaptureExtractions}
                """.trimMargin())
        }
        // Expects id as the sole key, with post_id and content_hash_hex required.
        val _columnsCaptureExtractionStates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCaptureExtractionStates.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractionStates.put("post_id", TableInfo.Column("post_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractionStates.put("content_hash_hex", TableInfo.Column("content_hash_hex", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractionStates.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractionStates.put("saved_track_sync_id", TableInfo.Column("saved_track_sync_id", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureExtractionStates.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCaptureExtractionStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCaptureExtractionStates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCaptureExtractionStates: TableInfo = TableInfo("capture_extraction_states", _columnsCaptureExtractionStates,
                _foreignKeysCaptureExtractionStates, _indicesCaptureExtractionStates)
        val _existingCaptureExtractionStates: TableInfo = read(connection, "capture_extraction_states")
        if (!_infoCaptureExtractionStates.equals(_existingCaptureExtractionStates)) {
            return ValidationResult(false, """
                |capture_extraction_states(com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity).
                | Expected:
                |${_infoCaptureExtractionStates}
                | Found:
                |${_existingCaptureExtractionStates}
                """.trimMargin())
        }
        // Expects id as the sole key and the two JSON columns nullable.
        val _columnsCaptureMatchHints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCaptureMatchHints.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureMatchHints.put("post_id", TableInfo.Column("post_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureMatchHints.put("content_hash_hex", TableInfo.Column("content_hash_hex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureMatchHints.put("candidates_json", TableInfo.Column("candidates_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureMatchHints.put("searched_platforms_json", TableInfo.Column("searched_platforms_json", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureMatchHints.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCaptureMatchHints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCaptureMatchHints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCaptureMatchHints: TableInfo = TableInfo("capture_match_hints", _columnsCaptureMatchHints, _foreignKeysCaptureMatchHints,
                _indicesCaptureMatchHints)
        val _existingCaptureMatchHints: TableInfo = read(connection, "capture_match_hints")
        if (!_infoCaptureMatchHints.equals(_existingCaptureMatchHints)) {
            return ValidationResult(false, """
                |capture_match_hints(com.velnoro.p3.data.room.entities.CaptureMatchHintEntity).
                | Expected:
                |${_infoCaptureMatchHints}
                | Found:
                |${_existingCaptureMatchHints}
                """.trimMargin())
        }
        // The four key columns carry positions 1 to 4 in the same order as the PRIMARY KEY clause.
        // For example, source_id is position 3.
        val _columnsVisibilityOverrides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVisibilityOverrides.put("entity_kind", TableInfo.Column("entity_kind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisibilityOverrides.put("source_type", TableInfo.Column("source_type", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisibilityOverrides.put("source_id", TableInfo.Column("source_id", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisibilityOverrides.put("entity_id_at_source", TableInfo.Column("entity_id_at_source", "TEXT", true, 4, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsVisibilityOverrides.put("user_override", TableInfo.Column("user_override", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVisibilityOverrides.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVisibilityOverrides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVisibilityOverrides: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVisibilityOverrides: TableInfo = TableInfo("visibility_overrides", _columnsVisibilityOverrides,
                _foreignKeysVisibilityOverrides, _indicesVisibilityOverrides)
        val _existingVisibilityOverrides: TableInfo = read(connection, "visibility_overrides")
        if (!_infoVisibilityOverrides.equals(_existingVisibilityOverrides)) {
            return ValidationResult(false, """
                |visibility_overrides(com.velnoro.p3.data.room.entities.VisibilityOverrideEntity).
                | Expected:
                |${_infoVisibilityOverrides}
                | Found:
                |${_existingVisibilityOverrides}
                """.trimMargin())
        }
        // fingerprint is the sole key at position 1, and both other columns are required.
        val _columnsObservationDeliveryReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsObservationDeliveryReceipts.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsObservationDeliveryReceipts.put("namespace", TableInfo.Column("namespace", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsObservationDeliveryReceipts.put("acknowledged_at_ms", TableInfo.Column("acknowledged_at_ms", "INTEGER", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysObservationDeliveryReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesObservationDeliveryReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoObservationDeliveryReceipts: TableInfo = TableInfo("observation_delivery_receipts", _columnsObservationDeliveryReceipts,
                _foreignKeysObservationDeliveryReceipts, _indicesObservationDeliveryReceipts)
        val _existingObservationDeliveryReceipts: TableInfo = read(connection, "observation_delivery_receipts")
        if (!_infoObservationDeliveryReceipts.equals(_existingObservationDeliveryReceipts)) {
            return ValidationResult(false, """
                |observation_delivery_receipts(com.velnoro.p3.data.room.entities.ObservationDeliveryReceiptEntity).
                | Expected:
                |${_infoObservationDeliveryReceipts}
                | Found:
                |${_existingObservationDeliveryReceipts}
                """.trimMargin())
        }
        // singleton_id is an INTEGER key at position 1.
        val _columnsObservationClientState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsObservationClientState.put("singleton_id", TableInfo.Column("singleton_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsObservationClientState.put("client_instance_id", TableInfo.Column("client_instance_id", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysObservationClientState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesObservationClientState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoObservationClientState: TableInfo = TableInfo("observation_client_state", _columnsObservationClientState,
                _foreignKeysObservationClientState, _indicesObservationClientState)
        val _existingObservationClientState: TableInfo = read(connection, "observation_client_state")
        if (!_infoObservationClientState.equals(_existingObservationClientState)) {
            return ValidationResult(false, """
                |observation_client_state(com.velnoro.p3.data.room.entities.ObservationClientStateEntity).
                | Expected:
                |${_infoObservationClientState}
                | Found:
                |${_existingObservationClientState}
                """.trimMargin())
        }
        // The key positions give track_id 1 and target_source_id 2, while target_source_type is 0.
        // This mirrors PRIMARY KEY(`track_id`, `target_source_id`), where the type column sits
        // between them in the column list but is not part of the key.
        val _columnsPendingTrackMatches: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingTrackMatches.put("track_id", TableInfo.Column("track_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("target_source_type", TableInfo.Column("target_source_type", "TEXT", true, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("target_source_id", TableInfo.Column("target_source_id", "INTEGER", true, 2, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("link_group_id", TableInfo.Column("link_group_id", "INTEGER", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("target_tag_id_at_source", TableInfo.Column("target_tag_id_at_source", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("confidence", TableInfo.Column("confidence", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("from_id_map", TableInfo.Column("from_id_map", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("found_json", TableInfo.Column("found_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("rejected_json", TableInfo.Column("rejected_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("queries_json", TableInfo.Column("queries_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("miss_id", TableInfo.Column("miss_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("store_offers_json", TableInfo.Column("store_offers_json", "TEXT", false, 0, null,
                TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingTrackMatches.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingTrackMatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingTrackMatches: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingTrackMatches: TableInfo = TableInfo("pending_track_matches", _columnsPendingTrackMatches,
                _foreignKeysPendingTrackMatches, _indicesPendingTrackMatches)
        val _existingPendingTrackMatches: TableInfo = read(connection, "pending_track_matches")
        if (!_infoPendingTrackMatches.equals(_existingPendingTrackMatches)) {
            return ValidationResult(false, """
                |pending_track_matches(com.velnoro.p3.data.room.entities.PendingTrackMatchEntity).
                | Expected:
                |${_infoPendingTrackMatches}
                | Found:
                |${_existingPendingTrackMatches}
                """.trimMargin())
        }
        // link_group_id is the sole key. No foreign key is expected, which matches the CREATE
        // statement.
        val _columnsCombineMatchJobs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCombineMatchJobs.put("link_group_id", TableInfo.Column("link_group_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCombineMatchJobs.put("stopped", TableInfo.Column("stopped", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCombineMatchJobs.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCombineMatchJobs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCombineMatchJobs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCombineMatchJobs: TableInfo = TableInfo("combine_match_jobs", _columnsCombineMatchJobs, _foreignKeysCombineMatchJobs,
                _indicesCombineMatchJobs)
        val _existingCombineMatchJobs: TableInfo = read(connection, "combine_match_jobs")
        if (!_infoCombineMatchJobs.equals(_existingCombineMatchJobs)) {
            return ValidationResult(false, """
                |combine_match_jobs(com.velnoro.p3.data.room.entities.CombineMatchJobEntity).
                | Expected:
                |${_infoCombineMatchJobs}
                | Found:
                |${_existingCombineMatchJobs}
                """.trimMargin())
        }
        // identity_a and identity_b hold key positions 1 and 2, in the same order as the PRIMARY
        // KEY clause.
        val _columnsTrackSplitPairs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrackSplitPairs.put("identity_a", TableInfo.Column("identity_a", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackSplitPairs.put("identity_b", TableInfo.Column("identity_b", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackSplitPairs.put("created_at_ms", TableInfo.Column("created_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackSplitPairs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackSplitPairs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrackSplitPairs: TableInfo = TableInfo("track_split_pairs", _columnsTrackSplitPairs, _foreignKeysTrackSplitPairs,
                _indicesTrackSplitPairs)
        val _existingTrackSplitPairs: TableInfo = read(connection, "track_split_pairs")
        if (!_infoTrackSplitPairs.equals(_existingTrackSplitPairs)) {
            return ValidationResult(false, """
                |track_split_pairs(com.velnoro.p3.data.room.entities.TrackSplitPairEntity).
                | Expected:
                |${_infoTrackSplitPairs}
                | Found:
                |${_existingTrackSplitPairs}
                """.trimMargin())
        }
        // id is the AUTOINCREMENT key at position 1. Unlike the earlier tables, this one also
        // expects two indices.
        val _columnsLiveSyncJournal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLiveSyncJournal.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("source_id", TableInfo.Column("source_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("source_type", TableInfo.Column("source_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("tag_id_at_source", TableInfo.Column("tag_id_at_source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("list_name", TableInfo.Column("list_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("list_kind", TableInfo.Column("list_kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("write_kind", TableInfo.Column("write_kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("run_kind", TableInfo.Column("run_kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("before_json", TableInfo.Column("before_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("previous_name", TableInfo.Column("previous_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("added_count", TableInfo.Column("added_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("removed_count", TableInfo.Column("removed_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("moved_count", TableInfo.Column("moved_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("created_at_ms", TableInfo.Column("created_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSyncJournal.put("reverted_at_ms", TableInfo.Column("reverted_at_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLiveSyncJournal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLiveSyncJournal: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. This one is non-unique
        // over (source_id, tag_id_at_source), both ascending, matching the CREATE INDEX statement.
        _indicesLiveSyncJournal.add(TableInfo.Index("index_live_sync_journal_source_id_tag_id_at_source", false, listOf("source_id",
                "tag_id_at_source"), listOf("ASC", "ASC")))
        // The single-column index on created_at_ms is also non-unique and ascending.
        _indicesLiveSyncJournal.add(TableInfo.Index("index_live_sync_journal_created_at_ms", false, listOf("created_at_ms"), listOf("ASC")))
        val _infoLiveSyncJournal: TableInfo = TableInfo("live_sync_journal", _columnsLiveSyncJournal, _foreignKeysLiveSyncJournal,
                _indicesLiveSyncJournal)
        // Here the live TableInfo also has to carry both indices with matching names, columns and
        // orders.
        val _existingLiveSyncJournal: TableInfo = read(connection, "live_sync_journal")
        if (!_infoLiveSyncJournal.equals(_existingLiveSyncJournal)) {
            return ValidationResult(false, """
                |live_sync_journal(com.velnoro.p3.data.room.entities.LiveSyncJournalEntity).
                | Expected:
                |${_infoLiveSyncJournal}
                | Found:
                |${_existingLiveSyncJournal}
                """.trimMargin())
        }
        // Reached only when all fourteen tables match, and returns a result with no message.
        return ValidationResult(true, null)
    }
}
