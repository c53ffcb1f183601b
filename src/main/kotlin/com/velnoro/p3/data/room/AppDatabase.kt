package com.velnoro.p3.data.room

import androidx.room3.ColumnTypeConverters
import androidx.room3.ConstructedBy
import androidx.room3.Database
import androidx.room3.RoomDatabase
import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.app.data.preferences.UserPreferenceEntity
import com.velnoro.app.domain.filtering.DefaultFilter
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.filtering.SavedFilterEntity
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.EntityMetadata
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumMergeSuggestionDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.daos.CollectionDirtyDao
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.FlowFieldProjectionDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.LinkedTagTrackDao
import com.velnoro.p3.data.room.daos.LiveSyncJournalDao
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.ObservationClientStateDao
import com.velnoro.p3.data.room.daos.ObservationDeliveryReceiptDao
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.PendingTrackMatchDao
import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncDeadLetterDao
import com.velnoro.p3.data.room.daos.SyncDigestDao
import com.velnoro.p3.data.room.daos.SyncInboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.SyncRebaselineLocalEditDao
import com.velnoro.p3.data.room.daos.SyncSessionDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TagUsageStatsDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackColorDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.daos.TrackSplitPairDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.AlbumMergeSuggestionEntity
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import com.velnoro.p3.data.room.entities.CaptureMatchHintEntity
import com.velnoro.p3.data.room.entities.CapturePostEntity
import com.velnoro.p3.data.room.entities.CapturePostParseEntity
import com.velnoro.p3.data.room.entities.CollectionDirtyEntity
import com.velnoro.p3.data.room.entities.CombineMatchJobEntity
import com.velnoro.p3.data.room.entities.EntityAliasEntity
import com.velnoro.p3.data.room.entities.GenreEntity
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.LinkGroupEntity
import com.velnoro.p3.data.room.entities.LiveSyncJournalEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionEntity
import com.velnoro.p3.data.room.entities.ObservationClientStateEntity
import com.velnoro.p3.data.room.entities.ObservationDeliveryReceiptEntity
import com.velnoro.p3.data.room.entities.PendingTrackMatchEntity
import com.velnoro.p3.data.room.entities.SnapshotEntity
import com.velnoro.p3.data.room.entities.SourceDefaultTagEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SyncDeadLetterEntity
import com.velnoro.p3.data.room.entities.SyncDigestEntity
import com.velnoro.p3.data.room.entities.SyncInboxEntity
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import com.velnoro.p3.data.room.entities.SyncOutboxEntity
import com.velnoro.p3.data.room.entities.SyncRebaselineLocalEditEntity
import com.velnoro.p3.data.room.entities.SyncSessionEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagUsageStatsEntity
import com.velnoro.p3.data.room.entities.TrackAlbumEntity
import com.velnoro.p3.data.room.entities.TrackArtistEntity
import com.velnoro.p3.data.room.entities.TrackColorEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.entities.TrackGenreEntity
import com.velnoro.p3.data.room.entities.TrackSplitPairEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import java.util.concurrent.atomic.AtomicReference

/**
 * Room database holding the music catalog, sync state and capture evidence.
 */
@Database(
    entities = [
        // Catalog
        GenreEntity::class,
        ArtistEntity::class,
        ImageEntity::class,
        LinkGroupEntity::class,
        TagEntity::class,
        TrackEntity::class,
        // Relations
        TrackArtistEntity::class,
        TrackGenreEntity::class,
        // Preferences & Filters
        UserPreferenceEntity::class,
        SavedFilterEntity::class,
        // Metadata
        EntityMetadata::class,
        // Albums
        AlbumEntity::class,
        TrackAlbumEntity::class,
        AlbumSourceEntity::class,
        // Source Instances & Tag Mapping
        SourceInstanceEntity::class,
        SourceDefaultTagEntity::class,
        // Usage Stats & Snapshots
        TagUsageStatsEntity::class,
        SnapshotEntity::class,
        // Track colors
        TrackColorEntity::class,
        // Sync session history
        SyncSessionEntity::class,
        // Merge suggestions
        MergeSuggestionEntity::class,
        // Source tracks
        SourceTrackEntity::class,
        SourceTrackTagEntity::class,
        SourceTrackPlaylistPositionEntity::class,
        AlbumMergeSuggestionEntity::class,
        // Local-folder registry
        LibraryFolderEntity::class,
        // Name-variation registry and sync material
        EntityAliasEntity::class,
        SyncOutboxEntity::class,
        SyncMetaEntity::class,
        SyncDigestEntity::class,
        CollectionDirtyEntity::class,
        SyncInboxEntity::class,
        SyncDeadLetterEntity::class,
        SyncRebaselineLocalEditEntity::class,
        // Capture evidence
        CapturePostEntity::class,
        CapturePostParseEntity::class,
        CaptureExtractionEntity::class,
        CaptureExtractionStateEntity::class,
        CaptureMatchHintEntity::class,
        VisibilityOverrideEntity::class,
        ObservationDeliveryReceiptEntity::class,
        ObservationClientStateEntity::class,
        PendingTrackMatchEntity::class,
        CombineMatchJobEntity::class,
        TrackSplitPairEntity::class,
        // Per-write sync journal
        LiveSyncJournalEntity::class
    ],
    version = 65
)
@ColumnTypeConverters(Converters::class)
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {

    // Catalog
    abstract val trackDao: TrackDao
    // Room's generated subclass implements each abstract DAO property, so every DAO obtained here
    // is bound to this database instance.
    abstract val tagDao: TagDao
    abstract val linkGroupDao: LinkGroupDao
    abstract val imageDao: ImageDao
    abstract val artistDao: ArtistDao
    abstract val trackArtistDao: TrackArtistDao

    // Genres
    abstract val genreDao: GenreDao
    abstract val trackGenreDao: TrackGenreDao

    // Preferences & Filters
    abstract val savedFilterDao: SavedFilterDao
    abstract val metadataDao: EntityMetadataDao
    abstract val userPreferenceDao: PreferencesDao

    // Albums
    abstract val albumDao: AlbumDao
    abstract val trackAlbumDao: TrackAlbumDao
    abstract val albumSourceDao: AlbumSourceDao

    // Source Instances & Tag Mapping
    abstract val sourceInstanceDao: SourceInstanceDao
    abstract val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao

    // Usage Stats & Snapshots
    abstract val snapshotDao: SnapshotDao
    abstract val tagUsageStatsDao: TagUsageStatsDao

    // Track colors
    abstract val trackColorDao: TrackColorDao

    // Sync session history
    abstract val syncSessionDao: SyncSessionDao

    // Merge suggestions
    abstract val mergeSuggestionDao: MergeSuggestionDao

    // Source tracks
    abstract val sourceTrackDao: SourceTrackDao
    abstract val sourceTrackTagDao: SourceTrackTagDao
    abstract val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao
    abstract val libraryFolderDao: LibraryFolderDao

    // Stored flow projection side tables.
    abstract val flowFieldProjectionDao: FlowFieldProjectionDao

    // Sync: outbox, metadata, digest cache, inbox.
    abstract val outboxDao: OutboxDao
    abstract val syncMetaDao: SyncMetaDao
    abstract val syncDigestDao: SyncDigestDao
    abstract val collectionDirtyDao: CollectionDirtyDao
    abstract val syncInboxDao: SyncInboxDao
    abstract val syncDeadLetterDao: SyncDeadLetterDao
    abstract val syncRebaselineLocalEditDao: SyncRebaselineLocalEditDao

    // Name-variation registry.
    abstract val entityAliasDao: EntityAliasDao

    // Capture evidence.
    abstract val capturePostDao: CapturePostDao
    abstract val capturePostParseDao: CapturePostParseDao
    abstract val captureExtractionDao: CaptureExtractionDao
    abstract val captureExtractionStateDao: CaptureExtractionStateDao
    abstract val captureMatchHintDao: CaptureMatchHintDao
    abstract val pendingTrackMatchDao: PendingTrackMatchDao
    abstract val visibilityOverrideDao: VisibilityOverrideDao
    abstract val observationDeliveryReceiptDao: ObservationDeliveryReceiptDao
    abstract val observationClientStateDao: ObservationClientStateDao
    abstract val trackSplitPairDao: TrackSplitPairDao
    abstract val liveSyncJournalDao: LiveSyncJournalDao

    abstract val postMigrationDao: PostMigrationDao

    // Album merge suggestions
    abstract val albumMergeSuggestionDao: AlbumMergeSuggestionDao

    // Linked tag-track rows
    abstract val linkedTagTrackDao: LinkedTagTrackDao

    // Each database instance creates its own WritePriority when it is constructed, so the
    // singleton and each per-test instance never share one.
    val writePriority: WritePriority = WritePriority()

    companion object {
        // Holds the production singleton. It is null until the first successful get, and
        // resetInstance sets it back to null.
        private val INSTANCE = AtomicReference<AppDatabase?>(null)

        // The map of per-test instances, keyed by test name. A published map is replaced as a
        // whole and never changed in place. The LinkedHashMap type keeps creation order.
        private val testInstances = AtomicReference<Map<String, AppDatabase>>(LinkedHashMap())

        // The builder argument only matters while no instance exists. Once INSTANCE is set, every
        // later call returns that instance, and whatever builder it was given is never used.
        fun get(builder: androidx.room3.RoomDatabase.Builder<AppDatabase>): AppDatabase {
            // Fast path: an already-published instance is returned without touching the builder.
            INSTANCE.get()?.let { return it }
            val created = builder
                .addMigrations(*Migrations.ALL)
                .addCallback(DefaultFiltersSaver())
                .addCallback(PerformanceObjectsCreator())
                .build()
            // Only one racer can move INSTANCE from null to its own instance. For example, threads
            // A and B both see null and both build. A's compare-and-set succeeds and A gets its
            // own instance, while B's fails and B falls through to close its copy.
            if (INSTANCE.compareAndSet(null, created)) {
                return created
            }
            // Another caller won the race; drop this instance and use theirs.
            runCatching { created.close() }
            // Returns the winner's instance. The non-null assertion relies on INSTANCE still
            // holding that winner when it is read here.
            return INSTANCE.get()!!
        }

        // Repeated calls with the same testName return the same database. Different names get
        // separate instances, all of which are closed together by resetInstance.
        fun getForTest(testName: String, builder: androidx.room3.RoomDatabase.Builder<AppDatabase>): AppDatabase {
            // Copy-on-write retry loop: the published map is never changed in place, so readers
            // always see a whole map and a lost race simply retries.
            // Migrations and callbacks are added to the builder once, so a retry builds with the
            // same configuration.
            val configuredBuilder by lazy {
                // Because the delegate is lazy, the builder is configured only if an instance
                // actually has to be built. If the name is already present on the first pass, the
                // builder is never modified.
                builder
                    .addMigrations(*Migrations.ALL)
                    .addCallback(DefaultFiltersSaver())
                    .addCallback(PerformanceObjectsCreator())
            }
            // The loop ends in one of two ways: the name is found in the current map, or this
            // caller's compare-and-set publishes a map containing its new instance.
            while (true) {
                val current = testInstances.get()
                val existing = current[testName]
                if (existing != null) return existing

                // The instance is built before the compare-and-set, so a caller that loses the
                // race has to close a fully built database.
                val created = configuredBuilder.build()
                // toMutableMap produces a separate copy, so the map in current stays untouched for
                // concurrent readers and for the reference comparison below.
                val nextInstances = current.toMutableMap()
                nextInstances.put(testName, created)

                // The compare-and-set succeeds only if the published map is still the exact object
                // read into current. For example, tests "a" and "b" both read the empty map. "a"
                // publishes {a}, "b" fails, closes its instance, then retries and publishes {a,
                // b}.
                if (testInstances.compareAndSet(current, nextInstances)) {
                    return created
                } else {
                    // Errors from closing are swallowed so that the retry still happens. The next
                    // pass re-reads the map and may find the name already added by the winner.
                    runCatching { created.close() }
                }
            }
        }

        // Detaches both the singleton and all test instances, and only then closes them.
        fun resetInstance() {
            // getAndSet hands the old instance to exactly one caller, so two concurrent resets
            // never close the same singleton twice. Any get that follows builds a fresh database.
            val database = INSTANCE.getAndSet(null)
            if (database != null) {
                runCatching { database.close() }
            }
            // Swapping in an empty map first means that a getForTest call running concurrently
            // sees no stale entries. Each close is wrapped on its own, so one failure does not
            // leave the remaining instances open.
            val snapshot = testInstances.getAndSet(LinkedHashMap())
            snapshot.values.forEach { runCatching { it.close() } }
        }

        /**
         * Test-harness reset; same as [resetInstance].
         */
        fun resetForTests() = resetInstance()

        /**
         * Callback that saves default filters when the database is created.
         */
        class DefaultFiltersSaver : androidx.room3.RoomDatabase.Callback() {
            // Room invokes onCreate only when the database file is first created, not when an
            // existing database is upgraded through migrations. Each filter returned by
            // DefaultFilter.defaults() becomes one row in saved_filters.
            override suspend fun onCreate(connection: androidx.sqlite.SQLiteConnection) {
                super.onCreate(connection)
                // Each filter gets its own prepared statement, and use closes that statement even
                // if binding or stepping throws.
                DefaultFilter.defaults().forEach { filter ->
                    connection.prepare(
                        "INSERT INTO saved_filters (id, name, filter, is_default, ui_json) VALUES (?, ?, ?, ?, ?)"
                    ).use { stmt ->
                        stmt.bindText(1, filter.id)
                        stmt.bindText(2, filter.name)
                        stmt.bindText(3, filter.filter)
                        // The is_default column stores the boolean as an integer, 1 for true and 0
                        // for false.
                        stmt.bindLong(4, if (filter.isDefault) 1L else 0L)
                        // Seeded filters start with ui_json set to NULL.
                        stmt.bindNull(5)
                        // A single step executes the INSERT. Its return value is not checked.
                        stmt.step()
                    }
                }
            }
        }

        /**
         * Installs performance and sync helper objects on create and runs
         * PRAGMA optimize on open.
         */
        class PerformanceObjectsCreator : androidx.room3.RoomDatabase.Callback() {
            /**
             * This callback is registered after DefaultFiltersSaver on both build paths. Its
             * helpers receive the raw connection, not the Room database.
             */
            override suspend fun onCreate(connection: androidx.sqlite.SQLiteConnection) {
                super.onCreate(connection)
                // A newly created database runs no migrations, so these Migrations helpers are
                // called directly on the connection, in this order, as part of creation.
                Migrations.seedTangleSourceInstance(connection)
                Migrations.installPhaseOnePerformanceObjects(connection)
                Migrations.installLedgerDigestObjects(connection)
                Migrations.installDirtyTrackingObjects(connection)
                // Create any Room annotation indexes that migrations may have missed.
                Migrations.ensureRoomAnnotationIndexes(connection)
            }

            /**
             * onOpen runs on every open, including the first open right after onCreate.
             */
            override suspend fun onOpen(connection: androidx.sqlite.SQLiteConnection) {
                super.onOpen(connection)
                runCatching {
                    // The statement is stepped until step returns false, so every row it returns
                    // is consumed before use closes the statement.
                    connection.prepare("PRAGMA optimize=0x10002").use { statement ->
                        while (statement.step()) {
                            // drain statistics query rows
                        }
                    }
                }
            }
        }
    }
}
