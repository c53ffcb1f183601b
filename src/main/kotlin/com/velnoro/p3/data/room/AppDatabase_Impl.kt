/*
 * Connects the abstract AppDatabase to the Room runtime. It supplies the open delegate, an
 * invalidation tracker over a fixed list of table names, a clear-all operation over that same
 * list, each DAO's type converter needs, and one DAO implementation per abstract DAO property. A
 * caller reading a property such as trackDao goes through its Lazy field to a DAO_Impl built with
 * this database as its only argument. The Room base class calls createOpenDelegate and
 * createInvalidationTracker itself, and the delegate later calls initInvalidationTracker once a
 * connection is open. Adding a DAO or table means editing several lists here that have to stay in
 * step.
 */
package com.velnoro.p3.data.room

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.filtering.SavedFilterDao_Impl
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao_Impl
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumDao_Impl
import com.velnoro.p3.data.room.daos.AlbumMergeSuggestionDao
import com.velnoro.p3.data.room.daos.AlbumMergeSuggestionDao_Impl
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao_Impl
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.ArtistDao_Impl
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureExtractionDao_Impl
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao_Impl
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao_Impl
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostDao_Impl
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao_Impl
import com.velnoro.p3.data.room.daos.CollectionDirtyDao
import com.velnoro.p3.data.room.daos.CollectionDirtyDao_Impl
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.EntityAliasDao_Impl
import com.velnoro.p3.data.room.daos.FlowFieldProjectionDao
import com.velnoro.p3.data.room.daos.FlowFieldProjectionDao_Impl
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.GenreDao_Impl
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.ImageDao_Impl
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao_Impl
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.LinkGroupDao_Impl
import com.velnoro.p3.data.room.daos.LinkedTagTrackDao
import com.velnoro.p3.data.room.daos.LinkedTagTrackDao_Impl
import com.velnoro.p3.data.room.daos.LiveSyncJournalDao
import com.velnoro.p3.data.room.daos.LiveSyncJournalDao_Impl
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.MergeSuggestionDao_Impl
import com.velnoro.p3.data.room.daos.ObservationClientStateDao
import com.velnoro.p3.data.room.daos.ObservationClientStateDao_Impl
import com.velnoro.p3.data.room.daos.ObservationDeliveryReceiptDao
import com.velnoro.p3.data.room.daos.ObservationDeliveryReceiptDao_Impl
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.OutboxDao_Impl
import com.velnoro.p3.data.room.daos.PendingTrackMatchDao
import com.velnoro.p3.data.room.daos.PendingTrackMatchDao_Impl
import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.data.room.daos.PostMigrationDao_Impl
import com.velnoro.p3.data.room.daos.PreferencesDao_Impl
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SnapshotDao_Impl
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao_Impl
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao_Impl
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackDao_Impl
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao_Impl
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao_Impl
import com.velnoro.p3.data.room.daos.SyncDeadLetterDao
import com.velnoro.p3.data.room.daos.SyncDeadLetterDao_Impl
import com.velnoro.p3.data.room.daos.SyncDigestDao
import com.velnoro.p3.data.room.daos.SyncDigestDao_Impl
import com.velnoro.p3.data.room.daos.SyncInboxDao
import com.velnoro.p3.data.room.daos.SyncInboxDao_Impl
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.SyncMetaDao_Impl
import com.velnoro.p3.data.room.daos.SyncRebaselineLocalEditDao
import com.velnoro.p3.data.room.daos.SyncRebaselineLocalEditDao_Impl
import com.velnoro.p3.data.room.daos.SyncSessionDao
import com.velnoro.p3.data.room.daos.SyncSessionDao_Impl
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TagDao_Impl
import com.velnoro.p3.data.room.daos.TagUsageStatsDao
import com.velnoro.p3.data.room.daos.TagUsageStatsDao_Impl
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao_Impl
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackArtistDao_Impl
import com.velnoro.p3.data.room.daos.TrackColorDao
import com.velnoro.p3.data.room.daos.TrackColorDao_Impl
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackDao_Impl
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.daos.TrackGenreDao_Impl
import com.velnoro.p3.data.room.daos.TrackSplitPairDao
import com.velnoro.p3.data.room.daos.TrackSplitPairDao_Impl
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao_Impl
import kotlin.reflect.KClass

/**
 * Room implementation of [AppDatabase] (schema v65, see [AppDatabaseOpenDelegate]). Each DAO is
 * built on first use; Kotlin's default lazy is synchronized, so concurrent callers share one.
 */
@Suppress(names = ["RedundantVisibilityModifier", "LocalVariableName"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Every Lazy field below follows one pattern: the initializer passes this database to the DAO
   * implementation's constructor, and the matching override further down reads .value. No DAO is
   * constructed while this class is being initialized. Each constructor runs on whichever thread
   * first reads its property. A new DAO needs a field here, a getter override, and an entry keyed
   * by its interface in both converter maps.
   */
  private val _trackDao: Lazy<TrackDao> = lazy {
    TrackDao_Impl(this)
  }

  /**
   * Each field is a val, so the Lazy is never swapped out. A second AppDatabase_Impl builds its
   * own separate DAO instances, each tied to that second database object.
   */
  private val _tagDao: Lazy<TagDao> = lazy {
    TagDao_Impl(this)
  }

  /**
   * With Kotlin's synchronized lazy, a constructor that throws leaves the value unset. The
   * exception reaches the reader, and the next read of linkGroupDao runs the initializer again
   * instead of caching the failure.
   */
  private val _linkGroupDao: Lazy<LinkGroupDao> = lazy {
    LinkGroupDao_Impl(this)
  }

  private val _imageDao: Lazy<ImageDao> = lazy {
    ImageDao_Impl(this)
  }

  private val _artistDao: Lazy<ArtistDao> = lazy {
    ArtistDao_Impl(this)
  }

  private val _trackArtistDao: Lazy<TrackArtistDao> = lazy {
    TrackArtistDao_Impl(this)
  }

  private val _genreDao: Lazy<GenreDao> = lazy {
    GenreDao_Impl(this)
  }

  private val _trackGenreDao: Lazy<TrackGenreDao> = lazy {
    TrackGenreDao_Impl(this)
  }

  /**
   * The interface and its implementation both come from com.velnoro.p3.data.filtering rather than
   * the daos package. Only the import changes; the pattern is the same.
   */
  private val _savedFilterDao: Lazy<SavedFilterDao> = lazy {
    SavedFilterDao_Impl(this)
  }

  /**
   * The field and its property metadataDao do not share the type's name, which is
   * EntityMetadataDao. Search by type, not by property name, when tracing callers.
   */
  private val _metadataDao: Lazy<EntityMetadataDao> = lazy {
    EntityMetadataDao_Impl(this)
  }

  /**
   * The declared type is the PreferencesDao imported from com.velnoro.app.data.preferences, while
   * the implementation is imported from com.velnoro.p3.data.room.daos. Callers of
   * userPreferenceDao see only the interface type.
   */
  private val _userPreferenceDao: Lazy<PreferencesDao> = lazy {
    PreferencesDao_Impl(this)
  }

  private val _albumDao: Lazy<AlbumDao> = lazy {
    AlbumDao_Impl(this)
  }

  private val _trackAlbumDao: Lazy<TrackAlbumDao> = lazy {
    TrackAlbumDao_Impl(this)
  }

  private val _albumSourceDao: Lazy<AlbumSourceDao> = lazy {
    AlbumSourceDao_Impl(this)
  }

  /**
   * Like every other initializer, this one does no work beyond the constructor call. Nothing here
   * ties this DAO to any particular table name in the lists further down.
   */
  private val _sourceInstanceDao: Lazy<SourceInstanceDao> = lazy {
    SourceInstanceDao_Impl(this)
  }

  private val _sourceInstanceDefaultTagDao: Lazy<SourceInstanceDefaultTagDao> = lazy {
    SourceInstanceDefaultTagDao_Impl(this)
  }

  private val _snapshotDao: Lazy<SnapshotDao> = lazy {
    SnapshotDao_Impl(this)
  }

  private val _tagUsageStatsDao: Lazy<TagUsageStatsDao> = lazy {
    TagUsageStatsDao_Impl(this)
  }

  private val _trackColorDao: Lazy<TrackColorDao> = lazy {
    TrackColorDao_Impl(this)
  }

  private val _syncSessionDao: Lazy<SyncSessionDao> = lazy {
    SyncSessionDao_Impl(this)
  }

  private val _mergeSuggestionDao: Lazy<MergeSuggestionDao> = lazy {
    MergeSuggestionDao_Impl(this)
  }

  private val _sourceTrackDao: Lazy<SourceTrackDao> = lazy {
    SourceTrackDao_Impl(this)
  }

  private val _sourceTrackTagDao: Lazy<SourceTrackTagDao> = lazy {
    SourceTrackTagDao_Impl(this)
  }

  private val _sourceTrackPlaylistPositionDao: Lazy<SourceTrackPlaylistPositionDao> = lazy {
    SourceTrackPlaylistPositionDao_Impl(this)
  }

  private val _libraryFolderDao: Lazy<LibraryFolderDao> = lazy {
    LibraryFolderDao_Impl(this)
  }

  private val _flowFieldProjectionDao: Lazy<FlowFieldProjectionDao> = lazy {
    FlowFieldProjectionDao_Impl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  private val _syncMetaDao: Lazy<SyncMetaDao> = lazy {
    SyncMetaDao_Impl(this)
  }

  private val _syncDigestDao: Lazy<SyncDigestDao> = lazy {
    SyncDigestDao_Impl(this)
  }

  private val _collectionDirtyDao: Lazy<CollectionDirtyDao> = lazy {
    CollectionDirtyDao_Impl(this)
  }

  private val _syncInboxDao: Lazy<SyncInboxDao> = lazy {
    SyncInboxDao_Impl(this)
  }

  private val _syncDeadLetterDao: Lazy<SyncDeadLetterDao> = lazy {
    SyncDeadLetterDao_Impl(this)
  }

  private val _syncRebaselineLocalEditDao: Lazy<SyncRebaselineLocalEditDao> = lazy {
    SyncRebaselineLocalEditDao_Impl(this)
  }

  private val _entityAliasDao: Lazy<EntityAliasDao> = lazy {
    EntityAliasDao_Impl(this)
  }

  private val _capturePostDao: Lazy<CapturePostDao> = lazy {
    CapturePostDao_Impl(this)
  }

  private val _capturePostParseDao: Lazy<CapturePostParseDao> = lazy {
    CapturePostParseDao_Impl(this)
  }

  private val _captureExtractionDao: Lazy<CaptureExtractionDao> = lazy {
    CaptureExtractionDao_Impl(this)
  }

  private val _captureExtractionStateDao: Lazy<CaptureExtractionStateDao> = lazy {
    CaptureExtractionStateDao_Impl(this)
  }

  private val _captureMatchHintDao: Lazy<CaptureMatchHintDao> = lazy {
    CaptureMatchHintDao_Impl(this)
  }

  private val _pendingTrackMatchDao: Lazy<PendingTrackMatchDao> = lazy {
    PendingTrackMatchDao_Impl(this)
  }

  private val _visibilityOverrideDao: Lazy<VisibilityOverrideDao> = lazy {
    VisibilityOverrideDao_Impl(this)
  }

  private val _observationDeliveryReceiptDao: Lazy<ObservationDeliveryReceiptDao> = lazy {
    ObservationDeliveryReceiptDao_Impl(this)
  }

  private val _observationClientStateDao: Lazy<ObservationClientStateDao> = lazy {
    ObservationClientStateDao_Impl(this)
  }

  private val _trackSplitPairDao: Lazy<TrackSplitPairDao> = lazy {
    TrackSplitPairDao_Impl(this)
  }

  /**
   * Nothing in this class orders DAO construction. Reading liveSyncJournalDao before or after any
   * other DAO property builds the same kind of instance.
   */
  private val _liveSyncJournalDao: Lazy<LiveSyncJournalDao> = lazy {
    LiveSyncJournalDao_Impl(this)
  }

  private val _postMigrationDao: Lazy<PostMigrationDao> = lazy {
    PostMigrationDao_Impl(this)
  }

  private val _albumMergeSuggestionDao: Lazy<AlbumMergeSuggestionDao> = lazy {
    AlbumMergeSuggestionDao_Impl(this)
  }

  /**
   * This is the last Lazy field. The count of fields, 48, equals the number of entries in each
   * converter map and the number of DAO property overrides.
   */
  private val _linkedTagTrackDao: Lazy<LinkedTagTrackDao> = lazy {
    LinkedTagTrackDao_Impl(this)
  }

  /**
   * Room asks for the open delegate when it opens the database. Passing this lets the delegate
   * call back into initInvalidationTracker below.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate = AppDatabaseOpenDelegate(this)

  /**
   * Lets [AppDatabaseOpenDelegate], which is not a subclass, start change tracking on open.
   */
  internal suspend fun initInvalidationTracker(connection: SQLiteConnection) {
    // Forwards the open connection to the base class so the tracker can set up its tracking state
    // on that connection. It has to run after the connection exists and before observers rely on
    // change notifications.
    internalInitInvalidationTracker(connection)
  }

  /**
   * The Room base class calls this to build the single tracker for this database. The tracker then
   * checks observed table names against the list passed here.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty. No table is mapped to a shadow table and no view is mapped to the
    // tables it reads, so observers can only name the base tables passed below.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Room rejects an observer that names a table missing from this list. The same 46 names, in
    // the same order, appear in clearAllTables. The list is of tables, not DAOs, so it can include
    // names such as combine_match_jobs that no DAO property here is named after. For example, a
    // write to tracks marks the tracks entry invalid, and observers registered on tracks are
    // notified.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "genres", "artists", "images", "link_groups", "tags", "tracks", "track_artists", "track_genres", "user_preferences", "saved_filters", "entity_metadata", "albums", "track_albums", "album_sources", "source_instances", "source_default_tags", "tag_usage_stats", "snapshots", "track_colors", "sync_sessions", "merge_suggestions", "source_tracks", "source_track_tags", "source_track_playlist_positions", "album_merge_suggestions", "library_folders", "entity_aliases", "sync_outbox", "sync_meta", "sync_digest", "collection_dirty", "sync_inbox", "sync_dead_letter", "sync_rebaseline_local_edits", "capture_posts", "capture_post_parses", "capture_extractions", "capture_extraction_states", "capture_match_hints", "visibility_overrides", "observation_delivery_receipts", "observation_client_state", "pending_track_matches", "combine_match_jobs", "track_split_pairs", "live_sync_journal")
  }

  /**
   * Deletes the rows of every listed table through Room's performClear. The tables and schema
   * remain afterwards; only their rows are removed.
   */
  public override suspend fun clearAllTables() {
    // The true argument tells performClear that the schema has foreign keys, so their checks are
    // deferred until the clearing transaction ends. This lets tables be emptied in list order even
    // when a row in a later table still points at a row in an earlier one. Keep this list equal to
    // the tracker list so every cleared table is one the tracker knows.
    performClear(this, true, "genres", "artists", "images", "link_groups", "tags", "tracks", "track_artists", "track_genres", "user_preferences", "saved_filters", "entity_metadata", "albums", "track_albums", "album_sources", "source_instances", "source_default_tags", "tag_usage_stats", "snapshots", "track_colors", "sync_sessions", "merge_suggestions", "source_tracks", "source_track_tags", "source_track_playlist_positions", "album_merge_suggestions", "library_folders", "entity_aliases", "sync_outbox", "sync_meta", "sync_digest", "collection_dirty", "sync_inbox", "sync_dead_letter", "sync_rebaseline_local_edits", "capture_posts", "capture_post_parses", "capture_extractions", "capture_extraction_states", "capture_match_hints", "visibility_overrides", "observation_delivery_receipts", "observation_client_state", "pending_track_matches", "combine_match_jobs", "track_split_pairs", "live_sync_journal")
  }

  /**
   * Maps each DAO interface to the converter classes its column bindings need. Room checks these
   * against the type converters given to the builder and fails at startup when a required
   * converter instance is missing.
   */
  protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // A fresh map is built on each call. Keys are the interface classes, not the _Impl classes, so
    // a lookup by DAO type finds them.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each put reads a static accessor on the implementation. Every key is put exactly once, so no
    // entry overwrites another, and the order of puts has no effect on the result.
    _typeConvertersMap.put(TrackDao::class, TrackDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(TagDao::class, TagDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(LinkGroupDao::class, LinkGroupDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(ImageDao::class, ImageDao_Impl.getRequiredColumnConverters())
    // ArtistDao_Impl, LibraryFolderDao_Impl and SyncRebaselineLocalEditDao_Impl expose their list
    // as a property rather than a getter call. The stored value has the same list type either way.
    _typeConvertersMap.put(ArtistDao::class, ArtistDao_Impl.requiredColumnConverters)
    _typeConvertersMap.put(TrackArtistDao::class, TrackArtistDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(GenreDao::class, GenreDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(TrackGenreDao::class, TrackGenreDao_Impl.getRequiredColumnConverters())
    // SavedFilterDao_Impl offers a single getRequiredConverters list. The return-type map uses it
    // again, so both maps hold the same list for this DAO.
    _typeConvertersMap.put(SavedFilterDao::class, SavedFilterDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EntityMetadataDao::class, EntityMetadataDao_Impl.getRequiredColumnConverters())
    // Keyed by the PreferencesDao from com.velnoro.app.data.preferences, which is the same
    // interface the userPreferenceDao property returns.
    _typeConvertersMap.put(PreferencesDao::class, PreferencesDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(AlbumDao::class, AlbumDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(TrackAlbumDao::class, TrackAlbumDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(AlbumSourceDao::class, AlbumSourceDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SourceInstanceDao::class, SourceInstanceDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SourceInstanceDefaultTagDao::class, SourceInstanceDefaultTagDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SnapshotDao::class, SnapshotDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(TagUsageStatsDao::class, TagUsageStatsDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(TrackColorDao::class, TrackColorDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SyncSessionDao::class, SyncSessionDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(MergeSuggestionDao::class, MergeSuggestionDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SourceTrackDao::class, SourceTrackDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SourceTrackTagDao::class, SourceTrackTagDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SourceTrackPlaylistPositionDao::class, SourceTrackPlaylistPositionDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(LibraryFolderDao::class, LibraryFolderDao_Impl.requiredColumnConverters)
    _typeConvertersMap.put(FlowFieldProjectionDao::class, FlowFieldProjectionDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SyncMetaDao::class, SyncMetaDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SyncDigestDao::class, SyncDigestDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(CollectionDirtyDao::class, CollectionDirtyDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SyncInboxDao::class, SyncInboxDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SyncDeadLetterDao::class, SyncDeadLetterDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SyncRebaselineLocalEditDao::class, SyncRebaselineLocalEditDao_Impl.requiredColumnConverters)
    _typeConvertersMap.put(EntityAliasDao::class, EntityAliasDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(CapturePostDao::class, CapturePostDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(CapturePostParseDao::class, CapturePostParseDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(CaptureExtractionDao::class, CaptureExtractionDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(CaptureExtractionStateDao::class, CaptureExtractionStateDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(CaptureMatchHintDao::class, CaptureMatchHintDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(PendingTrackMatchDao::class, PendingTrackMatchDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(VisibilityOverrideDao::class, VisibilityOverrideDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(ObservationDeliveryReceiptDao::class, ObservationDeliveryReceiptDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(ObservationClientStateDao::class, ObservationClientStateDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(TrackSplitPairDao::class, TrackSplitPairDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(LiveSyncJournalDao::class, LiveSyncJournalDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(PostMigrationDao::class, PostMigrationDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(AlbumMergeSuggestionDao::class, AlbumMergeSuggestionDao_Impl.getRequiredColumnConverters())
    // This is the 48th key, one per Lazy DAO field above. When adding a DAO, check that its
    // interface appears here and in the return-type map.
    _typeConvertersMap.put(LinkedTagTrackDao::class, LinkedTagTrackDao_Impl.getRequiredColumnConverters())
    return _typeConvertersMap
  }

  /**
   * Has the same shape as the column map but lists the converters needed for DAO method return
   * types. Both maps cover the same 48 DAO interfaces in the same order.
   */
  protected override fun getRequiredDaoReturnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TrackDao::class, TrackDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(TagDao::class, TagDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(LinkGroupDao::class, LinkGroupDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(ImageDao::class, ImageDao_Impl.getRequiredDaoReturnTypeConverters())
    // ArtistDao_Impl again uses property access. The same applies to LibraryFolderDao_Impl and
    // SyncRebaselineLocalEditDao_Impl further down.
    _typeConvertersMap.put(ArtistDao::class, ArtistDao_Impl.requiredDaoReturnTypeConverters)
    _typeConvertersMap.put(TrackArtistDao::class, TrackArtistDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(GenreDao::class, GenreDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(TrackGenreDao::class, TrackGenreDao_Impl.getRequiredDaoReturnTypeConverters())
    // Repeats the single SavedFilterDao_Impl list already used in the column map.
    _typeConvertersMap.put(SavedFilterDao::class, SavedFilterDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EntityMetadataDao::class, EntityMetadataDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(PreferencesDao::class, PreferencesDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(AlbumDao::class, AlbumDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(TrackAlbumDao::class, TrackAlbumDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(AlbumSourceDao::class, AlbumSourceDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SourceInstanceDao::class, SourceInstanceDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SourceInstanceDefaultTagDao::class, SourceInstanceDefaultTagDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SnapshotDao::class, SnapshotDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(TagUsageStatsDao::class, TagUsageStatsDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(TrackColorDao::class, TrackColorDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SyncSessionDao::class, SyncSessionDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(MergeSuggestionDao::class, MergeSuggestionDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SourceTrackDao::class, SourceTrackDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SourceTrackTagDao::class, SourceTrackTagDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SourceTrackPlaylistPositionDao::class, SourceTrackPlaylistPositionDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(LibraryFolderDao::class, LibraryFolderDao_Impl.requiredDaoReturnTypeConverters)
    _typeConvertersMap.put(FlowFieldProjectionDao::class, FlowFieldProjectionDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SyncMetaDao::class, SyncMetaDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SyncDigestDao::class, SyncDigestDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(CollectionDirtyDao::class, CollectionDirtyDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SyncInboxDao::class, SyncInboxDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SyncDeadLetterDao::class, SyncDeadLetterDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SyncRebaselineLocalEditDao::class, SyncRebaselineLocalEditDao_Impl.requiredDaoReturnTypeConverters)
    _typeConvertersMap.put(EntityAliasDao::class, EntityAliasDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(CapturePostDao::class, CapturePostDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(CapturePostParseDao::class, CapturePostParseDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(CaptureExtractionDao::class, CaptureExtractionDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(CaptureExtractionStateDao::class, CaptureExtractionStateDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(CaptureMatchHintDao::class, CaptureMatchHintDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(PendingTrackMatchDao::class, PendingTrackMatchDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(VisibilityOverrideDao::class, VisibilityOverrideDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(ObservationDeliveryReceiptDao::class, ObservationDeliveryReceiptDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(ObservationClientStateDao::class, ObservationClientStateDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(TrackSplitPairDao::class, TrackSplitPairDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(LiveSyncJournalDao::class, LiveSyncJournalDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(PostMigrationDao::class, PostMigrationDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(AlbumMergeSuggestionDao::class, AlbumMergeSuggestionDao_Impl.getRequiredDaoReturnTypeConverters())
    // This is the last return-type entry. It mirrors the last column entry, so a DAO added to one
    // map should be added to the other as well.
    _typeConvertersMap.put(LinkedTagTrackDao::class, LinkedTagTrackDao_Impl.getRequiredDaoReturnTypeConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no automatic migration spec class has to be handed to the builder for
   * this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns a new empty list whatever spec map is passed in, so Room receives no automatic
   * migrations from this class. This matches the empty spec set above; any spec class listed there
   * would need a matching migration returned here.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each override reads its Lazy's value. The first read runs the initializer, and later reads
   * return that same instance. Property names follow the abstract members of AppDatabase, not
   * always the DAO type names.
   */
  public override val trackDao: TrackDao
    get() = _trackDao.value

  public override val tagDao: TagDao
    get() = _tagDao.value

  public override val linkGroupDao: LinkGroupDao
    get() = _linkGroupDao.value

  public override val imageDao: ImageDao
    get() = _imageDao.value

  public override val artistDao: ArtistDao
    get() = _artistDao.value

  public override val trackArtistDao: TrackArtistDao
    get() = _trackArtistDao.value

  public override val genreDao: GenreDao
    get() = _genreDao.value

  public override val trackGenreDao: TrackGenreDao
    get() = _trackGenreDao.value

  public override val savedFilterDao: SavedFilterDao
    get() = _savedFilterDao.value

  /**
   * Returns the EntityMetadataDao built by _metadataDao. The property name and the type name
   * differ.
   */
  public override val metadataDao: EntityMetadataDao
    get() = _metadataDao.value

  /**
   * Returns the PreferencesDao built by _userPreferenceDao. That field's initializer constructs a
   * PreferencesDao_Impl from the daos package.
   */
  public override val userPreferenceDao: PreferencesDao
    get() = _userPreferenceDao.value

  public override val albumDao: AlbumDao
    get() = _albumDao.value

  public override val trackAlbumDao: TrackAlbumDao
    get() = _trackAlbumDao.value

  public override val albumSourceDao: AlbumSourceDao
    get() = _albumSourceDao.value

  public override val sourceInstanceDao: SourceInstanceDao
    get() = _sourceInstanceDao.value

  public override val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao
    get() = _sourceInstanceDefaultTagDao.value

  public override val snapshotDao: SnapshotDao
    get() = _snapshotDao.value

  public override val tagUsageStatsDao: TagUsageStatsDao
    get() = _tagUsageStatsDao.value

  public override val trackColorDao: TrackColorDao
    get() = _trackColorDao.value

  public override val syncSessionDao: SyncSessionDao
    get() = _syncSessionDao.value

  public override val mergeSuggestionDao: MergeSuggestionDao
    get() = _mergeSuggestionDao.value

  public override val sourceTrackDao: SourceTrackDao
    get() = _sourceTrackDao.value

  public override val sourceTrackTagDao: SourceTrackTagDao
    get() = _sourceTrackTagDao.value

  public override val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao
    get() = _sourceTrackPlaylistPositionDao.value

  public override val libraryFolderDao: LibraryFolderDao
    get() = _libraryFolderDao.value

  public override val flowFieldProjectionDao: FlowFieldProjectionDao
    get() = _flowFieldProjectionDao.value

  /**
   * outboxDao returns an OutboxDao. Nothing in this class links it, or any other DAO, to a table
   * name such as sync_outbox; that link exists only in the queries each implementation runs.
   */
  public override val outboxDao: OutboxDao
    get() = _outboxDao.value

  public override val syncMetaDao: SyncMetaDao
    get() = _syncMetaDao.value

  public override val syncDigestDao: SyncDigestDao
    get() = _syncDigestDao.value

  public override val collectionDirtyDao: CollectionDirtyDao
    get() = _collectionDirtyDao.value

  public override val syncInboxDao: SyncInboxDao
    get() = _syncInboxDao.value

  public override val syncDeadLetterDao: SyncDeadLetterDao
    get() = _syncDeadLetterDao.value

  public override val syncRebaselineLocalEditDao: SyncRebaselineLocalEditDao
    get() = _syncRebaselineLocalEditDao.value

  public override val entityAliasDao: EntityAliasDao
    get() = _entityAliasDao.value

  public override val capturePostDao: CapturePostDao
    get() = _capturePostDao.value

  public override val capturePostParseDao: CapturePostParseDao
    get() = _capturePostParseDao.value

  public override val captureExtractionDao: CaptureExtractionDao
    get() = _captureExtractionDao.value

  public override val captureExtractionStateDao: CaptureExtractionStateDao
    get() = _captureExtractionStateDao.value

  public override val captureMatchHintDao: CaptureMatchHintDao
    get() = _captureMatchHintDao.value

  public override val pendingTrackMatchDao: PendingTrackMatchDao
    get() = _pendingTrackMatchDao.value

  public override val visibilityOverrideDao: VisibilityOverrideDao
    get() = _visibilityOverrideDao.value

  public override val observationDeliveryReceiptDao: ObservationDeliveryReceiptDao
    get() = _observationDeliveryReceiptDao.value

  public override val observationClientStateDao: ObservationClientStateDao
    get() = _observationClientStateDao.value

  public override val trackSplitPairDao: TrackSplitPairDao
    get() = _trackSplitPairDao.value

  public override val liveSyncJournalDao: LiveSyncJournalDao
    get() = _liveSyncJournalDao.value

  public override val postMigrationDao: PostMigrationDao
    get() = _postMigrationDao.value

  public override val albumMergeSuggestionDao: AlbumMergeSuggestionDao
    get() = _albumMergeSuggestionDao.value

  /**
   * This is the last DAO property. A new DAO added after it also needs its Lazy field and both
   * converter map entries. If it brings new tables, their names go into both table lists.
   */
  public override val linkedTagTrackDao: LinkedTagTrackDao
    get() = _linkedTagTrackDao.value

}
