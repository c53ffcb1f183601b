package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.async.executeSQL
import com.velnoro.app.domain.filtering.LegacyFilterMigrator
import kotlin.time.Clock

/**
 * Properties of an object are initialized in declaration order. ALL therefore comes after every
 * migration it references, and the helper lists come after the constants they use. Moving ALL
 * above a migration val would put null into the array.
 */
object Migrations {
    /**
     * This preference key holds newline-separated "a|b" pairs. moveLegacyTrackSplitPairs reads its
     * pref_value from user_preferences, copies the pairs into track_split_pairs and then deletes
     * the key.
     */
    private const val LEGACY_TRACK_SPLIT_PAIRS_KEY = "track_merge.manual_split_pairs"
    /**
     * The pattern is letters, then a colon, then at least one more character. It is used with
     * matches(), so the whole side must fit: "abc:42" passes, while "4a:1", "abc:" and ":x" fail.
     * This lets legacyTrackSplitPair reject a split point that cuts an identity in two.
     */
    private val PLATFORM_IDENTITY = Regex("""^[A-Za-z]+:.+""")

    /**
     * Creates the images table and its url and path indexes. MIGRATION_47_48 and the Room index
     * list create the same index names again, and IF NOT EXISTS turns those later calls into
     * no-ops.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // is_cached and ignore are NOT NULL with no default, so every insert into images must
            // supply both.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS images (
                    id TEXT NOT NULL PRIMARY KEY,
                    low_res_url TEXT,
                    url TEXT,
                    url_provider INTEGER,
                    path TEXT,
                    is_cached INTEGER NOT NULL,
                    ignore INTEGER NOT NULL,
                    last_checked_ms INTEGER
                )
                """.trimIndent(),
            )
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_images_url ON images(url)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_images_path ON images(path)")
        }
    }

    /**
     * Renames shared_tracks.image_url to blur_hash only while the old name is still there. On a
     * table that already has blur_hash, or where shared_tracks doesn't exist, the step changes
     * nothing.
     */
    val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        override suspend fun migrate(connection: SQLiteConnection) {
            val columnNames = mutableSetOf<String>()
            val statement = connection.prepare("PRAGMA table_info(shared_tracks)")
            try {
                while (statement.step()) {
                    columnNames.add(statement.getText(1))
                }
            } finally {
                // The statement is closed even if step() throws, and before any ALTER runs on the
                // same connection.
                statement.close()
            }

            // Both checks are needed because RENAME COLUMN fails if image_url is absent or if
            // blur_hash already exists.
            if ("image_url" in columnNames && "blur_hash" !in columnNames) {
                connection.executeSQL(
                    """
                    ALTER TABLE shared_tracks
                    RENAME COLUMN image_url TO blur_hash
                    """.trimIndent(),
                )
            }
        }
    }

    /**
     * Adds source and platform_url to images, then moves low_res_url into platform_url on rows
     * that also carry a path, a url provider or a url.
     */
    val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL(
                "ALTER TABLE images ADD COLUMN source TEXT",
            )
            connection.executeSQL(
                "ALTER TABLE images ADD COLUMN platform_url TEXT",
            )

            // SQLite evaluates every SET expression against the row as it was before the update.
            // So platform_url receives the old low_res_url even though the same statement sets
            // low_res_url to NULL. A row with low_res_url set but path, url_provider and url all
            // NULL keeps its low_res_url and gets no source.
            connection.executeSQL(
                """
                UPDATE images
                SET source = 'Spotify',
                    platform_url = low_res_url,
                    low_res_url = NULL
                WHERE low_res_url IS NOT NULL
                  AND (
                    path IS NOT NULL
                    OR url_provider IS NOT NULL
                    OR url IS NOT NULL
                  )
                """.trimIndent(),
            )
        }
    }

    /**
     * Copies each snapshot's tag name into its JSON payload under "tagName". A tag matches only on
     * both source_id and tag_id_at_source. Snapshots with no matching tag are left as they are.
     */
    val MIGRATION_4_5: Migration = object : Migration(4, 5) {
        override suspend fun migrate(connection: SQLiteConnection) {
            val selectStatement: SQLiteStatement = connection.prepare(
                """
                SELECT s.snapshot_id, s.payload, t.name
                FROM snapshots s
                LEFT JOIN tags t
                    ON s.source_id = t.source_id
                    AND s.tag_id_at_source = t.tag_id_at_source
                """.trimIndent()
            )
            try {
                // Each UPDATE is prepared and run while the SELECT cursor is still open on the
                // same connection, and each is closed in its own finally.
                while (selectStatement.step()) {
                    val snapshotId = selectStatement.getLong(0)
                    val payload = selectStatement.getText(1)
                    // The LEFT JOIN yields NULL for the name when no tag row matches. The continue
                    // that follows relies on this to skip untagged snapshots.
                    val tagName = if (selectStatement.isNull(2)) null else selectStatement.getText(2)
                    if (tagName == null) continue

                    // Inject "tagName" into the payload JSON
                    // Simple string manipulation: insert before the last closing brace
                    val body = payload.dropLast(1)
                    // The dropLast(1) above assumes the payload's last character is its closing
                    // brace. A body ending in "{" means the object was empty, so no comma is
                    // added. For example, {"a":1} becomes {"a":1,"tagName":"Rock"}, and {} becomes
                    // {"tagName":"Rock"}.
                    val separator = if (body.trimEnd().endsWith("{")) "" else ","
                    // The name is escaped before it is placed between quotes. A tag named Jazz
                    // "Live" therefore appears in the JSON text as Jazz \"Live\".
                    val updatedPayload = body + "$separator\"tagName\":\"${escapeJson(tagName)}\"}"

                    val updateStatement: SQLiteStatement = connection.prepare(
                        "UPDATE snapshots SET payload = ? WHERE snapshot_id = ?"
                    )
                    try {
                        // The payload and id are bound as parameters rather than spliced into the
                        // SQL text, so quotes inside the payload need no SQL escaping.
                        updateStatement.bindText(1, updatedPayload)
                        updateStatement.bindLong(2, snapshotId)
                        updateStatement.step()
                    } finally {
                        updateStatement.close()
                    }
                }
            } finally {
                selectStatement.close()
            }
        }

        // Backslash is replaced first. If it came after the quote step, it would double the
        // backslashes that step just added, turning a"b into a\\"b instead of a\"b.
        private fun escapeJson(value: String): String {
            return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
        }
    }

    /**
     * Adds a nullable name column to source_instances; existing rows read NULL.
     */
    val MIGRATION_5_6: Migration = object : Migration(5, 6) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL(
                """
                ALTER TABLE source_instances ADD COLUMN name TEXT
                """.trimIndent(),
            )
        }
    }

    /**
     * Creates shared_albums, keyed on the pair of source and album_id_at_source, and adds a
     * nullable image_uri column to tags.
     */
    val MIGRATION_6_7: Migration = object : Migration(6, 7) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS shared_albums (
                    source INTEGER NOT NULL,
                    album_id_at_source TEXT NOT NULL,
                    name TEXT,
                    image_url TEXT,
                    PRIMARY KEY(source, album_id_at_source)
                )
                """.trimIndent(),
            )

            connection.executeSQL(
                """
                ALTER TABLE tags ADD COLUMN image_uri TEXT
                """.trimIndent(),
            )
        }
    }
    /**
     * Adds a key/value table in which pref_key is the primary key, so each key holds one value.
     * Neither column accepts NULL.
     */
    val MIGRATION_7_8: Migration = object : Migration(7, 8) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS user_preferences (
                    pref_key TEXT NOT NULL PRIMARY KEY,
                    pref_value TEXT NOT NULL
                )
                """.trimIndent(),
            )
        }
    }
    /**
     * Adds sync identity columns to tracks, artists and source_instances, and creates three sync
     * tables. Existing rows start with NULL in every new column.
     */
    val MIGRATION_8_9: Migration = object : Migration(8, 9) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL("ALTER TABLE tracks ADD COLUMN sync_id TEXT")
            connection.executeSQL("ALTER TABLE artists ADD COLUMN sync_id TEXT")
            connection.executeSQL("ALTER TABLE source_instances ADD COLUMN sync_key TEXT DEFAULT NULL")
            // The composite primary key allows one row per (entity_type, fallback_key), so each
            // fallback key maps to exactly one sync_id.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS sync_identity_fallbacks (
                    entity_type TEXT NOT NULL,
                    fallback_key TEXT NOT NULL,
                    sync_id TEXT NOT NULL,
                    PRIMARY KEY(entity_type, fallback_key)
                )
                """.trimIndent(),
            )
            // sync_outbox holds one row per (entity_type, entity_key). attempt_count defaults to
            // 0, but because it lacks NOT NULL it can still be stored as NULL.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS sync_outbox (
                    entity_type TEXT NOT NULL,
                    entity_key TEXT NOT NULL,
                    payload_json TEXT NOT NULL,
                    queued_at_ms INTEGER NOT NULL,
                    attempt_count INTEGER DEFAULT 0,
                    PRIMARY KEY(entity_type, entity_key)
                )
                """.trimIndent(),
            )
            // sync_inbox is keyed on server_seq alone. ensureSyncInboxTable and
            // rebuildSyncInboxIfLegacySchema define it again with the same columns.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS sync_inbox (
                    server_seq INTEGER NOT NULL,
                    entity_type TEXT NOT NULL,
                    entity_key TEXT NOT NULL,
                    payload_json TEXT NOT NULL,
                    deleted INTEGER NOT NULL,
                    updated_at_ms INTEGER NOT NULL,
                    writer_device_id TEXT NOT NULL,
                    received_at_ms INTEGER NOT NULL,
                    blocked_on_type TEXT,
                    blocked_on_key TEXT,
                    attempt_count INTEGER NOT NULL DEFAULT 0,
                    first_deferred_at_ms INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(server_seq)
                )
                """.trimIndent(),
            )
        }
    }

    /**
     * Adds in_flight to sync_outbox; existing rows get NULL.
     */
    val MIGRATION_9_10: Migration = object : Migration(9, 10) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL(
                "ALTER TABLE sync_outbox ADD COLUMN in_flight INTEGER DEFAULT NULL",
            )
        }
    }

    val MIGRATION_10_11: Migration = object : Migration(10, 11) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // When an insert omits them, status defaults to 'ACTIVE' and expected_count and
            // seen_count default to 0.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS sync_sessions (
                    session_uuid TEXT NOT NULL PRIMARY KEY,
                    source_id INTEGER NOT NULL,
                    started_at_ms INTEGER NOT NULL,
                    expected_count INTEGER DEFAULT 0,
                    seen_count INTEGER DEFAULT 0,
                    status TEXT NOT NULL DEFAULT 'ACTIVE'
                )
                """.trimIndent(),
            )
            // sync_holding_pen rows carry session_uuid and source_id but have no foreign key.
            // Nothing here ties them to a sync_sessions row or removes them when that row is
            // deleted.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS sync_holding_pen (
                    id TEXT NOT NULL PRIMARY KEY,
                    session_uuid TEXT NOT NULL,
                    source_id INTEGER NOT NULL,
                    payload_json TEXT NOT NULL,
                    received_at_ms INTEGER NOT NULL,
                    status TEXT NOT NULL DEFAULT 'PENDING'
                )
                """.trimIndent(),
            )
        }
    }

    val MIGRATION_11_12: Migration = object : Migration(11, 12) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // ADD COLUMN with NOT NULL is accepted only because a default is given. Every existing
            // source_instances row reads 0.
            connection.executeSQL("ALTER TABLE source_instances ADD COLUMN pending_changes INTEGER NOT NULL DEFAULT 0")
            // share_seen keeps one row per pair of normalized term and source URL.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS share_seen (
                    term_norm TEXT NOT NULL,
                    source_url TEXT NOT NULL,
                    seen_at_ms INTEGER NOT NULL,
                    PRIMARY KEY(term_norm, source_url)
                )
                """.trimIndent(),
            )
            // This is the first shape of capture_posts. Later steps extend it with ADD COLUMN, and
            // MIGRATION_57_58 rebuilds it. audio_deleted and media_deleted default to 0.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS capture_posts (
                    id TEXT NOT NULL PRIMARY KEY,
                    seam TEXT NOT NULL,
                    media_kind TEXT NOT NULL,
                    origin_type TEXT NOT NULL,
                    origin_id TEXT NOT NULL,
                    note TEXT,
                    audio_uri TEXT,
                    media_uri TEXT,
                    created_at_ms INTEGER NOT NULL,
                    sound_search_state TEXT,
                    user_status TEXT NOT NULL,
                    promoted_track_sync_id TEXT,
                    audio_deleted INTEGER NOT NULL DEFAULT 0,
                    media_deleted INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent(),
            )
            // MIGRATION_46_47, MIGRATION_57_58 and the Room index list create these two index
            // names again. IF NOT EXISTS matches on the name alone.
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_capture_posts_user_status ON capture_posts(user_status)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_capture_posts_created_at ON capture_posts(created_at_ms)")
        }
    }

    /**
     * Creates link_groups and links tags to it through a new nullable column.
     */
    val MIGRATION_12_13: Migration = object : Migration(12, 13) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS link_groups (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    uuid TEXT NOT NULL,
                    sync_seq INTEGER DEFAULT NULL
                )
                """.trimIndent(),
            )
            // The unique index on uuid makes an insert fail if another group already has that
            // uuid.
            connection.executeSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_link_groups_uuid ON link_groups(uuid)")
            // Existing tags rows get NULL for link_group_id, and no foreign key to link_groups is
            // declared.
            connection.executeSQL("ALTER TABLE tags ADD COLUMN link_group_id INTEGER DEFAULT NULL")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_tags_link_group_id ON tags(link_group_id)")
        }
    }

    val MIGRATION_13_14: Migration = object : Migration(13, 14) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Because of IF NOT EXISTS, an existing source_instances table keeps its own columns.
            // This definition only takes effect where the table is missing.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS source_instances (
                    id INTEGER NOT NULL,
                    type TEXT NOT NULL,
                    credentials TEXT,
                    name TEXT,
                    sync_key TEXT DEFAULT NULL,
                    last_sync_time INTEGER,
                    status TEXT NOT NULL DEFAULT 'Active',
                    pending_changes INTEGER NOT NULL DEFAULT 0,
                    capabilities_json TEXT,
                    PRIMARY KEY(id)
                )
                """.trimIndent(),
            )
            // INSERT OR IGNORE leaves an existing row at id 0 untouched. Only a missing row is
            // created, with sync_key 'Tangle'.
            connection.executeSQL(
                """
                INSERT OR IGNORE INTO source_instances (
                    id, type, credentials, name, sync_key, last_sync_time, status
                )
                VALUES (0, 'Tangle', NULL, NULL, 'Tangle', NULL, 'Active')
                """.trimIndent(),
            )
            // A SQLite unique index can hold any number of NULLs, so rows without a sync_key never
            // clash. Two rows sharing a non-NULL sync_key make this statement fail.
            connection.executeSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS index_source_instances_sync_key " +
                    "ON source_instances(sync_key)",
            )
            // Deleting a source_instances row cascades to its default tag rows, but only while
            // foreign key enforcement is on for the connection.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS source_default_tags (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    source_id INTEGER NOT NULL,
                    tag_source TEXT NOT NULL,
                    tag_source_id INTEGER NOT NULL,
                    tag_id_at_source TEXT NOT NULL,
                    overwrite INTEGER NOT NULL,
                    created_at_ms INTEGER NOT NULL,
                    FOREIGN KEY(source_id) REFERENCES source_instances(id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_source_default_tags_source_id " +
                    "ON source_default_tags(source_id)",
            )
            // This composite index lets source_default_tags be looked up by a tag's full identity
            // of tag_source, tag_source_id and tag_id_at_source.
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_source_default_tags_tag_source_tag_source_id_tag_id_at_source " +
                    "ON source_default_tags(tag_source, tag_source_id, tag_id_at_source)",
            )
        }
    }
    /**
     * Rewrites saved_filters.ui_json through LegacyFilterMigrator.convertLegacyJson, writing only
     * rows whose converted value differs from the stored one.
     */
    val MIGRATION_14_15: Migration = object : Migration(14, 15) {
        override suspend fun migrate(connection: SQLiteConnection) {
            val selectStatement: SQLiteStatement = connection.prepare("SELECT id, ui_json FROM saved_filters")
            try {
                while (selectStatement.step()) {
                    val id = selectStatement.getText(0)
                    // A NULL column is passed to the converter as null instead of being read as
                    // text.
                    val uiJson = if (selectStatement.isNull(1)) null else selectStatement.getText(1)
                    val migrated = LegacyFilterMigrator.convertLegacyJson(uiJson)
                    // Kotlin's != on String? compares contents, so a converter that returns the
                    // same text causes no write. A null result for non-null input writes NULL.
                    if (migrated != uiJson) {
                        val updateStatement: SQLiteStatement = connection.prepare(
                            "UPDATE saved_filters SET ui_json = ? WHERE id = ?"
                        )
                        try {
                            // bindNull is used for a null result because bindText takes a non-null
                            // String.
                            if (migrated == null) updateStatement.bindNull(1) else updateStatement.bindText(1, migrated)
                            // The id is a TEXT key here, so it is bound with bindText rather than
                            // bindLong.
                            updateStatement.bindText(2, id)
                            updateStatement.step()
                        } finally {
                            updateStatement.close()
                        }
                    }
                }
            } finally {
                selectStatement.close()
            }
        }
    }

    /**
     * Creates track_sources. Its rows cascade away with their shared_tracks row, and the unique
     * index allows one row per track, provider and provider-side id.
     */
    val MIGRATION_15_16: Migration = object : Migration(15, 16) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS track_sources (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    track_id INTEGER NOT NULL,
                    source_provider INTEGER NOT NULL,
                    source_track_id TEXT NOT NULL,
                    isrc TEXT,
                    url TEXT,
                    play_count INTEGER,
                    popularity INTEGER,
                    FOREIGN KEY(track_id) REFERENCES shared_tracks(id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            // The unique index below already starts with track_id. This separate index adds a
            // single-column one under its own name.
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_track_sources_track_id ON track_sources(track_id)")
            connection.executeSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS index_track_sources_track_id_source_provider_source_track_id " +
                    "ON track_sources(track_id, source_provider, source_track_id)",
            )
        }
    }

    /**
     * Creates join tables linking shared_tracks to artists, albums and genres. Each primary key
     * forbids repeating a pair and leads with track_id, so each table also gets an index on its
     * second column for lookups from that side.
     */
    val MIGRATION_16_17: Migration = object : Migration(16, 17) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS track_artists (
                    track_id INTEGER NOT NULL,
                    artist_id INTEGER NOT NULL,
                    PRIMARY KEY(track_id, artist_id),
                    FOREIGN KEY(track_id) REFERENCES shared_tracks(id) ON DELETE CASCADE,
                    FOREIGN KEY(artist_id) REFERENCES shared_artists(id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_track_artists_artist_id ON track_artists(artist_id)")

            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS track_albums (
                    track_id INTEGER NOT NULL,
                    album_id INTEGER NOT NULL,
                    PRIMARY KEY(track_id, album_id),
                    FOREIGN KEY(track_id) REFERENCES shared_tracks(id) ON DELETE CASCADE,
                    FOREIGN KEY(album_id) REFERENCES shared_albums(id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_track_albums_album_id ON track_albums(album_id)")

            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS track_genres (
                    track_id INTEGER NOT NULL,
                    genre_id INTEGER NOT NULL,
                    PRIMARY KEY(track_id, genre_id),
                    FOREIGN KEY(track_id) REFERENCES shared_tracks(id) ON DELETE CASCADE,
                    FOREIGN KEY(genre_id) REFERENCES shared_genres(id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_track_genres_genre_id ON track_genres(genre_id)")
        }
    }
    val MIGRATION_17_18: Migration = object : Migration(17, 18) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL("ALTER TABLE tracks ADD COLUMN primary_source_track INTEGER")
            // A suggestion row is removed when either of its tracks is deleted, provided foreign
            // keys are enforced. status defaults to 'Pending'.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS merge_suggestions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    track_id_a INTEGER NOT NULL,
                    track_id_b INTEGER NOT NULL,
                    score REAL NOT NULL,
                    breakdown_json TEXT NOT NULL,
                    status TEXT NOT NULL DEFAULT 'Pending',
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL,
                    FOREIGN KEY(track_id_a) REFERENCES tracks(track_id) ON DELETE CASCADE,
                    FOREIGN KEY(track_id_b) REFERENCES tracks(track_id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            // The unique index covers the ordered pair, so (a, b) and (b, a) count as different
            // rows to it.
            connection.executeSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS index_merge_suggestions_track_id_a_track_id_b " +
                    "ON merge_suggestions(track_id_a, track_id_b)",
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_merge_suggestions_status " +
                    "ON merge_suggestions(status)",
            )
        }
    }

    val MIGRATION_18_19: Migration = object : Migration(18, 19) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // seedTangleSourceInstance checks whether sync_key exists before choosing which INSERT
            // to run.
            seedTangleSourceInstance(connection)
        }
    }

    val MIGRATION_19_20: Migration = object : Migration(19, 20) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // The primary key spans all four columns, so one album can map to several source-side
            // ids, sources and instances. Rows go when their album or source instance is deleted,
            // provided foreign keys are enforced.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS album_sources (
                    album_id INTEGER NOT NULL,
                    album_source INTEGER NOT NULL,
                    album_id_at_source TEXT NOT NULL,
                    source_id INTEGER NOT NULL,
                    PRIMARY KEY(album_id, album_source, album_id_at_source, source_id),
                    FOREIGN KEY(album_id) REFERENCES albums(album_id) ON DELETE CASCADE,
                    FOREIGN KEY(source_id) REFERENCES source_instances(id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_album_sources_source_id ON album_sources (source_id)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_album_sources_album_id ON album_sources (album_id)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_album_sources_album_source_album_id_at_source ON album_sources (album_source, album_id_at_source)")
        }
    }

    // Removes album_sources rows whose album or source instance no longer exists.
    val MIGRATION_20_21: Migration = object : Migration(20, 21) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // cleanupDanglingAlbumSources creates album_sources first if it is absent, so the
            // DELETE it runs cannot fail for lack of the table.
            cleanupDanglingAlbumSources(connection)
        }
    }
    val MIGRATION_21_22: Migration = object : Migration(21, 22) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Existing library_folders rows get 0 from the default, as NOT NULL requires.
            connection.executeSQL("ALTER TABLE library_folders ADD COLUMN exclude_from_matching INTEGER NOT NULL DEFAULT 0")
        }
    }
    val MIGRATION_22_23: Migration = object : Migration(22, 23) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // backfillAlbumSourcesFromTrackSources returns without changes when track_sources or
            // track_albums is absent.
            backfillAlbumSourcesFromTrackSources(connection)
        }
    }

    val MIGRATION_23_24: Migration = object : Migration(23, 24) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Existing folders read 'Playlist'. MIGRATION_64_65 later reads this kind to choose a
            // library_group.
            connection.executeSQL(
                "ALTER TABLE library_folders ADD COLUMN kind TEXT NOT NULL DEFAULT 'Playlist'",
            )
        }
    }
    val MIGRATION_24_25: Migration = object : Migration(24, 25) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Holds one row per track and target source id; status starts as 'Missing' and
            // confidence at 0 unless given. ensurePendingTrackMatchTables declares this table
            // again with other column types, but that definition only applies where this one is
            // missing.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS pending_track_matches (
                    track_id INTEGER NOT NULL,
                    target_source_type INTEGER NOT NULL,
                    target_source_id INTEGER NOT NULL,
                    link_group_id INTEGER,
                    target_tag_id_at_source TEXT,
                    status TEXT NOT NULL DEFAULT 'Missing',
                    confidence INTEGER NOT NULL DEFAULT 0,
                    from_id_map INTEGER NOT NULL DEFAULT 0,
                    found_json TEXT,
                    rejected_json TEXT,
                    queries_json TEXT,
                    miss_id TEXT,
                    store_offers_json TEXT,
                    updated_at_ms INTEGER NOT NULL,
                    PRIMARY KEY(track_id, target_source_id)
                )
                """.trimIndent(),
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_pending_track_matches_link_group_id " +
                    "ON pending_track_matches(link_group_id)",
            )
        }
    }
    val MIGRATION_25_26: Migration = object : Migration(25, 26) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Holds one row per link group, with stopped defaulting to 0.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS combine_match_jobs (
                    link_group_id INTEGER NOT NULL PRIMARY KEY,
                    stopped INTEGER NOT NULL DEFAULT 0,
                    updated_at_ms INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }
    }
    val MIGRATION_26_27: Migration = object : Migration(26, 27) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Unlike merge_suggestions, id has no NOT NULL here. As an INTEGER PRIMARY KEY it is
            // the rowid, so SQLite assigns it when an insert omits it.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS album_merge_suggestions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    album_id_a INTEGER NOT NULL,
                    album_id_b INTEGER NOT NULL,
                    score REAL NOT NULL,
                    breakdown_json TEXT NOT NULL,
                    status TEXT NOT NULL DEFAULT 'Pending',
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL,
                    FOREIGN KEY(album_id_a) REFERENCES albums(album_id) ON DELETE CASCADE,
                    FOREIGN KEY(album_id_b) REFERENCES albums(album_id) ON DELETE CASCADE
                )
                """.trimIndent(),
            )
            // Besides this unique pair index, single-column indexes on each side serve lookups by
            // either album.
            connection.executeSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS index_album_merge_suggestions_album_id_a_album_id_b " +
                    "ON album_merge_suggestions(album_id_a, album_id_b)",
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_album_merge_suggestions_album_id_a " +
                    "ON album_merge_suggestions(album_id_a)",
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_album_merge_suggestions_album_id_b " +
                    "ON album_merge_suggestions(album_id_b)",
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_album_merge_suggestions_status " +
                    "ON album_merge_suggestions(status)",
            )
        }
    }
    val MIGRATION_27_28: Migration = object : Migration(27, 28) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Existing suggestions get NULL for merge_origin.
            connection.executeSQL(
                "ALTER TABLE merge_suggestions ADD COLUMN merge_origin TEXT DEFAULT NULL",
            )
        }
    }
    val MIGRATION_28_29: Migration = object : Migration(28, 29) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Holds one parse row per post id, with status and update time indexed below.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS capture_post_parses (
                    post_id TEXT NOT NULL PRIMARY KEY,
                    parse_status TEXT NOT NULL,
                    parser_version TEXT NOT NULL,
                    result_json TEXT,
                    error_message TEXT,
                    updated_at_ms INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_capture_post_parses_parse_status " +
                    "ON capture_post_parses(parse_status)",
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_capture_post_parses_updated_at " +
                    "ON capture_post_parses(updated_at_ms)",
            )
        }
    }
    val MIGRATION_29_30: Migration = object : Migration(29, 30) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // ensureVisibilityOverridesTable is idempotent, and MIGRATION_36_37 calls it again
            // before copying overrides into the table.
            ensureVisibilityOverridesTable(connection)
        }
    }
    val MIGRATION_30_31: Migration = object : Migration(30, 31) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Existing posts get NULL for interpretation_text.
            connection.executeSQL("ALTER TABLE capture_posts ADD COLUMN interpretation_text TEXT")
        }
    }
    val MIGRATION_31_32: Migration = object : Migration(31, 32) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Creates pending_capture_items, keyed on its text id. MIGRATION_32_33 and later steps
            // add columns to it.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS pending_capture_items (
                    id TEXT NOT NULL PRIMARY KEY,
                    capture_submission_id TEXT NOT NULL,
                    status TEXT NOT NULL,
                    extracted_title TEXT,
                    extracted_artists_json TEXT,
                    extracted_album TEXT,
                    extracted_isrc TEXT,
                    confidence REAL,
                    source_url TEXT,
                    caption_snippet TEXT,
                    platform_candidates_json TEXT,
                    resolved_track_sync_id TEXT,
                    created_at_ms INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }
    }
    val MIGRATION_32_33: Migration = object : Migration(32, 33) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Existing items get NULL for link_orchestration_state.
            connection.executeSQL(
                "ALTER TABLE pending_capture_items " +
                    "ADD COLUMN link_orchestration_state TEXT",
            )
        }
    }
    val MIGRATION_33_34: Migration = object : Migration(33, 34) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Both new capture_posts columns start NULL on existing rows.
            connection.executeSQL("ALTER TABLE capture_posts ADD COLUMN recognized_listing TEXT")
            connection.executeSQL("ALTER TABLE capture_posts ADD COLUMN listing_tracks INTEGER DEFAULT NULL")
        }
    }
    val MIGRATION_34_35: Migration = object : Migration(34, 35) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Existing posts get NULL for suggested_tracks. MIGRATION_35_36 treats a non-NULL
            // value as a sign that the post's extraction is finished.
            connection.executeSQL("ALTER TABLE capture_posts ADD COLUMN suggested_tracks INTEGER DEFAULT NULL")
        }
    }
    val MIGRATION_35_36: Migration = object : Migration(35, 36) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Holds one extraction state per post. The lock columns stay nullable so that an
            // unlocked state holds NULL in both.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS capture_extraction_states (
                    post_id TEXT NOT NULL PRIMARY KEY,
                    status TEXT NOT NULL,
                    locked_by TEXT,
                    locked_at_ms INTEGER,
                    updated_at_ms INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_capture_extraction_states_status " +
                    "ON capture_extraction_states(status)",
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_capture_extraction_states_updated_at " +
                    "ON capture_extraction_states(updated_at_ms)",
            )
            // extraction_failed_at_ms is added here, but it is not among the columns
            // MIGRATION_57_58 copies into the rebuilt capture_posts.
            connection.executeSQL("ALTER TABLE capture_posts ADD COLUMN extraction_failed_at_ms INTEGER DEFAULT NULL")
            // Gives every post with suggested_tracks an unlocked state row marked 'done', with
            // updated_at_ms 0. The EXCEPT arm yields the same constant columns for rows already
            // 'parsed', so those post ids drop out of the insert. Other existing state rows for
            // these posts collide on post_id and are overwritten by the ON CONFLICT clause.
            connection.executeSQL(
                """
                INSERT INTO capture_extraction_states (post_id, status, locked_by, locked_at_ms, updated_at_ms)
                SELECT id, 'done', NULL, NULL, 0 FROM capture_posts WHERE suggested_tracks IS NOT NULL
                EXCEPT
                SELECT post_id, 'done', NULL, NULL, 0 FROM capture_extraction_states
                  WHERE status = 'parsed'
                ON CONFLICT(post_id) DO UPDATE SET
                    status = 'done',
                    locked_at_ms = NULL,
                    locked_by = NULL,
                    updated_at_ms = 0
                """.trimIndent(),
            )
            // Then marks as done the 'parsed' rows left out above, but only for posts that have
            // suggested_tracks. For example, post P1 with suggested_tracks and state 'parsed' ends
            // as 'done', while post P2 without suggested_tracks keeps 'parsed'.
            connection.executeSQL(
                """
                UPDATE capture_extraction_states
                    SET status = 'done', locked_at_ms = NULL, locked_by = NULL, updated_at_ms = 0
                    WHERE status = 'parsed'
                    AND post_id IN (SELECT id FROM capture_posts WHERE suggested_tracks IS NOT NULL)
                """.trimIndent(),
            )
        }
    }
    val MIGRATION_36_37: Migration = object : Migration(36, 37) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Creates visibility_overrides, removes duplicate entity_metadata rows, rebuilds the
            // unique index and copies override metadata into the new table.
            ensureEntityMetadataV37Schema(connection)
        }
    }
    val MIGRATION_37_38: Migration = object : Migration(37, 38) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Existing sources get NULL for capabilities_json.
            connection.executeSQL(
                "ALTER TABLE source_instances ADD COLUMN capabilities_json TEXT",
            )
        }
    }
    val MIGRATION_38_39: Migration = object : Migration(38, 39) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Both new columns start NULL on existing rows.
            connection.executeSQL(
                "ALTER TABLE source_instances ADD COLUMN library_sync_state_json TEXT",
            )
            connection.executeSQL(
                "ALTER TABLE tags ADD COLUMN missing_at_source_ms INTEGER",
            )
        }
    }
    val MIGRATION_39_40: Migration = object : Migration(39, 40) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Adds only the sync_inbox quarantine columns that are missing, or creates the whole
            // table if it is absent.
            ensureSyncInboxQuarantineColumns(connection)
        }
    }
    val MIGRATION_40_41: Migration = object : Migration(40, 41) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Holds one row of match hints per isrc, with updated_at_ms indexed below.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS capture_match_hints (
                    isrc TEXT NOT NULL PRIMARY KEY,
                    preferred_market TEXT,
                    market_cluster TEXT,
                    text_obfuscation_urls_json TEXT,
                    top_algo_pick_json TEXT,
                    updated_at_ms INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_capture_match_hints_updated_at " +
                    "ON capture_match_hints(updated_at_ms)",
            )
        }
    }
    val MIGRATION_41_42: Migration = object : Migration(41, 42) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // origin_title is added to both capture tables, and existing rows read NULL.
            connection.executeSQL("ALTER TABLE capture_posts ADD COLUMN origin_title TEXT")
            connection.executeSQL("ALTER TABLE pending_capture_items ADD COLUMN origin_title TEXT")
            connection.executeSQL("ALTER TABLE pending_capture_items ADD COLUMN resolved_store_links_json TEXT")
        }
    }
    val MIGRATION_42_43: Migration = object : Migration(42, 43) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Holds one receipt per fingerprint, recording its namespace and when it was
            // acknowledged.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS observation_delivery_receipts (
                    fingerprint TEXT NOT NULL PRIMARY KEY,
                    namespace TEXT NOT NULL,
                    acknowledged_at_ms INTEGER NOT NULL
                )
                """.trimIndent(),
            )
        }
    }
    val MIGRATION_43_44: Migration = object : Migration(43, 44) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Both new columns start NULL on existing rows.
            connection.executeSQL("ALTER TABLE capture_posts ADD COLUMN user_set_title TEXT")
            connection.executeSQL("ALTER TABLE pending_capture_items ADD COLUMN reencoded_at_ms INTEGER")
        }
    }
    val MIGRATION_44_45: Migration = object : Migration(44, 45) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Existing items get NULL for redo_of_capture_item_id.
            connection.executeSQL("ALTER TABLE pending_capture_items ADD COLUMN redo_of_capture_item_id TEXT")
        }
    }
    val MIGRATION_45_46: Migration = object : Migration(45, 46) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Both JSON columns start NULL on existing items.
            connection.executeSQL("ALTER TABLE pending_capture_items ADD COLUMN quality_json TEXT")
            connection.executeSQL("ALTER TABLE pending_capture_items ADD COLUMN platform_urls_json TEXT")
        }
    }
    val MIGRATION_46_47: Migration = object : Migration(46, 47) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // IF NOT EXISTS matches on the name only. An index already present under one of these
            // names is kept as it is, whatever columns or uniqueness it was created with.
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_capture_posts_user_status ON capture_posts(user_status)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_capture_posts_created_at ON capture_posts(created_at_ms)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_sync_outbox_entity_type_entity_key ON sync_outbox(entity_type, entity_key)")
        }
    }
    val MIGRATION_47_48: Migration = object : Migration(47, 48) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // In databases that ran MIGRATION_13_14, a unique index of this name already exists,
            // and this statement does nothing.
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_instances_sync_key ON source_instances(sync_key)")
            // SQLite cannot redefine columns in place, so entity_metadata is rebuilt by copying
            // into entity_metadata_new, dropping the old table and renaming the new one.
            connection.executeSQL("CREATE TABLE IF NOT EXISTS entity_metadata_new (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    entity_type TEXT NOT NULL,\n    entity_id INTEGER NOT NULL,\n    source INTEGER NOT NULL,\n    source_id INTEGER,\n    meta_key TEXT NOT NULL,\n    meta_value TEXT NOT NULL\n)")
            // The INSERT names no target columns, so the SELECT list must stay in the new table's
            // column order. Any old column not listed is lost.
            connection.executeSQL("INSERT INTO entity_metadata_new SELECT id, entity_type, entity_id, source, source_id, meta_key, meta_value FROM entity_metadata")
            // Dropping the old table also drops its indexes, which is why both are created again
            // after the rename.
            connection.executeSQL("DROP TABLE entity_metadata")
            connection.executeSQL("ALTER TABLE entity_metadata_new RENAME TO entity_metadata")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_entity_metadata_entity_type_entity_id_source_source_id ON entity_metadata(entity_type, entity_id, source, source_id)")
            // Creating this unique index fails if two rows share all five key values;
            // MIGRATION_36_37 deletes such duplicates first. Rows with a NULL source_id never
            // conflict here, because SQLite treats NULLs in a unique index as distinct.
            connection.executeSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_entity_metadata_entity_type_entity_id_source_source_id_meta_key ON entity_metadata(entity_type, entity_id, source, source_id, meta_key)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_images_url ON images(url)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_images_path ON images(path)")
        }
    }
    val MIGRATION_48_49: Migration = object : Migration(48, 49) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Creates every index in ROOM_ANNOTATION_INDEX_SQL, skipping those whose table or
            // column doesn't exist yet.
            ensureRoomAnnotationIndexes(connection)
        }
    }
    val MIGRATION_49_50: Migration = object : Migration(49, 50) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // installPhaseOnePerformanceObjects drops and re-creates its triggers. Each of its
            // calls here and in MIGRATION_55_56 and MIGRATION_63_64 replaces what an earlier call
            // left with the current trigger text.
            installPhaseOnePerformanceObjects(connection)
        }
    }
    val MIGRATION_50_51: Migration = object : Migration(50, 51) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // These indexes also appear in ROOM_ANNOTATION_INDEX_SQL, and the name-based IF NOT
            // EXISTS makes creating them more than once a no-op.
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_tags_source_id ON tags(source_id)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_tags_type ON tags(type)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_tracks_source_type_id_at_source ON source_tracks(source_type, id_at_source)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_tracks_source_id ON source_tracks(source_id)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_tracks_album_id ON source_tracks(album_id)")
            connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_tracks_source_type_source_id_id_at_source ON source_tracks(source_type, source_id, id_at_source)")
        }
    }
    val MIGRATION_51_52: Migration = object : Migration(51, 52) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Holds one dead-letter row per (entity_type, entity_key). payload_hash may be NULL.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS sync_dead_letter (
                    entity_type TEXT NOT NULL,
                    entity_key TEXT NOT NULL,
                    payload_hash TEXT,
                    reason TEXT NOT NULL,
                    failed_at_ms INTEGER NOT NULL,
                    PRIMARY KEY(entity_type, entity_key)
                )
                """.trimIndent(),
            )
        }
    }
    val MIGRATION_52_53: Migration = object : Migration(52, 53) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL(
                "ALTER TABLE source_instances ADD COLUMN stream_resolution TEXT DEFAULT NULL",
            )
            // Copies every row's stream_quality into the new column. There is no WHERE clause, so
            // NULLs stay NULL, and the statement needs source_instances to have a stream_quality
            // column.
            connection.executeSQL("UPDATE source_instances SET stream_resolution = stream_quality")
        }
    }
    val MIGRATION_53_54: Migration = object : Migration(53, 54) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Creates sync_rebaseline_local_edits if it is absent.
            createSyncRebaselineLocalEditsTable(connection)
        }
    }
    val MIGRATION_54_55: Migration = object : Migration(54, 55) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // ensurePendingTrackMatchTables creates pending_track_matches and combine_match_jobs
            // only where they are missing. Tables made by MIGRATION_24_25 and MIGRATION_25_26 keep
            // their earlier column types and defaults.
            ensurePendingTrackMatchTables(connection)
        }
    }
    val MIGRATION_55_56: Migration = object : Migration(55, 56) {
        override suspend fun migrate(connection: SQLiteConnection) {
            installPhaseOnePerformanceObjects(connection)
        }
    }
    val MIGRATION_56_57: Migration = object : Migration(56, 57) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL("ALTER TABLE capture_posts ADD COLUMN platform_results_json TEXT")
            // For each post with platform_results, json_each walks the top-level array. It keeps
            // element [0] of every entry whose [1] isn't 'Other', once each (DISTINCT), drops
            // NULLs, and json() makes each value enter the array as JSON. Example:
            // [[{"u":1},"A"],[{"u":2},"Other"],[{"u":1},"B"]] gives [{"u":1}]. An entry missing
            // [1] compares as NULL and is dropped; if nothing remains, json_group_array gives [].
            connection.executeSQL(
                """
                UPDATE capture_posts SET platform_results_json = (
                    SELECT json_group_array(json(value)) FROM (
                        SELECT DISTINCT json_extract(value, '$[0]') AS value
                        FROM json_each(capture_posts.platform_results) e
                        WHERE json_extract(value, '$[1]') != 'Other'
                    ) WHERE value IS NOT NULL
                ) WHERE platform_results IS NOT NULL
                """.trimIndent(),
            )
        }
    }
    val MIGRATION_57_58: Migration = object : Migration(57, 58) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Rebuilds capture_posts with exactly these columns. It reads quality and
            // platform_results from the old table, so both must exist there. The table is created
            // without IF NOT EXISTS, so a leftover capture_posts_new makes the step fail.
            connection.executeSQL(
                """
                CREATE TABLE capture_posts_new (
                    id TEXT NOT NULL PRIMARY KEY,
                    seam TEXT NOT NULL,
                    media_kind TEXT NOT NULL,
                    origin_type TEXT NOT NULL,
                    origin_id TEXT NOT NULL,
                    note TEXT,
                    audio_uri TEXT,
                    media_uri TEXT,
                    created_at_ms INTEGER NOT NULL,
                    sound_search_state TEXT,
                    user_status TEXT NOT NULL,
                    promoted_track_sync_id TEXT,
                    audio_deleted INTEGER NOT NULL DEFAULT 0,
                    media_deleted INTEGER NOT NULL DEFAULT 0,
                    interpretation_text TEXT,
                    recognized_listing TEXT,
                    listing_tracks INTEGER,
                    suggested_tracks INTEGER,
                    origin_title TEXT,
                    user_set_title TEXT,
                    quality TEXT,
                    platform_results TEXT,
                    platform_results_json TEXT
                )
                """.trimIndent(),
            )
            // Columns are named on both sides, so an order mismatch cannot shift values. Old
            // columns not named here, such as extraction_failed_at_ms, are not carried over.
            connection.executeSQL(
                """
                INSERT INTO capture_posts_new (
                    id, seam, media_kind, origin_type, origin_id, note, audio_uri, media_uri,
                    created_at_ms, sound_search_state, user_status, promoted_track_sync_id,
                    audio_deleted, media_deleted, interpretation_text, recognized_listing,
                    listing_tracks, suggested_tracks, origin_title, user_set_title, quality,
                    platform_results, platform_results_json
                )
                SELECT id, seam, media_kind, origin_type, origin_id, note, audio_uri, media_uri,
                    created_at_ms, sound_search_state, user_status, promoted_track_sync_id,
                    audio_deleted, media_deleted, interpretation_text, recognized_listing,
                    listing_tracks, suggested_tracks, origin_title, user_set_title, quality,
                    platform_results, platform_results_json
                FROM capture_posts
                """.trimIndent(),
            )
            // Dropping capture_posts removes its indexes, so the two CREATE INDEX statements after
            // the rename are required.
            connection.executeSQL("DROP TABLE capture_posts")
            connection.executeSQL("ALTER TABLE capture_posts_new RENAME TO capture_posts")
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_capture_posts_user_status " +
                    "ON capture_posts(user_status)",
            )
            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS index_capture_posts_created_at " +
                    "ON capture_posts(created_at_ms)",
            )
        }
    }
    val MIGRATION_58_59: Migration = object : Migration(58, 59) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Removes the two live_sync_journal indexes. MIGRATION_61_62 and MIGRATION_62_63
            // create them again along with the table.
            connection.executeSQL("DROP INDEX IF EXISTS index_live_sync_journal_source_id_tag_id_at_source")
            connection.executeSQL("DROP INDEX IF EXISTS index_live_sync_journal_created_at_ms")

            // Drops the device_id table if present; its data is not copied anywhere.
            connection.executeSQL("DROP TABLE IF EXISTS device_id")
        }
    }
    val MIGRATION_59_60: Migration = object : Migration(59, 60) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Creates any listed index that an earlier run skipped because its table or column
            // didn't exist at the time.
            ensureRoomAnnotationIndexes(connection)
        }
    }
    val MIGRATION_60_61: Migration = object : Migration(60, 61) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.executeSQL("ALTER TABLE capture_posts ADD COLUMN publicity_json TEXT")
            // This JSON is spliced into the SQL between single quotes, which works because it
            // contains no single quote.
            val defaultJson = "{\"isPublic\":true,\"crews\":[]}"
            // Right after ADD COLUMN every existing row reads NULL, so every post receives this
            // default.
            connection.executeSQL(
                "UPDATE capture_posts SET publicity_json = '$defaultJson' WHERE publicity_json IS NULL",
            )
        }
    }
    val MIGRATION_61_62: Migration = object : Migration(61, 62) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Creates live_sync_journal and its two indexes if they are absent.
            ensureLiveSyncJournalTable(connection)
        }
    }
    val MIGRATION_62_63: Migration = object : Migration(62, 63) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // This is the same table and indexes as ensureLiveSyncJournalTable. With IF NOT
            // EXISTS, the step changes nothing where MIGRATION_61_62 already created them.
            connection.executeSQL(
                """
                CREATE TABLE IF NOT EXISTS `live_sync_journal` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `source_id` INTEGER NOT NULL,
                    `source_type` TEXT NOT NULL,
                    `tag_id_at_source` TEXT NOT NULL,
                    `list_name` TEXT NOT NULL,
                    `list_kind` TEXT NOT NULL,
                    `write_kind` TEXT NOT NULL,
                    `run_kind` TEXT NOT NULL,
                    `before_json` TEXT,
                    `previous_name` TEXT,
                    `added_count` INTEGER NOT NULL,
                    `removed_count` INTEGER NOT NULL,
                    `moved_count` INTEGER NOT NULL,
                    `created_at_ms` INTEGER NOT NULL,
                    `reverted_at_ms` INTEGER
                )
                """.trimIndent(),
            )

            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS " +
                    "`index_live_sync_journal_source_id_tag_id_at_source` " +
                    "ON `live_sync_journal` (`source_id`, `tag_id_at_source`)",
            )

            connection.executeSQL(
                "CREATE INDEX IF NOT EXISTS `index_live_sync_journal_created_at_ms` " +
                    "ON `live_sync_journal` (`created_at_ms`)",
            )
        }
    }
    val MIGRATION_63_64: Migration = object : Migration(63, 64) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Replaces the last-added-at triggers with their current definitions.
            installPhaseOnePerformanceObjects(connection)
        }
    }
    val MIGRATION_64_65: Migration = object : Migration(64, 65) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Every existing folder first gets 'Folders' from the column default.
            connection.executeSQL(
                "ALTER TABLE library_folders ADD COLUMN library_group " +
                    "TEXT NOT NULL DEFAULT 'Folders'",
            )

            // Folders with source_type 0 are then sorted by kind: 'Playlist' gives 'Playlists' and
            // any other kind gives 'Albums'. Folders of other source types keep 'Folders'.
            connection.executeSQL(
                """
                UPDATE library_folders SET library_group =
                    CASE WHEN kind = 'Playlist' THEN 'Playlists' ELSE 'Albums' END
                WHERE source_type = 0
                """.trimIndent(),
            )
        }
    }

    /**
     * Lists the 64 migration objects, each one version step from 1 up to 65. A new step has to be
     * added to this array to be part of it.
     */
    val ALL: Array<Migration> = arrayOf(
        MIGRATION_1_2,
        MIGRATION_2_3,
        MIGRATION_3_4,
        MIGRATION_4_5,
        MIGRATION_5_6,
        MIGRATION_6_7,
        MIGRATION_7_8,
        MIGRATION_8_9,
        MIGRATION_9_10,
        MIGRATION_10_11,
        MIGRATION_11_12,
        MIGRATION_12_13,
        MIGRATION_13_14,
        MIGRATION_14_15,
        MIGRATION_15_16,
        MIGRATION_16_17,
        MIGRATION_17_18,
        MIGRATION_18_19,
        MIGRATION_19_20,
        MIGRATION_20_21,
        MIGRATION_21_22,
        MIGRATION_22_23,
        MIGRATION_23_24,
        MIGRATION_24_25,
        MIGRATION_25_26,
        MIGRATION_26_27,
        MIGRATION_27_28,
        MIGRATION_28_29,
        MIGRATION_29_30,
        MIGRATION_30_31,
        MIGRATION_31_32,
        MIGRATION_32_33,
        MIGRATION_33_34,
        MIGRATION_34_35,
        MIGRATION_35_36,
        MIGRATION_36_37,
        MIGRATION_37_38,
        MIGRATION_38_39,
        MIGRATION_39_40,
        MIGRATION_40_41,
        MIGRATION_41_42,
        MIGRATION_42_43,
        MIGRATION_43_44,
        MIGRATION_44_45,
        MIGRATION_45_46,
        MIGRATION_46_47,
        MIGRATION_47_48,
        MIGRATION_48_49,
        MIGRATION_49_50,
        MIGRATION_50_51,
        MIGRATION_51_52,
        MIGRATION_52_53,
        MIGRATION_53_54,
        MIGRATION_54_55,
        MIGRATION_55_56,
        MIGRATION_56_57,
        MIGRATION_57_58,
        MIGRATION_58_59,
        MIGRATION_59_60,
        MIGRATION_60_61,
        MIGRATION_61_62,
        MIGRATION_62_63,
        MIGRATION_63_64,
        MIGRATION_64_65,
    )

    /**
     * ensureRoomAnnotationIndexes runs these statements and roomAnnotationIndexNames parses them.
     * Every entry uses IF NOT EXISTS, so reruns skip names that already exist, and each entry must
     * keep a name starting with index_ for the parser to find.
     */
    internal val ROOM_ANNOTATION_INDEX_SQL: List<String> = listOf(
        "CREATE INDEX IF NOT EXISTS `index_sync_inbox_blocked_on` ON `sync_inbox` (`blocked_on_type`, `blocked_on_key`)",
        "CREATE INDEX IF NOT EXISTS `index_sync_inbox_entity` ON `sync_inbox` (`entity_type`, `entity_key`)",
        "CREATE INDEX IF NOT EXISTS `index_sync_sessions_source_id_status` ON `sync_sessions` (`source_id`, `status`)",
        "CREATE INDEX IF NOT EXISTS `index_source_track_playlist_positions_source_track_id` ON `source_track_playlist_positions` (`source_track_id`)",
        "CREATE INDEX IF NOT EXISTS `index_source_track_playlist_positions_tag_source_source_id_tag_id_at_source` ON `source_track_playlist_positions` (`tag_source`, `source_id`, `tag_id_at_source`)",
        "CREATE INDEX IF NOT EXISTS `index_source_track_playlist_positions_tag_source_source_id_tag_id_at_source_position_source_track_id` ON `source_track_playlist_positions` (`tag_source`, `source_id`, `tag_id_at_source`, `position`, `source_track_id`)",
        "CREATE INDEX IF NOT EXISTS `index_source_track_playlist_positions_source_track_id_added_at` ON `source_track_playlist_positions` (`source_track_id`, `added_at`)",
        "CREATE INDEX IF NOT EXISTS `index_source_track_playlist_positions_tag_source_source_id_tag_id_at_source_source_track_id_added_at` ON `source_track_playlist_positions` (`tag_source`, `source_id`, `tag_id_at_source`, `source_track_id`, `added_at`)",
        "CREATE INDEX IF NOT EXISTS `index_source_track_tags_source_track_id` ON `source_track_tags` (`source_track_id`)",
        "CREATE INDEX IF NOT EXISTS `index_source_track_tags_tag_source_source_id_tag_id_at_source` ON `source_track_tags` (`tag_source`, `source_id`, `tag_id_at_source`)",
        "CREATE INDEX IF NOT EXISTS `index_tracks_last_non_tangle_added_at_track_id` ON `tracks` (`last_non_tangle_added_at` DESC, `track_id` ASC)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_tracks_sync_id` ON `tracks` (`sync_id`)",
        "CREATE INDEX IF NOT EXISTS `index_tracks_title_norm` ON `tracks` (`title_norm`)",
        "CREATE INDEX IF NOT EXISTS `index_library_folders_source_id` ON `library_folders` (`source_id`)",
        "CREATE INDEX IF NOT EXISTS `index_library_folders_source_type_source_id_parent_folder_id_at_source` ON `library_folders` (`source_type`, `source_id`, `parent_folder_id_at_source`)",
        "CREATE INDEX IF NOT EXISTS `index_source_tracks_parent_track_id` ON `source_tracks` (`parent_track_id`)",
        "CREATE INDEX IF NOT EXISTS `index_source_tracks_source_type_id_at_source` ON `source_tracks` (`source_type`, `id_at_source`)",
        "CREATE INDEX IF NOT EXISTS `index_source_tracks_source_id` ON `source_tracks` (`source_id`)",
        "CREATE INDEX IF NOT EXISTS `index_source_tracks_album_id` ON `source_tracks` (`album_id`)",
        "CREATE INDEX IF NOT EXISTS `index_source_tracks_source_type_source_id_id_at_source` ON `source_tracks` (`source_type`, `source_id`, `id_at_source`)",
        "CREATE INDEX IF NOT EXISTS `index_capture_posts_user_status` ON `capture_posts` (`user_status`)",
        "CREATE INDEX IF NOT EXISTS `index_capture_posts_created_at` ON `capture_posts` (`created_at_ms`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_link_groups_uuid` ON `link_groups` (`uuid`)",
        "CREATE INDEX IF NOT EXISTS `index_tags_link_group_id` ON `tags` (`link_group_id`)",
        "CREATE INDEX IF NOT EXISTS `index_tags_source_id` ON `tags` (`source_id`)",
        "CREATE INDEX IF NOT EXISTS `index_tags_type` ON `tags` (`type`)",
        "CREATE INDEX IF NOT EXISTS `index_capture_extractions_post_id` ON `capture_extractions` (`post_id`)",
        "CREATE INDEX IF NOT EXISTS `index_capture_extractions_updated_at` ON `capture_extractions` (`updated_at_ms`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_outbox_entity_type_entity_key` ON `sync_outbox` (`entity_type`, `entity_key`)",
        "CREATE INDEX IF NOT EXISTS `index_album_sources_album_id` ON `album_sources` (`album_id`)",
        "CREATE INDEX IF NOT EXISTS `index_album_sources_source_id` ON `album_sources` (`source_id`)",
        "CREATE INDEX IF NOT EXISTS `index_album_sources_album_source_album_id_at_source` ON `album_sources` (`album_source`, `album_id_at_source`)",
        "CREATE INDEX IF NOT EXISTS `index_capture_match_hints_updated_at` ON `capture_match_hints` (`updated_at_ms`)",
        "CREATE INDEX IF NOT EXISTS `index_pending_track_matches_link_group_id` ON `pending_track_matches` (`link_group_id`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_album_merge_suggestions_album_id_a_album_id_b` ON `album_merge_suggestions` (`album_id_a`, `album_id_b`)",
        "CREATE INDEX IF NOT EXISTS `index_album_merge_suggestions_album_id_a` ON `album_merge_suggestions` (`album_id_a`)",
        "CREATE INDEX IF NOT EXISTS `index_album_merge_suggestions_album_id_b` ON `album_merge_suggestions` (`album_id_b`)",
        "CREATE INDEX IF NOT EXISTS `index_album_merge_suggestions_status` ON `album_merge_suggestions` (`status`)",
        "CREATE INDEX IF NOT EXISTS `index_capture_post_parses_parse_status` ON `capture_post_parses` (`parse_status`)",
        "CREATE INDEX IF NOT EXISTS `index_capture_post_parses_updated_at` ON `capture_post_parses` (`updated_at_ms`)",
        "CREATE INDEX IF NOT EXISTS `index_visibility_overrides_updated_at_ms` ON `visibility_overrides` (`updated_at_ms`)",
        "CREATE INDEX IF NOT EXISTS `index_capture_extraction_states_status` ON `capture_extraction_states` (`status`)",
        "CREATE INDEX IF NOT EXISTS `index_capture_extraction_states_updated_at` ON `capture_extraction_states` (`updated_at_ms`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_source_instances_sync_key` ON `source_instances` (`sync_key`)",
        "CREATE INDEX IF NOT EXISTS `index_source_default_tags_source_id` ON `source_default_tags` (`source_id`)",
        "CREATE INDEX IF NOT EXISTS `index_source_default_tags_tag_source_tag_source_id_tag_id_at_source` ON `source_default_tags` (`tag_source`, `tag_source_id`, `tag_id_at_source`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_albums_sync_id` ON `albums` (`sync_id`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_merge_suggestions_track_id_a_track_id_b` ON `merge_suggestions` (`track_id_a`, `track_id_b`)",
        "CREATE INDEX IF NOT EXISTS `index_merge_suggestions_status` ON `merge_suggestions` (`status`)",
        "CREATE INDEX IF NOT EXISTS `index_entity_metadata_entity_type_entity_id_source_source_id` ON `entity_metadata` (`entity_type`, `entity_id`, `source`, `source_id`)",
        "CREATE UNIQUE INDEX IF NOT EXISTS `index_entity_metadata_entity_type_entity_id_source_source_id_meta_key` ON `entity_metadata` (`entity_type`, `entity_id`, `source`, `source_id`, `meta_key`)",
        "CREATE INDEX IF NOT EXISTS `index_images_url` ON `images` (`url`)",
        "CREATE INDEX IF NOT EXISTS `index_images_path` ON `images` (`path`)",
    )

    /**
     * Takes the first lower-case index_ token in each statement. "CREATE INDEX" is upper case and
     * has no underscore, so the first match is the index name; the entry for tags(type), for
     * example, yields index_tags_type. A statement without such a token makes error() throw
     * IllegalStateException.
     */
    internal fun roomAnnotationIndexNames(): List<String> =
        ROOM_ANNOTATION_INDEX_SQL.map { sql ->
            Regex("""`?(index_[a-z0-9_]+)`?""")
                .find(sql)
                ?.groupValues
                ?.get(1)
                ?: error("Could not parse index name from $sql")
        }

    /**
     * Runs the statements in list order and tolerates only errors whose message mentions a missing
     * table or column, so indexes for absent tables are skipped. Any other failure, such as a
     * UNIQUE index meeting duplicate values, is rethrown and ends the migration. The check depends
     * on SQLite's error message text.
     */
    internal suspend fun ensureRoomAnnotationIndexes(connection: SQLiteConnection) {
        for (sql in ROOM_ANNOTATION_INDEX_SQL) {
            try {
                connection.executeSQL(sql)
            } catch (error: Throwable) {
                // A null message becomes empty, matches neither phrase and is therefore rethrown.
                val message = error.message.orEmpty()
                if ("no such table" !in message && "no such column" !in message) {
                    throw error
                }
            }
        }
    }

    // ── Performance objects ──────────────────────────────────────────────
    internal val LAST_NON_TANGLE_ADDED_AT_ROW_FILTER =
        "(stpp.tag_source != 'Tangle' OR (stpp.tag_source = 'Tangle' AND stpp.source_id = 0 AND stpp.tag_id_at_source IN (" +
            listOf("saved-from-search", "saved-from-capture", "saved-locally-at", "estimated-added-at").joinToString { "'$it'" } +
            ")))"

    /**
     * Keeps tracks.last_non_tangle_added_at equal to the latest added_at among the guard-passing
     * playlist positions of all source tracks that share the track as parent. Triggers recompute
     * the value rather than adjust it, so only their current definitions matter. Values already
     * stored are not backfilled here and change only when a trigger fires for that track.
     */
    internal suspend fun installPhaseOnePerformanceObjects(connection: SQLiteConnection) {
        connection.executeSQL(
            "CREATE TABLE IF NOT EXISTS last_non_tangle_added_at_suppress (id INTEGER PRIMARY KEY)",
        )
        // The filter text uses the alias stpp, so it only fits queries that alias
        // source_track_playlist_positions that way. It keeps rows from any tag_source other than
        // Tangle, plus Tangle rows with source_id 0 in the four listed lists. A NULL tag_source
        // fails both comparisons and is excluded.
        val guard = LAST_NON_TANGLE_ADDED_AT_ROW_FILTER

        // Emptying the table at install leaves the three playlist-position triggers active. While
        // any row exists in it, their WHEN clause is false and they do nothing.
        connection.executeSQL("DELETE FROM last_non_tangle_added_at_suppress")
        val suppressed = "NOT EXISTS (SELECT 1 FROM last_non_tangle_added_at_suppress)"

        val legacyTriggers = listOf(
            "update_track_last_non_tangle_added_at_after_playlist_position_insert",
            "update_track_last_non_tangle_added_at_after_playlist_position_update",
            "update_track_last_non_tangle_added_at_after_playlist_position_delete",
            "update_track_last_non_tangle_added_at_after_source_track_parent_update",
            "update_track_last_non_tangle_added_at_after_source_track_delete",
        )
        // Each trigger is dropped before the IF NOT EXISTS create, so every install replaces a
        // trigger of the same name instead of keeping an older body.
        for (trigger in legacyTriggers) {
            connection.executeSQL("DROP TRIGGER IF EXISTS $trigger")
        }

        // Orders tracks by last_non_tangle_added_at, newest first, with ascending track_id as the
        // tie-break.
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_tracks_last_non_tangle_added_at_track_id " +
                "ON tracks(last_non_tangle_added_at DESC, track_id ASC)",
        )
        // This index covers every column the trigger subqueries read from
        // source_track_playlist_positions: the three guard columns, source_track_id and added_at.
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "index_source_track_playlist_positions_tag_source_source_id_tag_id_at_source_source_track_id_added_at " +
                "ON source_track_playlist_positions(tag_source, source_id, tag_id_at_source, source_track_id, added_at)",
        )
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "index_source_track_playlist_positions_tag_source_source_id_tag_id_at_source_position_source_track_id " +
                "ON source_track_playlist_positions(tag_source, source_id, tag_id_at_source, position, source_track_id)",
        )

        // Recomputes the value for the parent of the inserted row's source track, taking MAX over
        // every qualifying position of that parent, so insertion order doesn't matter. If none
        // qualify, MAX gives NULL and the column is cleared. Example: positions added at 100
        // (tag_source 'X') and 300 (Tangle, source_id 0, list 'other') give 100, because the guard
        // drops the second.
        connection.executeSQL(
            """
            CREATE TRIGGER IF NOT EXISTS update_track_last_non_tangle_added_at_after_playlist_position_insert
            AFTER INSERT ON source_track_playlist_positions
            WHEN $suppressed
            BEGIN
                UPDATE tracks
                SET last_non_tangle_added_at = (
                    SELECT MAX(stpp.added_at)
                    FROM source_track_playlist_positions stpp
                    JOIN source_tracks st ON st.id = stpp.source_track_id
                    WHERE st.parent_track_id = (
                        SELECT parent_track_id FROM source_tracks WHERE id = NEW.source_track_id
                    )
                      AND $guard
                )
                WHERE track_id = (
                    SELECT parent_track_id FROM source_tracks WHERE id = NEW.source_track_id
                );
            END
            """.trimIndent(),
        )

        // Fires only when a listed column changes. It recomputes the parent behind
        // OLD.source_track_id and then the one behind NEW.source_track_id, because a moved
        // position leaves one track and joins another. When both resolve to the same track, the
        // second UPDATE repeats the first with the same result.
        connection.executeSQL(
            """
            CREATE TRIGGER IF NOT EXISTS update_track_last_non_tangle_added_at_after_playlist_position_update
            AFTER UPDATE OF source_track_id, tag_source, source_id, tag_id_at_source, position, added_at ON source_track_playlist_positions
            WHEN $suppressed
            BEGIN
                UPDATE tracks
                SET last_non_tangle_added_at = (
                    SELECT MAX(stpp.added_at)
                    FROM source_track_playlist_positions stpp
                    JOIN source_tracks st ON st.id = stpp.source_track_id
                    WHERE st.parent_track_id = (
                        SELECT parent_track_id FROM source_tracks WHERE id = OLD.source_track_id
                    )
                      AND $guard
                )
                WHERE track_id = (
                    SELECT parent_track_id FROM source_tracks WHERE id = OLD.source_track_id
                );

                UPDATE tracks
                SET last_non_tangle_added_at = (
                    SELECT MAX(stpp.added_at)
                    FROM source_track_playlist_positions stpp
                    JOIN source_tracks st ON st.id = stpp.source_track_id
                    WHERE st.parent_track_id = (
                        SELECT parent_track_id FROM source_tracks WHERE id = NEW.source_track_id
                    )
                      AND $guard
                )
                WHERE track_id = (
                    SELECT parent_track_id FROM source_tracks WHERE id = NEW.source_track_id
                );
            END
            """.trimIndent(),
        )

        // Once the row is deleted it no longer counts toward the MAX. The old parent falls back to
        // its next latest qualifying position, or to NULL if none is left.
        connection.executeSQL(
            """
            CREATE TRIGGER IF NOT EXISTS update_track_last_non_tangle_added_at_after_playlist_position_delete
            AFTER DELETE ON source_track_playlist_positions
            WHEN $suppressed
            BEGIN
                UPDATE tracks
                SET last_non_tangle_added_at = (
                    SELECT MAX(stpp.added_at)
                    FROM source_track_playlist_positions stpp
                    JOIN source_tracks st ON st.id = stpp.source_track_id
                    WHERE st.parent_track_id = (
                        SELECT parent_track_id FROM source_tracks WHERE id = OLD.source_track_id
                    )
                      AND $guard
                )
                WHERE track_id = (
                    SELECT parent_track_id FROM source_tracks WHERE id = OLD.source_track_id
                );
            END
            """.trimIndent(),
        )

        // This trigger has no WHEN clause, so the suppression table doesn't pause it. Reparenting
        // a source track moves all its positions, so both the old and the new parent are
        // recomputed. A NULL parent makes track_id = NULL match nothing, and that UPDATE does
        // nothing.
        connection.executeSQL(
            """
            CREATE TRIGGER IF NOT EXISTS update_track_last_non_tangle_added_at_after_source_track_parent_update
            AFTER UPDATE OF parent_track_id ON source_tracks
            BEGIN
                UPDATE tracks
                SET last_non_tangle_added_at = (
                    SELECT MAX(stpp.added_at)
                    FROM source_track_playlist_positions stpp
                    JOIN source_tracks st ON st.id = stpp.source_track_id
                    WHERE st.parent_track_id = OLD.parent_track_id
                      AND $guard
                )
                WHERE track_id = OLD.parent_track_id;

                UPDATE tracks
                SET last_non_tangle_added_at = (
                    SELECT MAX(stpp.added_at)
                    FROM source_track_playlist_positions stpp
                    JOIN source_tracks st ON st.id = stpp.source_track_id
                    WHERE st.parent_track_id = NEW.parent_track_id
                      AND $guard
                )
                WHERE track_id = NEW.parent_track_id;
            END
            """.trimIndent(),
        )

        // This trigger is also unsuppressed. Once the source_tracks row is gone, the join drops
        // its positions even if they still exist in source_track_playlist_positions, so the old
        // parent is recomputed without them.
        connection.executeSQL(
            """
            CREATE TRIGGER IF NOT EXISTS update_track_last_non_tangle_added_at_after_source_track_delete
            AFTER DELETE ON source_tracks
            BEGIN
                UPDATE tracks
                SET last_non_tangle_added_at = (
                    SELECT MAX(stpp.added_at)
                    FROM source_track_playlist_positions stpp
                    JOIN source_tracks st ON st.id = stpp.source_track_id
                    WHERE st.parent_track_id = OLD.parent_track_id
                      AND $guard
                )
                WHERE track_id = OLD.parent_track_id;
            END
            """.trimIndent(),
        )
    }

    // Inserts the Tangle source instance at id 0 if it is missing. When the
    // sync_key column exists, the row gets sync_key 'Tangle' and an empty
    // sync_key on an existing row is filled in.
    internal suspend fun seedTangleSourceInstance(connection: SQLiteConnection) {
        // Naming sync_key in the INSERT would fail on a source_instances table that lacks the
        // column, so its presence is checked first.
        val hasSyncKey = hasColumn(connection, "source_instances", "sync_key")
        if (!hasSyncKey) {
            connection.executeSQL(
                "INSERT OR IGNORE INTO source_instances " +
                    "(id, type, status, pending_changes) " +
                    "VALUES (0, 'Tangle', 'Active', 0)",
            )
            return
        }
        connection.executeSQL(
            "INSERT OR IGNORE INTO source_instances " +
                "(id, type, sync_key, status, pending_changes) " +
                "VALUES (0, 'Tangle', 'Tangle', 'Active', 0)",
        )
        // Only an empty string is replaced. A row at id 0 whose sync_key is NULL keeps NULL,
        // because INSERT OR IGNORE above left the existing row untouched.
        connection.executeSQL(
            "UPDATE source_instances SET sync_key = 'Tangle' " +
                "WHERE id = 0 AND sync_key = ''",
        )
    }

    internal suspend fun hasColumn(connection: SQLiteConnection, tableName: String, columnName: String): Boolean {
        val statement: SQLiteStatement = connection.prepare("PRAGMA table_info($tableName)")
        try {
            while (statement.step()) {
                val name = statement.getText(1)
                if (name == columnName) return true
            }
        } finally {
            statement.close()
        }
        return false
    }

    /**
     * Holds one row per (entity_type, entity_key); a plain INSERT of an existing pair fails on the
     * primary key.
     */
    internal suspend fun createSyncRebaselineLocalEditsTable(connection: SQLiteConnection) {
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS sync_rebaseline_local_edits (
                entity_type TEXT NOT NULL,
                entity_key TEXT NOT NULL,
                payload_json TEXT NOT NULL,
                updated_at_ms INTEGER NOT NULL,
                writer_device_id TEXT NOT NULL,
                PRIMARY KEY(entity_type, entity_key)
            )
            """.trimIndent(),
        )
    }

    @JvmName("hasTableOn")
    internal suspend fun hasTable(connection: SQLiteConnection, tableName: String): Boolean = connection.hasTable(tableName)

    /**
     * Counts sqlite_master rows of type 'table' with exactly this name, so a view or index of the
     * same name doesn't count. COUNT(*) always returns one row, so the result of step() is not
     * checked.
     */
    internal suspend fun SQLiteConnection.hasTable(tableName: String): Boolean {
        val statement = prepare(
            "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
        )
        statement.bindText(1, tableName)
        statement.step()
        val exists = statement.getLong(0) > 0
        statement.close()
        return exists
    }

    /**
     * Both CREATE TABLE statements use IF NOT EXISTS. Where MIGRATION_24_25 and MIGRATION_25_26
     * already made these tables, their definitions stay in place, including target_source_type
     * INTEGER and the status, confidence and stopped defaults.
     */
    internal suspend fun ensurePendingTrackMatchTables(connection: SQLiteConnection) {
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS pending_track_matches (
                track_id INTEGER NOT NULL,
                target_source_type TEXT NOT NULL,
                target_source_id INTEGER NOT NULL,
                link_group_id INTEGER,
                target_tag_id_at_source TEXT,
                status TEXT NOT NULL,
                confidence INTEGER,
                from_id_map INTEGER NOT NULL,
                found_json TEXT,
                rejected_json TEXT,
                queries_json TEXT,
                miss_id TEXT,
                store_offers_json TEXT,
                updated_at_ms INTEGER NOT NULL,
                PRIMARY KEY(track_id, target_source_id)
            )
            """.trimIndent(),
        )
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_pending_track_matches_link_group_id " +
                "ON pending_track_matches(link_group_id)",
        )

        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS combine_match_jobs (
                link_group_id INTEGER NOT NULL PRIMARY KEY,
                stopped INTEGER NOT NULL,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * visibility_overrides is created before the entity_metadata check so that it exists even when
     * there is no metadata. Duplicates are removed before the unique index is rebuilt, because
     * building it over duplicate keys fails. The copy runs last, mapping Track metadata to kind
     * Track and Tag metadata to kind List.
     */
    internal suspend fun ensureEntityMetadataV37Schema(connection: SQLiteConnection) {
        ensureVisibilityOverridesTable(connection)
        val hasTable = connection.hasTable("entity_metadata")
        if (!hasTable) return

        dedupeEntityMetadata(connection)
        ensureEntityMetadataNaturalKeyUniqueIndex(connection)
        migrateUserOverrideMetadata(connection, metadataEntityType = "Track", overrideEntityKind = "Track")
        migrateUserOverrideMetadata(connection, metadataEntityType = "Tag", overrideEntityKind = "List")
    }

    /**
     * Deletes every row for which a row with the same entity_type, entity_id, source, source_id
     * and meta_key has a higher id, so the highest id per key survives; ids 3, 5 and 9 with one
     * key lose 3 and 5. IFNULL(..., -1) makes NULL source_ids match each other, which plain =
     * would not, and a stored -1 is grouped with NULL.
     */
    private suspend fun dedupeEntityMetadata(connection: SQLiteConnection) {
        connection.executeSQL(
            """
            DELETE FROM entity_metadata
            WHERE EXISTS (
                SELECT 1 FROM entity_metadata newer
                WHERE newer.entity_type = entity_metadata.entity_type
                  AND newer.entity_id = entity_metadata.entity_id
                  AND newer.source = entity_metadata.source
                  AND IFNULL(newer.source_id, -1) = IFNULL(entity_metadata.source_id, -1)
                  AND newer.meta_key = entity_metadata.meta_key
                  AND newer.id > entity_metadata.id
            )
            """.trimIndent(),
        )
    }

    /**
     * The index is dropped and then created without IF NOT EXISTS, so an index of this name built
     * with other columns is replaced rather than kept.
     */
    private suspend fun ensureEntityMetadataNaturalKeyUniqueIndex(connection: SQLiteConnection) {
        connection.executeSQL(
            "DROP INDEX IF EXISTS index_entity_metadata_entity_type_entity_id_source_source_id_meta_key",
        )
        connection.executeSQL(
            "CREATE UNIQUE INDEX index_entity_metadata_entity_type_entity_id_source_source_id_meta_key\n" +
                "ON entity_metadata (entity_type, entity_id, source, source_id, meta_key)",
        )
    }

    /**
     * Creates the visibility_overrides table if it does not exist.
     */
    internal suspend fun ensureVisibilityOverridesTable(connection: SQLiteConnection) {
        // The primary key allows one override per entity kind, source type, source id and
        // source-side entity id.
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS visibility_overrides (
                entity_kind TEXT NOT NULL,
                source_type TEXT NOT NULL,
                source_id INTEGER NOT NULL,
                entity_id_at_source TEXT NOT NULL,
                user_override TEXT NOT NULL,
                PRIMARY KEY (entity_kind, source_type, source_id, entity_id_at_source)
            )
            """.trimIndent(),
        )
    }

    /**
     * Copies visibility choices from entity_metadata into visibility_overrides in two passes,
     * writing entity_id as entity_id_at_source and source as source_type. Rows without a source_id
     * are skipped because the target column is NOT NULL. Both type arguments are spliced into the
     * SQL as quoted literals, so they must not contain a single quote.
     */
    private suspend fun migrateUserOverrideMetadata(
        connection: SQLiteConnection,
        metadataEntityType: String,
        overrideEntityKind: String,
    ) {
        // Explicit override values are copied first, and INSERT OR IGNORE makes later rows with
        // the same key lose. For example, an entity with user_visibility_override 'ForceShown' and
        // user_hidden 'TRUE' ends as ForceShown.
        connection.executeSQL(
            """
            INSERT OR IGNORE INTO visibility_overrides (
                entity_kind,
                source_type,
                source_id,
                entity_id_at_source,
                user_override
            )
            SELECT
                '$overrideEntityKind',
                em.source,
                em.source_id,
                em.entity_id,
                em.meta_value
            FROM entity_metadata em
            WHERE em.entity_type = '$metadataEntityType'
              AND em.meta_key = 'user_visibility_override'
              AND em.source_id IS NOT NULL
              AND em.meta_value IN ('ForceHidden', 'ForceShown')
            """.trimIndent(),
        )
        // Through LOWER, user_hidden matches 'true' in any letter case and maps to ForceHidden;
        // any other value is not copied.
        connection.executeSQL(
            """
            INSERT OR IGNORE INTO visibility_overrides (
                entity_kind,
                source_type,
                source_id,
                entity_id_at_source,
                user_override
            )
            SELECT
                '$overrideEntityKind',
                em.source,
                em.source_id,
                em.entity_id,
                'ForceHidden'
            FROM entity_metadata em
            WHERE em.entity_type = '$metadataEntityType'
              AND em.meta_key = 'user_hidden'
              AND LOWER(em.meta_value) = 'true'
              AND em.source_id IS NOT NULL
            """.trimIndent(),
        )
    }

    /**
     * Creates the journal table and its two indexes only where missing, with backticked names as
     * in ROOM_ANNOTATION_INDEX_SQL.
     */
    internal suspend fun ensureLiveSyncJournalTable(connection: SQLiteConnection) {
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS `live_sync_journal` (
                `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `source_id` INTEGER NOT NULL,
                `source_type` TEXT NOT NULL,
                `tag_id_at_source` TEXT NOT NULL,
                `list_name` TEXT NOT NULL,
                `list_kind` TEXT NOT NULL,
                `write_kind` TEXT NOT NULL,
                `run_kind` TEXT NOT NULL,
                `before_json` TEXT,
                `previous_name` TEXT,
                `added_count` INTEGER NOT NULL,
                `removed_count` INTEGER NOT NULL,
                `moved_count` INTEGER NOT NULL,
                `created_at_ms` INTEGER NOT NULL,
                `reverted_at_ms` INTEGER
            )
            """.trimIndent(),
        )
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS `index_live_sync_journal_source_id_tag_id_at_source` " +
                "ON `live_sync_journal` (`source_id`, `tag_id_at_source`)",
        )
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS `index_live_sync_journal_created_at_ms` " +
                "ON `live_sync_journal` (`created_at_ms`)",
        )
    }

    /**
     * installDirtyTrackingObjects gives each of these tables insert and update triggers. Names
     * absent from the database are skipped, so a table created later gets its triggers only when
     * the installer runs again.
     */
    internal val DIRTY_TRACKED_TABLES: List<String> = listOf(
        "source_instances",
        "library_folders",
        "tags",
        "visibility_overrides",
        "snapshots",
        "tracks",
        "source_tracks",
        "source_track_tags",
        "source_track_playlist_positions",
        "link_groups",
        "albums",
        "album_sources",
        "track_albums",
        "artists",
        "track_artists",
        "genres",
        "track_genres",
        "images",
        "saved_filters",
        "source_default_tags",
        "capture_posts",
        "capture_extraction_states",
        "track_split_pairs",
    )

    /**
     * Installs the dirty-row tracking layer: AFTER insert/update triggers on every
     * existing tracked table that record `(tbl, row_id, seq)` in `collection_dirty`,
     * and `entity_metadata` triggers that mark the matching `source_tracks` and
     * `tags` rows. Triggers are skipped while `collection_dirty_suppress` has rows.
     */
    internal suspend fun installDirtyTrackingObjects(connection: SQLiteConnection) {
        // collection_dirty is not created here. It must already exist, with a unique constraint on
        // (tbl, row_id) for the ON CONFLICT clauses below.
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_collection_dirty_seq ON collection_dirty (seq)",
        )
        connection.executeSQL(
            "CREATE TABLE IF NOT EXISTS collection_dirty_suppress (id INTEGER PRIMARY KEY)",
        )
        // Clearing the suppress table means the triggers are active once they are installed.
        connection.executeSQL("DELETE FROM collection_dirty_suppress")

        val suppressed = "NOT EXISTS (SELECT 1 FROM collection_dirty_suppress)"
        // Each marked row gets one more than the current maximum seq: 1 on an empty table, or 42
        // when the highest is 41.
        val dirtySeqExpr =
            "(SELECT COALESCE(MAX(seq), 0) + 1 FROM collection_dirty)"

        // Tables that don't exist at this point get no triggers.
        for (table in DIRTY_TRACKED_TABLES.filter { connection.hasTable(it) }) {
            for (opKind in listOf("insert", "update")) {
                val triggerName = "collection_dirty_${table}_$opKind"
                // The trigger is dropped first because CREATE TRIGGER below has no IF NOT EXISTS,
                // so a rerun replaces its body. Only inserts and updates are tracked; deleting a
                // row from these tables adds nothing to collection_dirty.
                connection.executeSQL("DROP TRIGGER IF EXISTS $triggerName")
                // ON CONFLICT keeps one row per (tbl, row_id) and moves it to the new seq. A row
                // changed three times therefore appears once, at its latest seq.
                connection.executeSQL(
                    "CREATE TRIGGER $triggerName AFTER ${opKind.uppercase()} ON $table WHEN $suppressed" +
                        " BEGIN INSERT INTO collection_dirty (tbl, row_id, seq) VALUES ('$table', NEW.rowid, $dirtySeqExpr)" +
                        " ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq; END",
                )
            }
        }

        // The entity_metadata triggers read source_tracks and tags, so they are created only when
        // all three tables exist. The DROP below still runs for every kind, so no stale trigger
        // stays behind when one of the tables is missing.
        val spRelationSync =
            connection.hasTable("entity_metadata") &&
                connection.hasTable("source_tracks") &&
                connection.hasTable("tags")
        for (opKind in listOf("insert", "update", "delete")) {
            val triggerName = "collection_dirty_entity_metadata_$opKind"
            connection.executeSQL("DROP TRIGGER IF EXISTS $triggerName")
            if (!spRelationSync) continue
            // A delete trigger only has OLD, while insert and update triggers use NEW.
            val ref = if (opKind == "delete") "OLD" else "NEW"
            // Marks the source_tracks row whose source_id, source_type and id_at_source match a
            // Track metadata row, or the tags row matching a Tag metadata row. Each INSERT's WHERE
            // tests entity_type, so only one of the two can add rows for a given metadata row.
            connection.executeSQL(
                """
                CREATE TRIGGER $triggerName AFTER ${opKind.uppercase()} ON entity_metadata WHEN $suppressed BEGIN
                    INSERT INTO collection_dirty (tbl, row_id, seq)
                    SELECT 'source_tracks', st.rowid, $dirtySeqExpr FROM source_tracks st
                    WHERE $ref.entity_type = 'Track' AND st.source_id = $ref.source_id
                      AND st.source_type = $ref.source AND st.id_at_source = $ref.entity_id
                    ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq;
                    INSERT INTO collection_dirty (tbl, row_id, seq)
                    SELECT 'tags', t.rowid, $dirtySeqExpr FROM tags t
                    WHERE $ref.entity_type = 'Tag' AND t.source_id = $ref.source_id
                      AND t.tag_source = $ref.source AND t.tag_id_at_source = $ref.entity_id
                    ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq;
                END
                """.trimIndent(),
            )
        }
    }

    /**
     * Keeps sync_digest holding, per (scope, entity_type), the row count and the sums of digest_h1
     * and digest_h2 over sync_meta rows that are not deleted and have a digest_h1. Triggers adjust
     * the totals on each change, and the function ends by recomputing them from scratch.
     * sync_digest and sync_meta must exist, and sync_digest needs a unique key on (scope,
     * entity_type) for the upsert.
     */
    internal suspend fun installLedgerDigestObjects(connection: SQLiteConnection) {
        // Builds the statement that adds one row's hashes. The WHERE keeps deleted or unplaced
        // rows out, so such a row adds nothing. A new (scope, entity_type) pair is inserted with
        // count 1; an existing one has the values added to it.
        fun add(ref: String) =
            """
                INSERT INTO sync_digest (scope, entity_type, row_count, sum_h1, sum_h2)
                SELECT $ref.digest_scope, $ref.entity_type, 1, $ref.digest_h1, $ref.digest_h2
                WHERE $ref.deleted = 0 AND $ref.digest_h1 IS NOT NULL
                ON CONFLICT (scope, entity_type) DO UPDATE SET
                    row_count = row_count + 1,
                    sum_h1 = sum_h1 + excluded.sum_h1,
                    sum_h2 = sum_h2 + excluded.sum_h2;
            """.trimIndent()

        // This mirrors add, removing one row's contribution under the same condition. A total that
        // reaches zero keeps its sync_digest row with count 0 instead of deleting it.
        fun subtract(ref: String) =
            """
                UPDATE sync_digest SET
                    row_count = row_count - 1,
                    sum_h1 = sum_h1 - $ref.digest_h1,
                    sum_h2 = sum_h2 - $ref.digest_h2
                WHERE $ref.deleted = 0 AND $ref.digest_h1 IS NOT NULL
                  AND scope = $ref.digest_scope AND entity_type = $ref.entity_type;
            """.trimIndent()

        // These triggers are dropped first because the CREATE TRIGGER statements below have no IF
        // NOT EXISTS.
        for (trigger in listOf("sync_meta_digest_insert", "sync_meta_digest_update", "sync_meta_digest_delete")) {
            connection.executeSQL("DROP TRIGGER IF EXISTS $trigger")
        }
        // The partial index covers only placed rows, matching placedCond apart from deleted; the
        // second index covers live rows still waiting for a digest.
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_sync_meta_digest " +
                "ON sync_meta (entity_type, digest_scope, digest_bucket) " +
                "WHERE digest_h1 IS NOT NULL",
        )
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_sync_meta_digest_unplaced " +
                "ON sync_meta (entity_type) WHERE deleted = 0 AND digest_h1 IS NULL",
        )

        val placedCond = "deleted = 0 AND digest_h1 IS NOT NULL"

        connection.executeSQL(
            "CREATE TRIGGER sync_meta_digest_insert AFTER INSERT ON sync_meta BEGIN\n" +
                add("NEW") + "\nEND",
        )
        // An update subtracts the OLD row and then adds the NEW one, which also covers a row
        // moving scope or becoming deleted. Example: a scope with rows of h1 5 and 7 has count 2
        // and sum 12. Changing 7 to 9 first gives count 1 and sum 5, then count 2 and sum 14.
        connection.executeSQL(
            "CREATE TRIGGER sync_meta_digest_update AFTER UPDATE ON sync_meta BEGIN\n" +
                subtract("OLD") + "\n" + add("NEW") + "\nEND",
        )
        connection.executeSQL(
            "CREATE TRIGGER sync_meta_digest_delete AFTER DELETE ON sync_meta BEGIN\n" +
                subtract("OLD") + "\nEND",
        )

        // The old totals are discarded and rebuilt with placedCond, the same test the triggers
        // use, so later trigger deltas start from matching figures.
        connection.executeSQL("DELETE FROM sync_digest")
        connection.executeSQL(
            """
            INSERT INTO sync_digest (scope, entity_type, row_count, sum_h1, sum_h2)
            SELECT digest_scope, entity_type, COUNT(*), SUM(digest_h1), SUM(digest_h2)
            FROM sync_meta WHERE $placedCond
            GROUP BY digest_scope, entity_type
            """.trimIndent(),
        )
    }

    // Creates sync_inbox with its quarantine columns and indexes if it does not exist.
    internal suspend fun ensureSyncInboxTable(connection: SQLiteConnection) {
        // The columns and index names match MIGRATION_8_9 and ROOM_ANNOTATION_INDEX_SQL, so
        // creating them again by name is a no-op.
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS sync_inbox (
                server_seq INTEGER NOT NULL,
                entity_type TEXT NOT NULL,
                entity_key TEXT NOT NULL,
                payload_json TEXT NOT NULL,
                deleted INTEGER NOT NULL,
                updated_at_ms INTEGER NOT NULL,
                writer_device_id TEXT NOT NULL,
                received_at_ms INTEGER NOT NULL,
                blocked_on_type TEXT,
                blocked_on_key TEXT,
                attempt_count INTEGER NOT NULL DEFAULT 0,
                first_deferred_at_ms INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (server_seq)
            )
            """.trimIndent(),
        )
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_sync_inbox_blocked_on " +
                "ON sync_inbox(blocked_on_type, blocked_on_key)",
        )
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_sync_inbox_entity " +
                "ON sync_inbox(entity_type, entity_key)",
        )
    }

    /**
     * Each column is added only when hasColumn reports it missing, because ADD COLUMN with an
     * existing name fails. The NOT NULL columns carry DEFAULT 0, which ADD COLUMN needs for a NOT
     * NULL column and which fills existing rows.
     */
    internal suspend fun ensureSyncInboxQuarantineColumns(connection: SQLiteConnection) {
        if (!connection.hasTable("sync_inbox")) {
            // A missing table is created whole, already with these columns, so the per-column
            // checks are not needed.
            ensureSyncInboxTable(connection)
            return
        }
        if (!hasColumn(connection, "sync_inbox", "blocked_on_type")) {
            connection.executeSQL("ALTER TABLE sync_inbox ADD COLUMN blocked_on_type TEXT")
        }
        if (!hasColumn(connection, "sync_inbox", "blocked_on_key")) {
            connection.executeSQL("ALTER TABLE sync_inbox ADD COLUMN blocked_on_key TEXT")
        }
        if (!hasColumn(connection, "sync_inbox", "attempt_count")) {
            connection.executeSQL(
                "ALTER TABLE sync_inbox ADD COLUMN attempt_count INTEGER NOT NULL DEFAULT 0",
            )
        }
        if (!hasColumn(connection, "sync_inbox", "first_deferred_at_ms")) {
            connection.executeSQL(
                "ALTER TABLE sync_inbox ADD COLUMN first_deferred_at_ms INTEGER NOT NULL DEFAULT 0",
            )
        }
        // Both indexes are created whether or not any column was added, so a table that already
        // had the columns still gets them.
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_sync_inbox_blocked_on " +
                "ON sync_inbox(blocked_on_type, blocked_on_key)",
        )
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_sync_inbox_entity " +
                "ON sync_inbox(entity_type, entity_key)",
        )
    }

    /**
     * Rebuilds a sync_inbox table that lacks received_at_ms. Existing rows are
     * copied with received_at_ms, attempt_count and first_deferred_at_ms set to 0
     * and no blocked_on_* values.
     */
    internal suspend fun rebuildSyncInboxIfLegacySchema(connection: SQLiteConnection) {
        // Returns when there is no sync_inbox or it already has received_at_ms, so the rebuild
        // happens at most once.
        if (!connection.hasTable("sync_inbox")) return
        if (hasColumn(connection, "sync_inbox", "received_at_ms")) return

        // The new table is created without IF NOT EXISTS, so a leftover sync_inbox_new stops the
        // rebuild with an error.
        connection.executeSQL(
            """
            CREATE TABLE sync_inbox_new (
                server_seq INTEGER NOT NULL,
                entity_type TEXT NOT NULL,
                entity_key TEXT NOT NULL,
                payload_json TEXT NOT NULL,
                deleted INTEGER NOT NULL,
                updated_at_ms INTEGER NOT NULL,
                writer_device_id TEXT NOT NULL,
                received_at_ms INTEGER NOT NULL,
                blocked_on_type TEXT,
                blocked_on_key TEXT,
                attempt_count INTEGER NOT NULL DEFAULT 0,
                first_deferred_at_ms INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (server_seq)
            )
            """.trimIndent(),
        )
        // INSERT OR IGNORE keeps the first row copied for each server_seq and skips later rows
        // with the same value. The old table must supply the seven columns read here.
        connection.executeSQL(
            """
            INSERT OR IGNORE INTO sync_inbox_new (
                server_seq,
                entity_type,
                entity_key,
                payload_json,
                deleted,
                updated_at_ms,
                writer_device_id,
                received_at_ms,
                blocked_on_type,
                blocked_on_key,
                attempt_count,
                first_deferred_at_ms
            )
            SELECT
                server_seq,
                entity_type,
                entity_key,
                payload_json,
                deleted,
                updated_at_ms,
                writer_device_id,
                0,
                NULL,
                NULL,
                0,
                0
            FROM sync_inbox
            """.trimIndent(),
        )
        // Dropping the old table also removes its indexes.
        connection.executeSQL("DROP TABLE sync_inbox")
        connection.executeSQL("ALTER TABLE sync_inbox_new RENAME TO sync_inbox")
        // The columns already exist at this point, so this call only re-creates the two indexes
        // lost with the drop.
        ensureSyncInboxQuarantineColumns(connection)
    }

    /**
     * Creates the album_sources table and its indexes if they do not exist.
     */
    internal suspend fun ensureAlbumSourcesTable(connection: SQLiteConnection) {
        // If album_sources already exists, for example from MIGRATION_19_20 with album_source
        // INTEGER, IF NOT EXISTS keeps that definition. The TEXT type here applies only to a newly
        // created table.
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS album_sources (
                album_id INTEGER NOT NULL,
                album_source TEXT NOT NULL,
                album_id_at_source TEXT NOT NULL,
                source_id INTEGER NOT NULL,
                PRIMARY KEY(album_id, album_source, album_id_at_source, source_id),
                FOREIGN KEY(album_id) REFERENCES albums(album_id) ON DELETE CASCADE,
                FOREIGN KEY(source_id) REFERENCES source_instances(id) ON DELETE CASCADE
            )
            """.trimIndent(),
        )
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_album_sources_source_id ON album_sources(source_id)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_album_sources_album_id ON album_sources(album_id)")
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_album_sources_album_source_album_id_at_source ON album_sources(album_source, album_id_at_source)",
        )
    }

    /**
     * Backfills album_sources from existing track_sources rows where track_source = 'Discogs'.
     * Uses track_albums to find the album of each track.
     */
    internal suspend fun backfillAlbumSourcesFromTrackSources(connection: SQLiteConnection) {
        // Returns early if either source table is missing. album_sources itself is not created
        // here and must already exist.
        if (!connection.hasTable("track_sources")) return
        if (!connection.hasTable("track_albums")) return

        // DISTINCT and OR IGNORE give one row per album, release and source id. Two tracks of
        // album 4 pointing at release 'r1' on source 2 give a single row (4, 'Discogs', 'r1', 2),
        // and rerunning adds nothing. An empty or NULL album_id_at_source is excluded, since NULL
        // != '' is not true.
        connection.executeSQL(
            """
            INSERT OR IGNORE INTO album_sources (album_id, album_source, album_id_at_source, source_id)
            SELECT DISTINCT ta.album_id, 'Discogs', ts.album_id_at_source, ts.source_id
            FROM track_sources ts
            JOIN track_albums ta ON ts.track_id = ta.track_id
            WHERE ts.track_source = 'Discogs'
              AND ts.album_id_at_source != ''
            """.trimIndent(),
        )
    }

    internal suspend fun cleanupDanglingAlbumSources(connection: SQLiteConnection) {
        // The table is ensured first so the DELETE always has a table to act on.
        ensureAlbumSourcesTable(connection)
        // A row is deleted when its album_id has no albums row or its source_id has no
        // source_instances row. For example, deleting album 4 removes its album_sources rows even
        // though source 2 remains.
        connection.executeSQL(
            "DELETE FROM album_sources WHERE NOT EXISTS (SELECT 1 FROM albums WHERE albums.album_id = album_sources.album_id)" +
                "    OR NOT EXISTS (SELECT 1 FROM source_instances WHERE source_instances.id = album_sources.source_id)",
        )
    }

    /**
     * Moves the pairs stored under LEGACY_TRACK_SPLIT_PAIRS_KEY into track_split_pairs, then
     * deletes the preference, so a second call finds nothing and returns. Lines that don't parse
     * are dropped along with the preference. All inserted pairs share one created_at_ms, taken
     * once from the system clock.
     */
    internal suspend fun moveLegacyTrackSplitPairs(connection: SQLiteConnection) {
        val statement = connection.prepare("SELECT pref_value FROM user_preferences WHERE pref_key = ?")
        val raw = try {
            statement.bindText(1, LEGACY_TRACK_SPLIT_PAIRS_KEY)
            // Returning from inside try still runs finally, so the statement is closed when the
            // key is absent.
            if (!statement.step()) return
            statement.getText(0)
        } finally {
            statement.close()
        }

        val now = Clock.System.now().toEpochMilliseconds()
        // Each pair arrives ordered by legacyTrackSplitPair, so "b|a" and "a|b" produce the same
        // values. INSERT OR IGNORE skips any pair that conflicts with a row already stored.
        raw.split("\n").mapNotNull { legacyTrackSplitPair(it) }.forEach { (identityA, identityB) ->
            val insert = connection.prepare(
                "INSERT OR IGNORE INTO track_split_pairs " +
                    "(identity_a, identity_b, created_at_ms) VALUES (?, ?, ?)",
            )
            try {
                insert.bindText(1, identityA)
                insert.bindText(2, identityB)
                insert.bindLong(3, now)
                insert.step()
            } finally {
                insert.close()
            }
        }

        // The preference is deleted only after every insert has run. If an insert throws, this
        // point is not reached and the preference remains.
        val delete = connection.prepare("DELETE FROM user_preferences WHERE pref_key = ?")
        try {
            delete.bindText(1, LEGACY_TRACK_SPLIT_PAIRS_KEY)
            delete.step()
        } finally {
            delete.close()
        }
    }

    // Splits a legacy "a|b" line at the first '|' where both sides look like
    // platform identities; returns the pair ordered lexicographically, or null.
    private fun legacyTrackSplitPair(line: String): Pair<String, String>? {
        // Tries each '|' from left to right until both sides match. Example: in "x:1|2|y:3" the
        // first '|' fails because "2|y:3" starts with a digit, and the second gives ("x:1|2",
        // "y:3"). A line with no valid split, including an empty line, returns null.
        for (split in line.indices) {
            if (line[split] != '|') continue
            val a = line.substring(0, split)
            val b = line.substring(split + 1)
            if (!PLATFORM_IDENTITY.matches(a) || !PLATFORM_IDENTITY.matches(b)) continue
            // <= compares strings by UTF-16 code units, so the ordering is case-sensitive: "Z:1"
            // sorts before "a:1".
            return if (a <= b) a to b else b to a
        }
        return null
    }
}
