package com.velnoro.data.sync

import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.daos.TrackSplitPairDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.operations.SourceVisibilityWriter
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.artwork.UrlResolver
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.domain.sync.collection.TrackSyncMerger
import kotlinx.serialization.json.Json
import java.util.LinkedHashSet

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val metadataDao: EntityMetadataDao,
    private val imageDao: ImageDao,
    private val libraryFolderDao: LibraryFolderDao,
    private val filter: SavedFilterDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val entityAliasDao: EntityAliasDao,
    private val capturePostDao: CapturePostDao,
    private val capturePostParseDao: CapturePostParseDao,
    private val captureExtractionDao: CaptureExtractionDao,
    private val captureExtractionStateDao: CaptureExtractionStateDao,
    private val captureMatchHintDao: CaptureMatchHintDao,
    private val trackSplitPairDao: TrackSplitPairDao,
    private val preferencesRepository: PreferencesRepository,
    private val collectionSource: TrackSyncMerger,
    private val remoteSource: SourceInstanceCleaner,
    private val syncMetaDao: SyncMetaDao,
    private val visibilityOverrideDao: VisibilityOverrideDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val sourceVisibilityWriter: SourceVisibilityWriter,
    private val collectionSource2: SyncLabel,
    private val fallbackSource: UrlResolver?,
) {

    private val json: Json = JsonConfig.instance.json

    private var runCounter: Int = 0

    private var sessionHandle: SyncSession.Handle? = null

    // Insertion-ordered set: ids keep the order they were first added, and adding a duplicate has
    // no effect.
    private val pendingIds = LinkedHashSet<Long>()

    // Keeps changes in first-added order and holds each equal change only once.
    private val pendingChanges = LinkedHashSet<PendingChange>()

    private companion object {
        private val SUPPORTED_SOURCE_TYPES = setOf(
            SourceTypeEntity.LocalFolder, SourceTypeEntity.ExternalHarddrive,
            SourceTypeEntity.USB, SourceTypeEntity.CD, SourceTypeEntity.RekordboxFile, SourceTypeEntity.ITunesFile,
        )
    }


    // Lookup caches, active while a withCaches call runs.
    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity?>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity?>()
        val stringCache = HashMap<String, String?>()
    }

    // Non-null only while a withCaches block is running.
    private var caches: SyncCaches? = null

    var processedCount: Int = 0
        private set

    private val changedIds: MutableSet<Long> = mutableSetOf()

    /** Runs [block] with lookup caches enabled; nested calls share the outer caches. */
    suspend fun <T> withCaches(block: suspend () -> T): T {
        // An inner call runs the block without touching the caches, so only the outermost call
        // creates them and clears them when it ends.
        if (caches != null) return block()
        caches = SyncCaches()
        try {
            return block()
        } finally {
            // Runs even when the block throws, so a failed run never leaves its cached lookups
            // active for later calls.
            caches = null
        }
    }

    // Drops the cached lookups while keeping the cache scope active.
    private fun resetCaches() {
        // Outside a withCaches scope this does nothing and never turns caching on. Inside one,
        // later lookups go back to the DAO once each.
        if (caches != null) caches = SyncCaches()
    }

    private suspend fun findSourceInstance(syncKey: String): SourceInstanceEntity? {
        // With no active scope, every call goes straight to the DAO and nothing is stored.
        val c = caches
            ?: return sourceInstanceDao.getBySyncKey(syncKey)
        // Checks key membership rather than the value, so a lookup that found nothing is cached as
        // null and is not queried again within the scope.
        return if (syncKey in c.sourceInstances) c.sourceInstances[syncKey]
        else sourceInstanceDao.getBySyncKey(syncKey).also { c.sourceInstances[syncKey] = it }
    }

    private suspend fun findTag(
        entity: SourceTypeEntity, tagIdAtSource: Long, tagName: String,
    ): TagEntity? {
        val c = caches
            ?: return tagDao.getTag(entity, tagIdAtSource, tagName)
        val key = Triple(entity, tagIdAtSource, tagName)
        // Tags are cached per full (type, source id, name) triple. The same source id with a
        // different name is a separate entry, and a missing tag is cached as null.
        return if (key in c.tags) c.tags[key]
        else tagDao.getTag(entity, tagIdAtSource, tagName).also { c.tags[key] = it }
    }

    private suspend fun findNewSyncId(key: String): String? {
        val c = caches
            ?: return entityAliasDao.find(key)?.newSyncId
        // The result is cached under its key whether or not an alias exists. A key with no alias
        // stores null, and later calls return null without a DAO query.
        return if (key in c.stringCache) c.stringCache[key]
        else entityAliasDao.find(key)?.newSyncId.also { c.stringCache[key] = it }
    }
}
