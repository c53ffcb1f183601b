/*
 * Turns each DAO property of AppDatabase into an extension function that reads the property and
 * returns it. None of them caches, checks or keeps state, so each call gives whatever the property
 * getter gives. The functions do not depend on one another or on call order. Renaming, retyping or
 * removing a DAO property on AppDatabase stops the matching line here from compiling, and a new
 * DAO needs its own line added by hand.
 */
package com.velnoro.p3.data.room

import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.app.data.preferences.PreferencesDao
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

/*
 * Function forms of the DAO properties of [AppDatabase]: `database.getXDao()`.
 */

fun AppDatabase.getTrackDao(): TrackDao = trackDao

fun AppDatabase.getTagDao(): TagDao = tagDao

fun AppDatabase.getLinkGroupDao(): LinkGroupDao = linkGroupDao

fun AppDatabase.getImageDao(): ImageDao = imageDao

fun AppDatabase.getArtistDao(): ArtistDao = artistDao

fun AppDatabase.getTrackArtistDao(): TrackArtistDao = trackArtistDao

fun AppDatabase.getGenreDao(): GenreDao = genreDao

fun AppDatabase.getTrackGenreDao(): TrackGenreDao = trackGenreDao

/**
 * SavedFilterDao comes from the filtering package rather than room.daos, yet it is still read from
 * this database's savedFilterDao property.
 */
fun AppDatabase.getSavedFilterDao(): SavedFilterDao = savedFilterDao

/**
 * The function name follows the property metadataDao, not the returned type EntityMetadataDao from
 * the local.dao package, so searching by the type name will not find this accessor by its name.
 */
fun AppDatabase.getMetadataDao(): EntityMetadataDao = metadataDao

/**
 * Returns PreferencesDao from the app preferences package. The name follows the userPreferenceDao
 * property rather than the type.
 */
fun AppDatabase.getUserPreferenceDao(): PreferencesDao = userPreferenceDao

fun AppDatabase.getAlbumDao(): AlbumDao = albumDao

fun AppDatabase.getTrackAlbumDao(): TrackAlbumDao = trackAlbumDao

fun AppDatabase.getAlbumSourceDao(): AlbumSourceDao = albumSourceDao

/**
 * SqlSourceInstanceRepository in this package takes the DAO returned here as its first constructor
 * argument, which is required.
 */
fun AppDatabase.getSourceInstanceDao(): SourceInstanceDao = sourceInstanceDao

/**
 * Returns the DAO that SqlSourceInstanceRepository uses to replace, delete and read the
 * default-tag rows of file-backed source instances.
 */
fun AppDatabase.getSourceInstanceDefaultTagDao(): SourceInstanceDefaultTagDao = sourceInstanceDefaultTagDao

/**
 * The snapshot, sync session, outbox, sync inbox, post-migration and album merge suggestion DAOs
 * also have a parameter form in DaoLookups.kt, and both forms read the same property.
 */
fun AppDatabase.getSnapshotDao(): SnapshotDao = snapshotDao

fun AppDatabase.getTagUsageStatsDao(): TagUsageStatsDao = tagUsageStatsDao

fun AppDatabase.getTrackColorDao(): TrackColorDao = trackColorDao

fun AppDatabase.getSyncSessionDao(): SyncSessionDao = syncSessionDao

fun AppDatabase.getMergeSuggestionDao(): MergeSuggestionDao = mergeSuggestionDao

fun AppDatabase.getSourceTrackDao(): SourceTrackDao = sourceTrackDao

fun AppDatabase.getSourceTrackTagDao(): SourceTrackTagDao = sourceTrackTagDao

fun AppDatabase.getSourceTrackPlaylistPositionDao(): SourceTrackPlaylistPositionDao = sourceTrackPlaylistPositionDao

fun AppDatabase.getLibraryFolderDao(): LibraryFolderDao = libraryFolderDao

fun AppDatabase.getFlowFieldProjectionDao(): FlowFieldProjectionDao = flowFieldProjectionDao

/**
 * The outbox DAO is one of the six that can also be reached as getOutboxDao(database) in
 * DaoLookups.kt.
 */
fun AppDatabase.getOutboxDao(): OutboxDao = outboxDao

fun AppDatabase.getSyncMetaDao(): SyncMetaDao = syncMetaDao

fun AppDatabase.getSyncDigestDao(): SyncDigestDao = syncDigestDao

fun AppDatabase.getCollectionDirtyDao(): CollectionDirtyDao = collectionDirtyDao

fun AppDatabase.getSyncInboxDao(): SyncInboxDao = syncInboxDao

fun AppDatabase.getSyncDeadLetterDao(): SyncDeadLetterDao = syncDeadLetterDao

fun AppDatabase.getSyncRebaselineLocalEditDao(): SyncRebaselineLocalEditDao = syncRebaselineLocalEditDao

/**
 * SqlSourceInstanceRepository takes this DAO as an optional argument. When it is given, a replaced
 * source sync key is upserted through it as an old-to-new alias.
 */
fun AppDatabase.getEntityAliasDao(): EntityAliasDao = entityAliasDao

fun AppDatabase.getCapturePostDao(): CapturePostDao = capturePostDao

fun AppDatabase.getCapturePostParseDao(): CapturePostParseDao = capturePostParseDao

fun AppDatabase.getCaptureExtractionDao(): CaptureExtractionDao = captureExtractionDao

fun AppDatabase.getCaptureExtractionStateDao(): CaptureExtractionStateDao = captureExtractionStateDao

fun AppDatabase.getCaptureMatchHintDao(): CaptureMatchHintDao = captureMatchHintDao

fun AppDatabase.getPendingTrackMatchDao(): PendingTrackMatchDao = pendingTrackMatchDao

fun AppDatabase.getVisibilityOverrideDao(): VisibilityOverrideDao = visibilityOverrideDao

fun AppDatabase.getObservationDeliveryReceiptDao(): ObservationDeliveryReceiptDao = observationDeliveryReceiptDao

fun AppDatabase.getObservationClientStateDao(): ObservationClientStateDao = observationClientStateDao

fun AppDatabase.getTrackSplitPairDao(): TrackSplitPairDao = trackSplitPairDao

fun AppDatabase.getLiveSyncJournalDao(): LiveSyncJournalDao = liveSyncJournalDao

fun AppDatabase.getPostMigrationDao(): PostMigrationDao = postMigrationDao

fun AppDatabase.getAlbumMergeSuggestionDao(): AlbumMergeSuggestionDao = albumMergeSuggestionDao

/**
 * Like every accessor above, this is an extension, so it needs an AppDatabase receiver and cannot
 * be called as getLinkedTagTrackDao(database). The parameter form exists only for the six DAOs in
 * DaoLookups.kt.
 */
fun AppDatabase.getLinkedTagTrackDao(): LinkedTagTrackDao = linkedTagTrackDao
