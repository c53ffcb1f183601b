/*
 * Applies remote sync records one at a time to the local Room tables. applyEntity picks a handler
 * from the record's entity-type string; the handler decodes the JSON payload, maps sync keys to
 * local row ids and inserts, updates or deletes rows. Keys are first followed through stored alias
 * redirects. Inside withCaches, lookups of source instances, tags and aliases are memoised, and
 * every write that could make them stale resets the caches. Inside runGuarded, source-change
 * notifications and playlist rebuilds are queued and flushed when the outermost call ends, and
 * deleting a source instance is only allowed there.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.local.model.EntityMetadata
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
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
import com.velnoro.domain.sync.collection.EntityRef
import com.velnoro.domain.sync.collection.TrackSyncMerger
import kotlinx.serialization.json.Json
import java.util.LinkedHashSet
import com.velnoro.domain.sync.collection.SourceInstanceNotSyncedException
import com.velnoro.domain.sync.collection.TombstonedSourceException
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.data.room.entities.EntityAliasEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.TrackSplitPairEntity
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.SnapshotEntity
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.data.room.entities.TrackEntity
import java.util.HashMap
import kotlinx.datetime.LocalDate
import kotlin.time.Clock
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import kotlin.time.Instant
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.UserVisibilityOverride
import com.velnoro.p3.data.room.entities.TagStatus
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import kotlin.time.ExperimentalTime
import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.data.room.entities.CapturePostEntity
import com.velnoro.p3.data.room.entities.CapturePostParseEntity
import com.velnoro.app.domain.capture.CaptureMapper
import com.velnoro.app.domain.capture.MediaUrlResolver
import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import kotlinx.serialization.encodeToString
import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import com.velnoro.app.domain.capture.CaptureTypes
import com.velnoro.p3.data.room.entities.CaptureMatchHintEntity
import javax.inject.Inject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import com.velnoro.p3.data.room.entities.LinkGroupEntity
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.TrackAlbumEntity
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.GenreEntity
import com.velnoro.p3.data.room.entities.TrackArtistEntity
import com.velnoro.p3.data.room.entities.TrackGenreEntity
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.app.domain.filtering.FilterPresets
import com.velnoro.p3.data.filtering.SavedFilterEntity
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import com.velnoro.p3.data.room.entities.SourceDefaultTagEntity
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import kotlin.collections.minWithOrNull
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind
import kotlinx.serialization.decodeFromString

// Applies remote entity changes to local storage by their entity type.
// Applies synced entities to the local database.
/**
 * Applies sync payloads to the local Room database.
 *
 * Sync keys are translated to local Room IDs at apply time.
 */
class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourcePlaylistPositionDao: SourceTrackPlaylistPositionDao,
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
    private val savedFilterDao: SavedFilterDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val entityAliasDao: EntityAliasDao,
    private val capturePostDao: CapturePostDao,
    private val capturePostParseDao: CapturePostParseDao,
    private val captureExtractionDao: CaptureExtractionDao,
    private val captureExtractionStateDao: CaptureExtractionStateDao,
    private val captureMatchHintDao: CaptureMatchHintDao,
    private val trackSplitPairDao: TrackSplitPairDao,
    private val preferencesRepository: PreferencesRepository,
    private val trackSyncMerger: TrackSyncMerger,
    private val sourceInstanceCleaner: SourceInstanceCleaner,
    private val syncMetaDao: SyncMetaDao,
    private val visibilityOverrideDao: VisibilityOverrideDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val sourceVisibilityWriter: SourceVisibilityWriter,
    private val syncLabel: SyncLabel,
    private val urlResolver: UrlResolver?,
) {

    // Payloads that carry fields the payload classes do not declare still decode instead of
    // throwing. Fields that are declared but missing or of the wrong type still make every decode
    // call here throw.
    private val json = Json { ignoreUnknownKeys = true }

    private var runCounter: Int = 0

    private val pendingIds = LinkedHashSet<Long>()

    // In-memory lookups kept while applying remote changes.
    private class SyncCaches {

        // Values may be null: a key that had no row is stored with null, so a repeated miss is
        // answered from the map. A hit is decided by key containment, not by a non-null value.
        val sourceInstances = HashMap<String, SourceInstanceEntity?>()
        // Keyed by the same three values the callers pass to findTag. That is the source type, the
        // local source instance id and the tag's id at source.
        val tags: HashMap<Triple<SourceTypeEntity, Long?, String>, TagEntity?> = HashMap()
        // Maps an old sync id to its alias target, or to null when no alias row exists. Filled by
        // findNewSyncId, so each step of resolveRedirects is looked up at most once per cache
        // scope.
        val stringCache: HashMap<String, String?> = hashMapOf()
        val strings: HashMap<String, String> = HashMap()
        val mediaUrlCache = HashMap<String, String>()
    }

    // Non-null only while a withCaches block runs. When it is null, every find helper goes
    // straight to its DAO and stores nothing.
    private var caches: SyncCaches? = null

    // Incremented once each time syncTrackPayload hands a missing parent track to the merger. This
    // happens even when the parent still cannot be found afterwards.
    var processedCount: Int = 0
        private set

    private val changedIds: MutableSet<Long> = mutableSetOf()

    /** Runs [block] with lookup caches enabled; nested calls share the outer caches. */
    suspend fun <T> withCaches(block: suspend () -> T): T {
        // A nested call runs inside the outer scope, so inner writes and resets act on the same
        // cache object. Only the outermost call creates and later discards it.
        if (caches != null) return block()
        caches = SyncCaches()
        try {
            return block()
        } finally {
            // Cleared in finally, so a block that throws still leaves no cache behind. Later calls
            // made outside any scope then read the DAOs directly.
            caches = null
        }
    }

    // Drops the cached lookups while keeping the cache scope active.
    private fun resetCaches() {
        // A fresh instance replaces the old one, so every memoised hit and miss is dropped at
        // once. Outside a scope nothing is cached, so nothing is done. Callers run this before
        // writing tags, source instances or aliases.
        if (caches != null) caches = SyncCaches()
    }

    // Within a cache scope, two lookups of the same missing key in one batch query the DAO once.
    // The second lookup returns the stored null.
    private suspend fun findSourceInstance(syncKey: String): SourceInstanceEntity? {
        val c = caches
            ?: return sourceInstanceDao.getBySyncKey(syncKey)
        // `in` is checked rather than a non-null value, so a cached null counts as a hit. It does
        // not trigger a new query.
        return if (syncKey in c.sourceInstances) c.sourceInstances[syncKey]
        else sourceInstanceDao.getBySyncKey(syncKey).also { c.sourceInstances[syncKey] = it }
    }

    // The tag lookup keyed by source type and two further values. Callers pass the local source
    // instance id in the second position and the tag's id at source in the third. The cache key
    // uses the same order.
    private suspend fun findTag(
        entity: SourceTypeEntity, tagIdAtSource: Long, tagName: String,
    ): TagEntity? {
        val c = caches
            ?: return tagDao.getTag(entity, tagIdAtSource, tagName)
        val key = Triple(entity, tagIdAtSource, tagName)
        return if (key in c.tags) c.tags[key]
        else tagDao.getTag(entity, tagIdAtSource, tagName).also { c.tags[key] = it }
    }

    // Returns the newSyncId of the alias row whose key matches, or null when there is none.
    // resolveRedirects calls this once per hop.
    private suspend fun findNewSyncId(key: String): String? {
        val c = caches
            ?: return entityAliasDao.find(key)?.newSyncId
        return if (key in c.stringCache) c.stringCache[key]
        else entityAliasDao.find(key)?.newSyncId.also { c.stringCache[key] = it }
    }

    // Nesting depth of active sync batches; while above zero, work is queued
    private var activeCallDepth = 0


	// Tracks nesting depth; the outermost call clears the image cache and flushes once it finishes.
	suspend fun <T> runGuarded(isFavorite: Boolean, work: suspend () -> T): T {
		// Raised before the work runs. Every notifySourceChange, submitItem and findOrCreateImage
		// call made inside therefore sees a depth above zero and queues or caches.
		activeCallDepth++
		try {
			return work()
		} finally {
			// Lowered in finally, so an exception still unwinds the depth and still reaches the
			// flush. Example: an inner runGuarded ends at depth 1 and does not flush; the outer
			// one then reaches 0 and flushes everything queued by both.
			activeCallDepth--
			if (activeCallDepth == 0) {
				imageCache = null
				// The queued playlist keys are cleared whether or not isFavorite is true. With
				// false, the rebuilds queued during the batch are dropped and never run; source
				// notifications are sent in both cases.
				endSyncBatch(isFavorite)
			}
		}
	}

	// Only the two source-instance exceptions raised by upsertSourceInstance are caught and turned
	// into a non-applied result. Decode errors and every other exception propagate to the caller.
	suspend fun syncCollection(repoReplicateUuid: String, entityType: String, syncKey: String, isFavorite: Boolean): EntityApplyDetails = try {
		applyEntity(repoReplicateUuid, entityType, syncKey, isFavorite)
	} catch (e: TombstonedSourceException) {
		errorResult(e.syncKey)
	} catch (e: SourceInstanceNotSyncedException) {
		errorResult(e.syncKey)
	}

	// The missing reference always names a source_instance, keyed by the sync key carried on the
	// caught exception.
	private fun errorResult(syncKey: String) = EntityApplyDetails(
		applied = false,
		missingRefs = listOf(EntityRef(entityType = "source_instance", entityKey = syncKey)),
	)

	// Passes only the key and the type, so an existing row keeps its status, name, root path and
	// timestamp, but its type is overwritten. With no row, this either creates one or throws
	// TombstonedSourceException when the key's sync meta is marked deleted.
	private suspend fun loadSourceInstance(syncKey: String, sourceType: SourceTypeEntity): SourceInstanceEntity = upsertSourceInstance(
		sourceSyncId = syncKey,
		sourceSystem = sourceType,
	)

    /**
     * Routes one remote change by its entity type string, which must match exactly, case included.
     * Handlers that return nothing always yield EntityApplyDetails(true). Tag, tag_membership,
     * album_source and playlist_position wrap a Boolean outcome. Track_album, track_artist,
     * track_genre, source_track and visibility_override return their own EntityApplyDetails.
     */
    suspend fun applyEntity(
        entityType: String,
        entityKey: String,
        payloadJson: String,
        deleted: Boolean,
    ): EntityApplyDetails = when (entityType) {
        "preference" -> {
            // Preferences are only queued here, not written, yet the record is still reported with
            // EntityApplyDetails(true).
            enqueuePreferenceUpdate(entityKey, payloadJson, deleted)
            // The record is reported as applied before the queued preference write has run, so a
            // failure inside that write is not reflected in this result.
            EntityApplyDetails(true)
        }
        "tag" ->
            EntityApplyDetails(syncTag(entityKey, payloadJson, deleted))
        "tag_membership" ->
            EntityApplyDetails(processTagMembership(entityKey, payloadJson, deleted))
        "source_default_tag" -> {
            syncDefaultTag(payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "link_group" -> {
            syncLinkGroup(payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "album" -> {
            syncAlbumPayload(payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "album_source" ->
            EntityApplyDetails(syncAlbumSource(payloadJson, deleted))
        "track_album" ->
            applyTrackAlbumSync(payloadJson, deleted)
        "track_split" -> {
            applyTrackSplit(payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "artist" -> {
            syncArtist(payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "track_artist" ->
            applyTrackArtistSync(payloadJson, deleted)
        "genre" -> {
            applyGenreSync(payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "track_genre" ->
            applyTrackGenreSync(payloadJson, deleted)
        "image" -> {
            syncImage(payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "track" -> {
            // The entity key is only used by the deletion branch of syncTrack. The insert path
            // takes its sync id from the payload.
            syncTrack(entityKey, payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "source_instance" -> {
            applySourceInstance(payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "snapshot" -> {
            // The entity key is needed here because it is the fallback for the instance, tag id
            // and source type when the payload is missing fields or cannot be decoded.
            applySnapshotPayload(entityKey, payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "source_track" ->
            syncTrackPayload(entityKey, payloadJson, deleted)
        "playlist_position" ->
            EntityApplyDetails(applyPlaylistPosition(entityKey, payloadJson, deleted))
        "visibility_override" ->
            syncVisibilityOverride(entityKey, payloadJson, deleted)
        "capture_match_hint" -> {
            applyCaptureMatchHint(entityKey, payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "saved_filter" -> {
            importSavedFilter(entityKey, payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "library_folder" -> {
            syncLibraryFolder(entityKey, payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "capture_extraction_state" -> {
            applyCaptureState(entityKey, payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "capture_post" -> {
            applyCapturePostSync(entityKey, payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "capture_post_parse" -> {
            applyCapturePostParseSync(entityKey, payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "capture_extraction" -> {
            applyCaptureExtractionSync(entityKey, payloadJson, deleted)
            EntityApplyDetails(true)
        }
        "entity_alias" -> {
            // Only payloadJson is passed and deleted is not, so this call is the same whether or not
            // the record is a deletion.
            upsertEntityAlias(payloadJson)
            EntityApplyDetails(true)
        }
        else -> {
            // An unrecognised type is logged and reported as not applied instead of throwing, so a
            // newer sender's record types do not stop the batch.
            Logger.getInstance().warn("CollectionRemoteEntityApplicator") { unknownEntityTypeMessage(entityType) }
            EntityApplyDetails(applied = false)
        }
    }

    // Aliases arrive even for deletions, so a deleted alias record is written the same way as a
    // live one.
    private suspend fun upsertEntityAlias(payloadJson: String) {
        val payload = json.decodeFromString(EntityAliasSyncPayload.serializer(), payloadJson)
        // Resets before the write. A cached null for the old id would otherwise keep
        // resolveRedirects from following the new alias during the rest of the batch.
        resetCaches()
        entityAliasDao.upsert(
            EntityAliasEntity(
                oldSyncId = payload.oldSyncId,
                newSyncId = payload.newSyncId,
                updatedAtMs = payload.updatedAtMs,
            )
        )
    }

    // A deletion removes the pair matching both identities as given. Anything else inserts a
    // one-element list with the payload's creation time.
    private suspend fun applyTrackSplit(payloadJson: String, delete: Boolean) {
        val payload = json.decodeFromString(TrackSplitSyncPayload.serializer(), payloadJson)
        if (delete) {
            trackSplitPairDao.delete(payload.identityA, payload.identityB)
        } else {
            trackSplitPairDao.insertAll(
                listOf(
                    TrackSplitPairEntity(
                        identityA = payload.identityA,
                        identityB = payload.identityB,
                        createdAtMs = payload.createdAtMs,
                    )
                )
            )
        }
    }

    // A deletion looks the instance up by the raw payload key, without following aliases, and does
    // nothing when no local row matches.
    private suspend fun applySourceInstance(payloadJson: String, isDeletion: Boolean) {
        val payload = json.decodeFromString(SourceInstanceSyncPayload.serializer(), payloadJson)

        if (isDeletion) {
            val existing = findSourceInstance(payload.syncKey)
            if (existing != null) {
                // Runs the source cleaner, which throws IllegalStateException unless this is
                // inside a runGuarded batch.
                deleteRemoteSource(existing.syncKey)
            }
            return
        }

        // Only the insert path follows aliases, so a renamed key updates the row already stored
        // under the canonical key.
        val syncKey = resolveRedirects(payload.syncKey)

        // Both parsers use enum valueOf, so an unknown type or status name throws
        // IllegalArgumentException and the record fails.
        val sourceType = parseSourceType(payload.sourceType)
        val status = parseSourceStatus(payload.status)

        val existing = findSourceInstance(syncKey)
        // A null merged status is read by upsertSourceInstance as "keep the stored status". For a
        // new row, null becomes Active.
        val effectiveStatus = mergeStatuses(status, existing?.status)

        // The root path is only kept for OpenSubsonic sources.
        val saved = upsertSourceInstance(
            sourceSyncId = syncKey,
            sourceSystem = sourceType,
            status = effectiveStatus,
            name = payload.name,
            rootUri = payload.rootPath.takeIf { payload.sourceType == "OpenSubsonic" },
            updatedAt = payload.updatedAtMs,
        )
        // Uses the id of the row actually written. Inside a batch the notification is only queued.
        notifySourceChange(saved.id)
    }

    // Example: incoming Unauthorised with stored Active gives null, so Active stays. Incoming
    // Active with stored Unauthorised gives null, so Unauthorised stays. Incoming Active with
    // stored Active passes through unchanged.
    private fun mergeStatuses(
        incoming: SourceStatusEntity?,
        existing: SourceStatusEntity?,
    ): SourceStatusEntity? {
        return when {
            // An incoming Unauthorised status is not applied.
            incoming == SourceStatusEntity.Unauthorised -> null
            // An incoming Active status does not replace a stored Unauthorised one.
            existing == SourceStatusEntity.Unauthorised && incoming == SourceStatusEntity.Active -> null
            else -> incoming
        }
    }

    /**
     * Applies a remote tag snapshot payload, or removes the local snapshot when the
     * change marks it deleted.
     */
    private suspend fun applySnapshotPayload(
        syncKey: String,
        payloadJson: String,
        isDeleted: Boolean
    ) {
        // A payload that fails to decode becomes null instead of throwing. The deletion branch can
        // then still work from the key alone.
        val payload = runCatching {
            json.decodeFromString<SnapshotSyncPayload>(payloadJson)
        }.getOrNull()
        // A key that cannot be parsed is also tolerated. The record is only dropped when neither
        // the payload nor the key supplies a value.
        val parsedTagKey = runCatching { SyncKeys.parseTagKey(syncKey) }.getOrNull()
        // Each of the three values prefers a non-blank payload field, then the matching part of
        // the parsed key. If both are absent the method returns without writing anything.
        val instanceKey =
            payload?.sourceInstanceSyncKey?.takeIf { it.isNotBlank() }
                ?: parsedTagKey?.instanceSyncKey
                ?: return
        val tagIdAtSource =
            payload?.tagIdAtSource?.takeIf { it.isNotBlank() }
                ?: parsedTagKey?.tagIdAtSource
                ?: return
        val sourceTypeName =
            payload?.sourceType?.takeIf { it.isNotBlank() }
                ?: parsedTagKey?.tagSource
                ?: return
        val sourceType = parseSourceType(sourceTypeName)

        if (isDeleted) {
            // A deletion for an instance with no local row is a no-op. When the instance's own
            // sync meta is marked deleted, the snapshot row is left as it is.
            val existingInstance = findSourceInstance(instanceKey) ?: return
            val instanceMeta = syncMetaDao.find(
                entityType = "source_instance",
                entityKey = instanceKey
            )
            if (instanceMeta?.deleted == true) return
            snapshotDao.delete(existingInstance.id, tagIdAtSource)
            notifySourceChange(existingInstance.id)
            return
        }

        // The insert path needs a decoded payload. An undecodable payload for a live record is
        // silently skipped.
        val remote = payload ?: return
        val resolvedKey = resolveRedirects(instanceKey)
        // May create the source instance. It may also throw TombstonedSourceException, which
        // syncCollection turns into a missing-reference result.
        val instance = loadSourceInstance(resolvedKey, sourceType)
        // This inner decode is not guarded, so malformed snapshot JSON inside a valid payload
        // throws.
        val remoteSnapshot = json.decodeFromString(TagSnapshot.serializer(), remote.snapshotJson)
        // The stored snapshot is rewritten to name this device's instance id, name and root path,
        // and each item is normalised before storage.
        val trackSource = SnapshotSourceAssigner.toSource(
            sourceEntity = sourceType,
            id = instance.id,
            name = instance.name,
            location = instance.rootPath
        )
        val normalizedItems = remoteSnapshot.items.map { item ->
            SnapshotSourceAssigner.normalizeItem(item)
        }
        val sanitizedRemote = remoteSnapshot.copy(
            source = trackSource,
            tagIdAtSource = tagIdAtSource,
            items = normalizedItems
        )
        // Empty-remote guard. Example: the remote snapshot has 0 items while the local playlist
        // has 3 position rows. The method logs and returns, leaving the snapshot row, the tag and
        // the positions as they were, and queueing no rebuild.
        if (sanitizedRemote.items.isEmpty()) {
            val existingPositions = sourcePlaylistPositionDao.getByPlaylist(
                tagSource = sourceType,
                sourceId = instance.id,
                tagIdAtSource = tagIdAtSource
            )
            if (existingPositions.isNotEmpty()) {
                Logger2.instance.info("CollectionRemoteEntityApplicator") {
                    keepLocalBaseMessage(sourceType, tagIdAtSource)
                }
                return
            }
        }

        // The snapshot row and the tag are both written before the rebuild is requested, because
        // syncPlaylist reads both. Outside a batch that rebuild runs immediately.
        snapshotDao.replace(
            SnapshotEntity(
                sourceId = instance.id,
                tagIdAtSource = tagIdAtSource,
                payload = json.encodeToString(TagSnapshot.serializer(), sanitizedRemote),
                createdAt = remote.createdAtMs
            )
        )
        // The second argument is the local instance id and the third is the tag id at source. The
        // tag is only created or renamed when the snapshot carries a non-blank tag name.
        upsertPlaylistTag(sourceType, instance.id, tagIdAtSource, sanitizedRemote)
        // Outside a batch this rebuilds the playlist positions at once. Inside one it is queued
        // and only runs when the outermost batch ends with isFavorite true.
        submitItem(
            PlaylistRestoreKey(
                tagSource = sourceType,
                sourceId = instance.id,
                tagIdAtSource = tagIdAtSource
            )
        )
        notifySourceChange(instance.id)
    }

    // ═════════════════════════════════════════════════════════════════════════
    // TRACKS
    // ═════════════════════════════════════════════════════════════════════════

    private suspend fun syncTrack(syncKey: String, payloadJson: String, deleteFlag: Boolean) {
        // A deletion uses the raw entity key without following aliases. No matching track makes it
        // a no-op.
        if (deleteFlag) {
            val existing = findTrackBySyncId(syncKey) ?: return
            // Only delete the track when no source tracks still reference it
            val children = sourceTrackDao.getByParentTrackId(existing.trackId)
            // When at least one source track still points at this parent, the track row is kept
            // and the deletion has no effect.
            if (children.isEmpty()) trackDao.deleteTrackById(existing.trackId.toInt())
            return
        }

        // The insert path ignores the entity key and takes the sync id from the payload, following
        // aliases before the lookup.
        val payload = json.decodeFromString<TrackSyncPayload>(payloadJson)
        // Resolve the payload's sync id to the local key, then look up an existing row.
        val resolvedKey = resolveRedirects(payload.syncId)
        val existing = trackDao.getTrackBySyncId(resolvedKey)

        // An existing row keeps its id and sync id. A new row is built with id 0 and the resolved
        // key.
        val entity = TrackEntity(
            trackId = existing?.trackId ?: 0L,
            syncId = existing?.syncId ?: resolvedKey,
            title = payload.title,
            bpm = payload.bpm,
            keyNote = payload.keyNote,
            releaseDate = payload.releaseDate?.let { LocalDate.parse(it) },
            label = payload.label,
            durationSeconds = payload.durationSeconds,
            starRating = payload.starRating,
            comments = payload.comments,
            colorId = payload.colorId,
            coverImageId = payload.coverImageKey?.let { getOrCreateCoverImageId(it) }
                ?: existing?.coverImageId,
            lastNonTangleAddedAt = payload.lastNonTangleAddedAt,
            titleNorm = payload.titleNorm,
            // Keep the stored timestamp when it is set; otherwise stamp with wall-clock time.
            updatedAtMs = if (existing != null && existing.updatedAtMs > 0) existing.updatedAtMs
            else Clock.System.now().toEpochMilliseconds(),
        )
        // Update or insert is chosen by the lookup above. The same TrackEntity shape is used for
        // both.
        if (existing != null) {
            trackDao.updateTrack(entity)
        } else {
            trackDao.insertTrack(entity)
        }
    }

    // Counts sync-meta side writes. It is raised here on each merger fallback in syncTrackPayload
    // and in markFilterChanged, and it is never reset, so readers compare two readings of it.
    private var depth: Int = 0

    /** Sync meta writes made here outside the merger, so a cached meta snapshot can tell it is stale. */
    fun sideWriteCount(): Int = depth

    // Bumped before the re-lookup, so the count includes fallbacks that still left the parent
    // track missing.
    private fun onTrackCreated() {
        processedCount++
    }

    // The old parent is queued; processPendingTracks removes it once no source track points at it.
    private fun cleanUpParentTrack(trackId: Long) {
        // The id goes into pendingTrackIds; purgePendingTracks drains that set.
        pendingTrackIds.add(trackId)
    }

    // Parent tracks that lost their last source track but are not marked deleted
    private val missingParentTrackIds = mutableSetOf<Long>()

    private suspend fun syncTrackPayload(key: String, payloadJson: String, deleted: Boolean): EntityApplyDetails {
        val payload = json.decodeFromString(SourceTrackSyncPayload.serializer(), payloadJson)
        // The key is parsed without a guard, so a malformed source-track key throws even when the
        // payload carries every field.
        val parsed = SyncKeys.parseSourceTrackKey(key)
        // The source type comes only from the payload. Unlike the instance key and the id at
        // source, it has no fallback to the parsed key.
        val sourceType = parseSourceType(payload.sourceType)
        val idAtSource = payload.idAtSource.ifBlank { parsed.idAtSource }
        val instanceKey = payload.sourceInstanceSyncKey.ifBlank { parsed.instanceSyncKey }
        if (deleted) {
            // A deletion uses the raw instance key. A missing instance, or one whose sync meta is
            // marked deleted, is reported as applied with nothing touched.
            val existingInstance = findSourceInstance(instanceKey)
                ?: return EntityApplyDetails(applied = true)
            val instanceMeta = syncMetaDao.find("source_instance", instanceKey)
            if (instanceMeta?.deleted == true) {
                return EntityApplyDetails(applied = true)
            }
            // The row is read before it is deleted, so its parent track id is still known for the
            // cleanup below.
            val existingTrack = sourceTrackDao.getBySourceAndIdAtSource(
                sourceType,
                existingInstance.id,
                idAtSource
            )
            sourceTrackDao.deleteBySourceAndIdAtSource(sourceType, existingInstance.id, idAtSource)
            // Metadata stored for this id at source under this instance is removed together with
            // the row, including any visibility keys.
            metadataDao.deleteMetadataForEntityAtSource(
                entityId = idAtSource,
                entityType = MetadataEntityType.Track,
                source = sourceType,
                sourceId = existingInstance.id
            )
            // Only a parent left with no source tracks is considered. It is deleted when its own
            // track sync meta is marked deleted, and otherwise recorded in missingParentTrackIds
            // with the row kept.
            if (existingTrack != null) {
                val siblings = sourceTrackDao.getByParentTrackId(existingTrack.parentTrackId)
                if (siblings.isEmpty()) {
                    val parentTrack = trackDao.getTrackById(existingTrack.parentTrackId)
                    val parentSyncId = parentTrack?.syncId.orEmpty()
                    val parentMeta = syncMetaDao.find("track", parentSyncId)
                    if (parentMeta?.deleted == true) {
                        trackDao.deleteTrackById(existingTrack.parentTrackId.toInt())
                    } else {
                        missingParentTrackIds.add(existingTrack.parentTrackId)
                    }
                }
            }
            notifySourceChange(existingInstance.id)
            return EntityApplyDetails(applied = true)
        }
        // The insert path follows aliases for the instance key and may create the instance or
        // throw TombstonedSourceException.
        val resolvedInstanceKey = resolveRedirects(instanceKey)
        val instance = loadSourceInstance(resolvedInstanceKey, sourceType)
        // The parent track key is resolved again inside findTrackByKey. Resolving an already
        // resolved key returns it unchanged when its chain ends, so the result is the same.
        val resolvedTrackKey = resolveRedirects(payload.parentTrackSyncId)
        var trackKey = resolvedTrackKey
        var parent = findTrackByKey(resolvedTrackKey)
        if (parent == null) {
            // No local track yet: let the merger provide one, then look it up again
            trackKey = trackSyncMerger.resolveTrackSyncId(
                payload,
                instance,
                sourceType,
                idAtSource,
                resolvedTrackKey
            )
            onTrackCreated()
            depth++
            parent = findTrackByKey(trackKey)
        }
        // Still no parent after the merger ran: the record is not applied. The missing reference
        // names the key the merger returned, which may differ from the payload's parent key.
        if (parent == null) {
            return EntityApplyDetails(
                applied = false,
                missingRefs = listOf(EntityRef("track", trackKey))
            )
        }
        val parentId = parent.trackId

        // The existing row is matched by source type, local instance id and id at source, not by
        // the source-track sync key.
        val existing = sourceTrackDao.getBySourceAndIdAtSource(sourceType, instance.id, idAtSource)
        // With an album sync id, the album is created or renamed, using the key as the name when
        // the payload has none. Without one, the album id is null, which clears any previous album
        // link on update.
        val albumIdResolved = payload.albumSyncId?.let { albumKey ->
            val albumName = payload.albumName ?: albumKey
            upsertAlbum(albumKey, albumName).albumId
        }
        // The track cover is never carried by the payload. The stored value is kept, and a new row
        // starts with none.
        val trackCoverImageId = existing?.trackCoverImageId
        val sourceTrack = SourceTrackEntity(
            id = existing?.id ?: 0L,
            parentTrackId = parentId,
            sourceType = sourceType,
            sourceId = instance.id,
            idAtSource = idAtSource,
            localObservationSubjectId = existing?.localObservationSubjectId,
            albumId = albumIdResolved,
            trackCoverImageId = trackCoverImageId,
            title = payload.title,
            artistsJson = payload.artistsJson,
            albumName = payload.albumName,
            durationSeconds = payload.durationSeconds,
            bpm = payload.bpm,
            keyNote = payload.keyNote,
            releaseDate = payload.releaseDate?.let { LocalDate.parse(it) },
            label = payload.label,
            starRating = payload.starRating,
            comments = payload.comments,
            colorId = payload.colorId,
            createdAt = Instant.fromEpochMilliseconds(payload.createdAtMs),
            updatedAt = Instant.fromEpochMilliseconds(payload.updatedAtMs),
        )
        // An update keeps the stored createdAt and ignores the payload's creation time. Only a new
        // row takes createdAt from the payload.
        if (existing == null) {
            sourceTrackDao.insert(sourceTrack)
        } else {
            sourceTrackDao.update(sourceTrack.copy(createdAt = existing.createdAt))
            // The source track moved to another parent track
            if (existing.parentTrackId != parent.trackId) {
                syncTrack(existing.parentTrackId, parent.syncId, sourceType)
                cleanUpParentTrack(existing.parentTrackId)
            }
        }

        // Runs after the row write. A null metadata list leaves stored metadata untouched, and
        // visibility keys are never replaced here.
        replaceMetadata(
            entityType = MetadataEntityType.Track,
            entityId = idAtSource,
            sourceType = sourceType,
            instanceId = instance.id,
            metadata = payload.metadata
        )
        // Visibility is written last so it acts on the metadata and row just stored.
        applyTrackVisibility(payload, sourceType, instance.id, idAtSource)
        notifySourceChange(instance.id)
        return EntityApplyDetails(applied = true)
    }

    private val pendingTrackIds = mutableSetOf<Long>()

    // Tangle sources, missing tracks and tracks whose sync meta is marked deleted are skipped.
    // Otherwise the track's sync id is queued with the merger together with the string passed as
    // instanceId, which is the new parent's sync id when called from syncTrackPayload.
    private suspend fun syncTrack(trackId: Long, instanceId: String, sourceType: SourceTypeEntity) {
        if (sourceType == SourceTypeEntity.Tangle) return
        val track = trackDao.getTrackById(trackId) ?: return
        val meta = syncMetaDao.find("track", track.syncId)
        if (meta?.deleted == true) return
        // Queued for the collection merger
        trackSyncMerger.queueAliasPair(track.syncId, instanceId)
    }

    /**
     * Process pending track work. Returns true if any
     * observable work was performed.
     */
    suspend fun processPendingTracks(): Boolean {
        // Pending parents are purged first. The merger's pairs are then always processed, because
        // processPendingPairs is the left operand of `||` and is never short-circuited away.
        val purged = purgePendingTracks()
        return trackSyncMerger.processPendingPairs() || purged
    }

    // Example: queued ids 4 and 9, where 4 has no source tracks and 9 still has one. Track 4 is
    // deleted and true is returned; 9 leaves the queue and is not retried.
    private suspend fun purgePendingTracks(): Boolean {
        if (pendingTrackIds.isEmpty()) return false
        var purged = false

        // The set is copied and cleared before the loop, so the pass works on a fixed list.
        val ids = pendingTrackIds.toList()
        pendingTrackIds.clear()
        for (trackId in ids) {
            // A track that is already gone is skipped without counting as purged work.
            val track = trackDao.getTrackById(trackId) ?: continue

            val instances = sourceTrackDao.getByParentTrackId(trackId)
            if (instances.isEmpty()) {
                trackDao.deleteTrackById(trackId.toInt())
                purged = true
            }
        }
        return purged
    }

    private suspend fun purgeDeletedTrack(trackId: Long) {
        val track = trackDao.getTrackById(trackId) ?: return
        val instances = sourceTrackDao.getByParentTrackId(trackId)
        if (instances.isNotEmpty()) return
        val tsid = track.syncId
        val tombstone = syncMetaDao.find("track", tsid)
        if (tombstone?.deleted == true) {
            trackDao.deleteTrackById(trackId.toInt())
        }
    }

    // The domain SourceType is matched to the entity by enum name. An entity type with no
    // same-named domain value writes no visibility. The third argument is the local instance id
    // and the fourth the id at source.
    private suspend fun applyTrackVisibility(
        sourceTrack: SourceTrackSyncPayload,
        sourceTypeEntity: SourceTypeEntity,
        mergerProcId: Long,
        syncId: String
    ) {
        val sourceType = runCatching {
            SourceType.valueOf(sourceTypeEntity.name)
        }.getOrNull() ?: return

        // syncHidden is compared with true, so a null flag in an authoritative payload counts as
        // visible.
        if (sourceTrack.visibilityAuthoritative) {
            // Authoritative payloads set visibility explicitly.
            sourceVisibilityWriter.applyAuthoritativeSyncVisibility(
                idAtSource = syncId,
                sourceType = sourceType,
                sourceId = mergerProcId,
                syncHidden = sourceTrack.syncHidden == true,
                syncVisibilityReason = sourceTrack.syncVisibilityReason
            )
        } else {
            // Otherwise visibility is only ever set from metadata, never unset.
            sourceVisibilityWriter.applyLegacySetOnlyFromMetadata(
                idAtSource = syncId,
                sourceType = sourceType,
                sourceId = mergerProcId,
                metadata = sourceTrack.metadata
            )
        }
    }

    private class SyncCache {

        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val keyMappings = HashMap<String, String>()

        val sourceInstancesById = HashMap<String, SourceInstanceEntity>()
        val tagsByKey = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val resolvedStrings = HashMap<String, String>()
        val resolvedKeys = HashMap<String, String>()
    }

    // Applies one tag payload from a source, creating, updating or removing the local tag and its metadata.
    private suspend fun syncTag(resId: String, data: String, isDelete: Boolean): Boolean {
        val payload = json.decodeFromString(TagSyncPayload.serializer(), data)
        val keyInfo = SyncKeys.parseTagKey(resId)
        // The instance key, tag source and tag id each prefer a non-blank payload field and fall
        // back to the parsed key. An unknown tag source name throws in parseSourceType.
        val sourceInstanceKey = payload.sourceInstanceSyncKey.ifBlank { keyInfo.instanceSyncKey }
        val tagSource = payload.tagSource.ifBlank { keyInfo.tagSource }
        val tagSourceType = parseSourceType(tagSource)
        val tagIdAtSource = payload.tagIdAtSource.ifBlank { keyInfo.tagIdAtSource }

        if (isDelete) {
            // A deletion uses the raw instance key. With no local instance the tag is treated as
            // already gone.
            val instance = findSourceInstance(sourceInstanceKey) ?: return true
            // A file-import tag is never deleted by a sync deletion. Only its tag sync-meta record
            // is removed.
            if (isFileImport(tagSourceType, tagIdAtSource)) {
                clearTagOrigin(tagSourceType, instance.id, tagIdAtSource)
                return true
            }
            // Skip when the source instance itself is marked as deleted.
            val instanceMeta = syncMetaDao.find("source_instance", sourceInstanceKey)
            if (instanceMeta?.deleted == true) return true
            // Reset before the delete, so later findTag calls in the batch do not return the
            // deleted tag.
            resetCaches()
            tagDao.deleteTag(tagSourceType, instance.id, tagIdAtSource)
            notifySourceChange(instance.id)
            return true
        }

        val ownerKey = resolveRedirects(sourceInstanceKey)
        // The instance is loaded with the tag's source type. upsertSourceInstance overwrites the
        // stored instance type with that value.
        val instance = loadSourceInstance(ownerKey, parseSourceType(payload.tagSource.ifBlank { keyInfo.tagSource }))
        // On the insert path a file-import tag is likewise left as stored locally, and only its
        // sync-meta record is cleared.
        if (isFileImport(tagSourceType, tagIdAtSource)) {
            clearTagOrigin(tagSourceType, instance.id, tagIdAtSource)
            return true
        }
        // The existing tag decides between update and insert. It also feeds the previous name,
        // link group and settings merge.
        val existing = findTag(tagSourceType, instance.id, tagIdAtSource)
        // Uses enum valueOf, so an unknown status name throws and the record fails.
        val status = parseTagStatus(payload.status)
        val settings = TagSyncMapper.resolveSettings(payload, tagSourceType, tagIdAtSource, existing)
        val resolvedTag = TagSyncMapper.applySettings(
            TagEntity(
                tagSource = tagSourceType,
                sourceId = instance.id,
                tagIdAtSource = tagIdAtSource,
                name = payload.name,
                previousName = resolvePreviousName(payload, existing, status),
                type = payload.type,
                comments = payload.comments,
                status = status,
                linkGroupId = resolveTagLinkGroupId(payload, existing),
                parentFolderIdAtSource = payload.parentFolderIdAtSource
            ),
            settings
        )

        // Reset before the write so cached lookups of this tag, including a cached null for a new
        // tag, are dropped.
        resetCaches()
        if (existing != null) tagDao.updateTag(resolvedTag) else tagDao.insertTag(resolvedTag)
        // Tag metadata is replaced the same way as track metadata. A null list keeps what is
        // stored.
        replaceMetadata(MetadataEntityType.Tag, tagIdAtSource, tagSourceType, instance.id, payload.metadata)
        notifySourceChange(instance.id)
        return true
    }

    // Example: stored PENDING_RENAME named "A" and incoming PENDING_RENAME named "A" with no
    // previous name keeps the stored previous name. Any other case without a payload value yields
    // null, which clears it.
    private fun resolvePreviousName(
        payload: TagSyncPayload,
        existing: TagEntity?,
        status: TagStatus
    ): String? {
        return if (payload.previousName != null) {
            payload.previousName
        } else if (existing?.status == TagStatus.PENDING_RENAME &&
            status == TagStatus.PENDING_RENAME &&
            existing.name == payload.name
        ) {
            existing.previousName
        } else {
            null
        }
    }

    private suspend fun syncVisibilityOverride(
        itemKey: String,
        payloadJson: String,
        isTombstone: Boolean
    ): EntityApplyDetails {
        // The key is parsed without a guard, so a malformed key throws before the fallback payload
        // can be built.
        val parsedKey = SyncKeys.parseVisibilityOverrideKey(itemKey)
        // An undecodable payload falls back to the fields carried by the item key.
        val payload = runCatching {
            json.decodeFromString(VisibilityOverrideSyncPayload.serializer(), payloadJson)
        }.getOrNull() ?: VisibilityOverrideSyncPayload(
            entityKind = parsedKey.entityKind,
            sourceType = parsedKey.sourceType,
            sourceInstanceSyncKey = parsedKey.instanceSyncKey,
            entityIdAtSource = parsedKey.entityIdAtSource,
            userOverride = "",
            updatedAtMs = 0L
        )
        // An unknown kind or source type returns EntityApplyDetails(true) with no write or notification,
        // unlike a missing source instance.
        val kind = parseVisibilityKind(payload.entityKind.ifBlank { parsedKey.entityKind })
            ?: return EntityApplyDetails(true)
        val sourceType = runCatching {
            parseSourceType(payload.sourceType.ifBlank { parsedKey.sourceType })
        }.getOrNull() ?: return EntityApplyDetails(true)
        val instanceSyncKey = payload.sourceInstanceSyncKey
            .ifBlank { parsedKey.instanceSyncKey }
        // The instance is looked up after following aliases. A missing one fails the record with a
        // missing source_instance reference rather than creating the instance.
        val resolvedKey = resolveRedirects(instanceSyncKey)
        val instanceId = findSourceInstance(resolvedKey)?.id
            ?: return EntityApplyDetails(false, listOf(EntityRef("source_instance", resolvedKey)))
        val entityIdAtSource = payload.entityIdAtSource.ifBlank { parsedKey.entityIdAtSource }

        if (isTombstone) {
            // A tombstone deletes the override whatever the payload holds, then still notifies the
            // instance.
            visibilityOverrideDao.deleteOverride(kind, sourceType, instanceId, entityIdAtSource)
        } else {
            // The fallback payload built on decode failure has a blank userOverride, so an
            // undecodable non-tombstone writes nothing and still returns EntityApplyDetails(true).
            val userOverride = payload.userOverride.takeIf { it.isNotBlank() }
                ?: return EntityApplyDetails(true)
            // Only a name matching a UserVisibilityOverride value is stored. The stored column
            // keeps the raw string.
            val parsedOverride = runCatching {
                UserVisibilityOverride.valueOf(userOverride)
            }.getOrNull() ?: return EntityApplyDetails(true)
            visibilityOverrideDao.upsert(
                VisibilityOverrideEntity(
                    entityKind = kind,
                    sourceType = sourceType,
                    sourceId = instanceId,
                    entityIdAtSource = entityIdAtSource,
                    userOverride = userOverride,
                    updatedAtMs = payload.updatedAtMs
                )
            )
        }
        notifySourceChange(instanceId)
        return EntityApplyDetails(true)
    }

    // ── Tag membership (SourceTrackTag + SourceTrackPlaylistPosition) ─────

    private suspend fun processTagMembership(
        key: String, payloadJson: String, isDelete: Boolean,
    ): Boolean {
        val payload =
            json.decodeFromString(TagMembershipSyncPayload.serializer(), payloadJson)

        // Reconstruct keys from payload fields or parse from syncKey
        val parsed = SyncKeys.parseTagMembershipKey(key)
        // Both keys prefer non-blank payload fields and fall back to the parsed membership key.
        val sourceTrackKey = payload.sourceTrackKey.ifBlank { parsed.sourceTrackKey }
        val tagKey = payload.tagKey.ifBlank { parsed.tagKey }

        if (isDelete) {
            // A deletion looks up the source track and the tag's instance by raw keys, without
            // following aliases. A parse error in the tag key throws.
            val st = findSourceTrack(sourceTrackKey)
            val (tagSource, instanceSyncKey, tagIdAtSource) = SyncKeys.parseTagKey(tagKey)
            val instance = findSourceInstance(instanceSyncKey)
            if (st == null || instance == null) return true  // already gone
            val parsedSourceType = parseSourceType(tagSource)
            // Unlike the tag handler, a file-import tag reached through a membership record is
            // deleted outright through removeTag.
            if (isFileImport(parsedSourceType, tagIdAtSource)) {
                removeTag(parsedSourceType, instance.id, tagIdAtSource)
            } else {
                // Removes both the membership row and this source track's position rows in that
                // playlist, so no orphaned positions remain.
                sourceTrackTagDao.delete(st.id, parsedSourceType, instance.id, tagIdAtSource)
                // Clean up playlist position rows if any
                sourcePlaylistPositionDao.deleteBySourceTrackAndPlaylist(
                    st.id, parsedSourceType, instance.id, tagIdAtSource,
                )
            }
            notifySourceChange(instance.id)
            return true
        }

        // The insert path follows aliases for both the source track and the tag's instance. A
        // missing one returns false, so the record is reported as not applied.
        val st = resolveSourceTrack(sourceTrackKey) ?: return false
        val (tagSource, instanceSyncKey, tagIdAtSource) = SyncKeys.parseTagKey(tagKey)
        val instanceKey = resolveRedirects(instanceSyncKey)
        val instance = findSourceInstance(instanceKey) ?: return false
        val parsedSourceType = parseSourceType(tagSource)

        if (isFileImport(parsedSourceType, tagIdAtSource)) {
            removeTag(parsedSourceType, instance.id, tagIdAtSource)
            return true
        }

        // The tag row only has to exist; its value is not used further. A missing tag makes the
        // record not applied.
        val tagEntity = findTag(parsedSourceType, instance.id, tagIdAtSource) ?: return false

        val parsedStatus = parseCrossRefStatus(payload.status)
        // The membership is written as an upsert of its status, with the status name parsed by
        // enum valueOf.
        sourceTrackTagDao.upsertStatus(st.id, parsedSourceType, instance.id, tagIdAtSource, parsedStatus)
        notifySourceChange(instance.id)
        return true
    }

    // Lookup caches for source instances, tags and resolved keys.
    private class LookupCache {

        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val resolvedKeys = HashMap<String, String>()
        val keyMappings = HashMap<String, String>()
        val keys = HashMap<String, String>()
    }

    // Applies one playlist-position payload to the local store, either removing the entry or upserting it.
    private suspend fun applyPlaylistPosition(syncKey: String, payloadJson: String, deleteFlag: Boolean): Boolean {
        val payload = json.decodeFromString(PlaylistPositionSyncPayload.serializer(), payloadJson)
        val parsed = SyncKeys.parsePlaylistPositionKey(syncKey)
        val sourceTrackKey = payload.sourceTrackKey.ifBlank { parsed.sourceTrackKey }
        val tagKey = payload.tagKey.ifBlank { parsed.tagKey }

        // A deletion looks things up by raw keys. A missing source track or instance counts as
        // already applied.
        if (deleteFlag) {
            val sourceTrack = findSourceTrack(sourceTrackKey)
            val parsedTag = SyncKeys.parseTagKey(tagKey)
            val tagInstance = findSourceInstance(parsedTag.instanceSyncKey)
            return if (sourceTrack == null || tagInstance == null) {
                true
            } else {
                val deletedSourceType = parseSourceType(parsedTag.tagSource)
                if (isFileImport(deletedSourceType, parsedTag.tagIdAtSource)) {
                    removeTag(
                        sourceType = deletedSourceType,
                        trackSourceId = tagInstance.id,
                        sourceTagId = parsedTag.tagIdAtSource,
                    )
                } else {
                    // Removes only the entry at the position carried in the sync key, not the
                    // payload's position, so other entries of the same track in the playlist stay.
                    sourcePlaylistPositionDao.deleteEntryByPosition(
                        sourceTrackId = sourceTrack.id,
                        tagSource = deletedSourceType,
                        sourceId = tagInstance.id,
                        tagIdAtSource = parsedTag.tagIdAtSource,
                        position = parsed.position.toInt(),
                    )
                    // The playlist rebuild is queued after the single-entry delete so the stored
                    // snapshot can restore the full order.
                    submitItem(
                        PlaylistRestoreKey(
                            tagSource = deletedSourceType,
                            sourceId = tagInstance.id,
                            tagIdAtSource = parsedTag.tagIdAtSource,
                        )
                    )
                }
                notifySourceChange(tagInstance.id)
                true
            }
        }

        // The insert path follows aliases. A missing source track, instance or tag returns false
        // instead of creating anything.
        val sourceTrack = resolveSourceTrack(sourceTrackKey) ?: return false
        val parsedTag = SyncKeys.parseTagKey(tagKey)
        val tagInstance = findSourceInstance(resolveRedirects(parsedTag.instanceSyncKey)) ?: return false
        val sourceType = parseSourceType(parsedTag.tagSource)

        if (isFileImport(sourceType, parsedTag.tagIdAtSource)) {
            removeTag(
                sourceType = sourceType,
                trackSourceId = tagInstance.id,
                sourceTagId = parsedTag.tagIdAtSource,
            )
            return true
        }

        findTag(
            sourceType,
            tagInstance.id,
            parsedTag.tagIdAtSource,
        ) ?: return false
        // addedAt is optional and stays null when the payload has no timestamp.
        sourcePlaylistPositionDao.upsertRemotePosition(
            sourceTrackId = sourceTrack.id,
            tagSource = sourceType,
            sourceId = tagInstance.id,
            tagIdAtSource = parsedTag.tagIdAtSource,
            position = payload.position,
            addedAt = payload.addedAtMs?.let { Instant.fromEpochMilliseconds(it) },
            playlistItemIdAtSource = payload.playlistItemIdAtSource,
            status = parseCrossRefStatus(payload.status),
        )
        // When the tag is a Playlist with a decodable stored snapshot, this rebuild rewrites all
        // of its positions from that snapshot. A row upserted above then survives only as far as
        // the snapshot lists it.
        submitItem(
            PlaylistRestoreKey(
                tagSource = sourceType,
                sourceId = tagInstance.id,
                tagIdAtSource = parsedTag.tagIdAtSource,
            )
        )
        notifySourceChange(tagInstance.id)
        return true
    }

    // Only live preference records whose key is in the mergeable catalogue are queued. Deletions,
    // other keys and all other entity types are ignored.
    fun applyEntityRecord(record: EntityRecord) {
        if (!record.deleted && record.entityType == "preference") {
            if (record.entityKey !in RoamingPreferenceCatalog.mergeableKeys) return
            enqueuePreferenceUpdate(
                entityKey = record.entityKey,
                payloadJson = record.payloadJson,
                deleted = false,
            )
        }
    }

    private fun enqueuePreferenceUpdate(
        entityKey: String,
        payloadJson: String,
        deleted: Boolean,
    ) {
        // Runs nothing now. The repository runs the block later, so decode errors in the
        // preference payload surface there, not in the caller.
        preferencesRepository.enqueue {
            applyRoamingPreference(deleted, entityKey, payloadJson)
        }
    }

    private suspend fun applyCapturePostSync(
        entityKey: String,
        payloadJson: String,
        deleted: Boolean,
    ) {
        // A deletion removes the post row and every extraction state row of that post id.
        val postId = SyncKeys.checkPostId(entityKey)
        if (deleted) {
            capturePostDao.deleteById(postId)
            captureExtractionStateDao.deleteByPostId(postId)
            return
        }
        val payload = json.decodeFromString(CapturePostSyncPayload.serializer(), payloadJson)
        val existing = capturePostDao.getById(payload.id)
        // A post dismissed locally stays dismissed.
        val userStatus = if (existing?.userStatus == "dismissed") "dismissed" else payload.userStatus
        capturePostDao.upsert(
            CapturePostEntity(
                id = payload.id,
                provider = payload.provider,
                sourceUrl = payload.sourceUrl,
                rawText = payload.rawText,
                createdAtMs = payload.createdAtMs,
                userStatus = userStatus,
                localTrackJson = CaptureMapper.encodeTrackPayload(payload.localTrack, json)
                    ?: existing?.localTrackJson,
                parseIntent = payload.parseIntent ?: existing?.parseIntent,
                submittedAtMs = if (existing == null) payload.createdAtMs else existing.submittedAtMs,
            )
        )
        // After the post row is written, a carried local track also becomes an extraction row
        // through upsertLocalCapture.
        payload.localTrack?.let { upsertLocalCapture(payload.id, it) }
    }

    private suspend fun applyCapturePostParseSync(
        entityKey: String,
        payloadJson: String,
        deleted: Boolean,
    ) {
        val postId = SyncKeys.requirePostId(entityKey)
        if (deleted) {
            capturePostParseDao.deleteByPostId(postId)
            return
        }
        val payload = json.decodeFromString(CapturePostParseSyncPayload.serializer(), payloadJson)
        // The stored row is read by the post id from the key, while the written row uses the
        // payload's post id.
        val existing = capturePostParseDao.getByPostId(postId)
        capturePostParseDao.upsert(
            CapturePostParseEntity(
                postId = payload.postId,
                parseStatus = payload.parseStatus,
                parseErrorCode = payload.parseErrorCode,
                authorHandle = payload.authorHandle.firstNonBlank(existing?.authorHandle),
                captionSnippet = payload.captionSnippet.firstNonBlank(existing?.captionSnippet),
                previewImageKey = MediaUrlResolver.firstNonBlank(
                    payload.previewImageKey,
                    existing?.previewImageKey,
                ),
                fingerprint = payload.fingerprint,
                slideCount = payload.slideCount,
                updatedAtMs = payload.updatedAtMs,
            )
        )
    }

    // Returns the receiver if it is not blank, else the fallback if it is not blank, else null.
    private fun String?.firstNonBlank(fallback: String?): String? =
        this?.takeIf { it.isNotBlank() } ?: fallback?.takeIf { it.isNotBlank() }

    // Applies one synced capture extraction: removes it when deleted, otherwise stores it and updates stale marks.
    private suspend fun applyCaptureExtractionSync(syncKey: String, payloadJson: String, deleted: Boolean) {
        val parsed = SyncKeys.parseCaptureExtractionKey(syncKey)
        if (deleted) {
            // A deletion removes the extraction and its state row by the full sync key.
            captureExtractionDao.deleteById(syncKey)
            captureExtractionStateDao.deleteById(syncKey)
            return
        }
        val payload = json.decodeFromString(CaptureExtractionSyncPayload.serializer(), payloadJson)
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val post = capturePostDao.getById(payload.postId)
        // The post's stored local track decides whether this extraction competes with a locally
        // captured one. dismissKey is that local capture's extraction id.
        val localTrack = CaptureMapper.decodeTrackPayload(post?.localTrackJson, json)
        val dismissKey = localTrack?.let {
            CaptureMapper.trackKeyWithPrefix(payload.postId, it)
        }
        var incomingStale = payload.stale
        // Only runs when a local capture exists and this extraction is a different one.
        if (localTrack != null && dismissKey != null && dismissKey != payload.id) {
            val oldState = captureExtractionStateDao.getById(payload.id)
            val savedOvercount = oldState?.status == "saved"
            // Non-text local capture: if this extraction's own state is not "saved", the incoming
            // row is stored stale. If it is saved, the local capture is marked stale instead.
            if (!isTextPayload(localTrack)) {
                if (!savedOvercount) {
                    incomingStale = true
                } else {
                    markCaptureStale(dismissKey, nowMs)
                }
            } else {
                // Text local capture: a non-empty-slide extraction marks the local capture stale,
                // but only while the local capture has no state row.
                if (!CaptureTypes.isEmptySlide(payload.kind)) {
                    val dismissState = captureExtractionStateDao.getById(dismissKey)
                    if (dismissState == null) {
                        markCaptureStale(dismissKey, nowMs)
                    }
                }
            }
        }
        captureExtractionDao.upsert(
            CaptureExtractionEntity(
                id = payload.id,
                postId = payload.postId,
                contentHashHex = parsed.contentHashHex,
                kind = payload.kind,
                title = payload.title,
                artistsJson = payload.artists.takeIf { it.isNotEmpty() }?.let { json.encodeToString(it) },
                album = payload.album,
                isrc = payload.isrc,
                confidence = payload.confidence,
                provenanceJson = payload.provenance.takeIf { it.isNotEmpty() }?.let { json.encodeToString(it) },
                stale = incomingStale,
                slideIndex = payload.slideIndex,
                slideCount = payload.slideCount,
                updatedAtMs = payload.updatedAtMs,
            ),
        )
        // With no local capture, or when this extraction is the local capture itself, the other
        // client-provenance extractions of the post are marked stale.
        if (localTrack == null || dismissKey == payload.id) {
            markOtherCapturesStale(payload.postId, payload.id, nowMs)
        }
    }

    /** Upserts the extraction row for a local capture and marks other captures of the post stale. */
    private suspend fun upsertLocalCapture(postId: String, payload: CaptureLocalTrackPayload) {
        val nowMs = Clock.System.now().toEpochMilliseconds()
        // The row id is derived by CaptureMapper from the post and the local track. An existing
        // row with that id is handled separately below.
        val extraction = CaptureMapper.toExtractionEntity(postId, payload, nowMs, json)
        val existingExt = captureExtractionDao.getById(extraction.id)
        if (existingExt != null) {
            // An existing row that is stale, or that lacks client provenance, is left unchanged.
            // Only a live client row is overwritten.
            if (existingExt.stale) return
            if (!CaptureMapper.hasClientProvenance(existingExt, json)) {
                return
            }
            captureExtractionDao.upsert(extraction)
            return
        }
        // A new text capture is stored stale when the post already has a live extraction that is
        // not an empty slide and has no client provenance.
        val markStale =
            isTextPayload(payload) &&
                captureExtractionDao.getByPostId(postId).any {
                !it.stale &&
                    !CaptureTypes.isEmptySlide(it.kind) &&
                    !CaptureMapper.hasClientProvenance(it, json)
            }
        val toWrite = if (markStale) extraction.copy(stale = true) else extraction
        captureExtractionDao.upsert(toWrite)
        // Other captures of the post are marked stale with the new row's timestamp, not the
        // current clock.
        markOtherCapturesStale(postId, extraction.id, extraction.updatedAtMs)
    }

    private fun isTextPayload(payload: CaptureLocalTrackPayload): Boolean =
        payload.sourcePlatform == "text"

    // Only a client-provenance row that is not yet stale is changed. A missing row or a row
    // without client provenance is left alone.
    private suspend fun markCaptureStale(captureId: String, updatedAtMs: Long) {
        val row = captureExtractionDao.getById(captureId) ?: return
        if (!CaptureMapper.hasClientProvenance(row, json)) return
        if (row.stale) return
        captureExtractionDao.upsert(row.copy(stale = true, updatedAtMs = updatedAtMs))
    }

    // Skips the kept row, rows without client provenance and rows that have a state record. Only
    // rows not already stale are rewritten.
    private suspend fun markOtherCapturesStale(postId: String, keepId: String, updatedAtMs: Long) {
        captureExtractionDao.getByPostId(postId).forEach { other ->
            if (other.id == keepId) return@forEach
            if (!CaptureMapper.hasClientProvenance(other, json)) return@forEach
            if (captureExtractionStateDao.getById(other.id) != null) return@forEach
            if (!other.stale) {
                captureExtractionDao.upsert(
                    other.copy(stale = true, updatedAtMs = updatedAtMs),
                )
            }
        }
    }

    /** Applies a synced capture extraction state: deletes it or upserts the decoded payload. */
    private suspend fun applyCaptureState(key: String, payloadJson: String, deleted: Boolean) {
        // The key supplies the post id and content hash for the stored row, while the id comes
        // from the payload.
        val parsed = SyncKeys.parseCaptureKey(key)
        if (deleted) {
            captureExtractionStateDao.deleteById(key)
            return
        }
        val payload = json.decodeFromString<CaptureExtractionStateSyncPayload>(payloadJson)
        captureExtractionStateDao.upsert(
            CaptureExtractionStateEntity(
                id = payload.id,
                postId = parsed.postId,
                contentHashHex = parsed.contentHashHex,
                status = payload.status,
                savedTrackSyncId = payload.savedTrackSyncId,
                updatedAtMs = payload.updatedAtMs,
            ),
        )
    }

    private suspend fun applyCaptureMatchHint(captureKey: String, payloadJson: String, isTombstone: Boolean) {
        // The decoded key supplies the post id and content hash; the payload supplies the id.
        val decoded = SyncKeys.decodeCaptureKey(captureKey)
        if (isTombstone) {
            captureMatchHintDao.deleteById(captureKey)
            return
        }
        val payload = json.decodeFromString<CaptureMatchHintSyncPayload>(payloadJson)
        captureMatchHintDao.upsert(
            CaptureMatchHintEntity(
                id = payload.id,
                postId = decoded.postId,
                contentHashHex = decoded.contentHashHex,
                candidatesJson = payload.candidates
                    .takeIf { it.isNotEmpty() }
                    ?.let { json.encodeToString(ListSerializer(CaptureMatchHintCandidatePayload.serializer()), it) },
                searchedPlatformsJson = payload.searchedPlatforms
                    .takeIf { it.isNotEmpty() }
                    ?.let { json.encodeToString(ListSerializer(String.serializer()), it) },
                updatedAtMs = payload.updatedAtMs,
            ),
        )
    }

    // Keeps the tag's local link group unless the payload says the tag left that group.
    private suspend fun resolveTagLinkGroupId(payload: TagSyncPayload, existing: TagEntity?): Long? {
        // Example: a payload group uuid that is stored locally wins; an unknown uuid keeps the
        // tag's stored group. With no uuid, a stored group is dropped only when its uuid equals
        // leftLinkGroupUuid.
        return payload.linkGroupUuid?.let { uuid ->
            linkGroupDao.getByUuid(uuid)?.id ?: existing?.linkGroupId
        } ?: existing?.linkGroupId?.let { localGroupId ->
            if (payload.leftLinkGroupUuid == null) {
                localGroupId
            } else {
                val group = linkGroupDao.getById(localGroupId)
                if (group?.uuid == payload.leftLinkGroupUuid) null else localGroupId
            }
        }
    }

    private suspend fun syncLinkGroup(payloadJson: String, deleteFlag: Boolean) {
        val payload = json.decodeFromString<LinkGroupSyncPayload>(payloadJson)
        // A deletion removes the group by uuid. Member tags are not touched here.
        if (deleteFlag) {
            val existing = linkGroupDao.getByUuid(payload.uuid)
            if (existing != null) linkGroupDao.delete(existing.id)
            return
        }
        val existing = linkGroupDao.getByUuid(payload.uuid)
        val lg = if (existing != null) {
            // Only the name is updated, and only when it differs.
            if (existing.name != payload.name) linkGroupDao.update(existing.copy(name = payload.name))
            existing
        } else {
            // The inserted row is re-read by id, then by uuid. If neither finds it, this throws.
            val newId = linkGroupDao.insert(LinkGroupEntity(uuid = payload.uuid, name = payload.name))
            linkGroupDao.getById(newId) ?: linkGroupDao.getByUuid(payload.uuid)
            ?: error("Inserted link group ${payload.uuid} was not found")
        }
        // Attach each member tag that can be found locally to this link group.
        payload.memberTagKeys.forEach { key ->
            val tagKey = SyncKeys.parseTagKey(key)
            val targetKey = resolveRedirects(tagKey.instanceSyncKey)
            val targetInstance = findSourceInstance(targetKey) ?: return@forEach
            val sType = parseSourceType(tagKey.tagSource)
            val tag = findTag(sType, targetInstance.id, tagKey.tagIdAtSource) ?: return@forEach
            if (tag.linkGroupId != lg.id) {
                // Reset before each tag write so a cached tag does not keep its old group.
                resetCaches()
                tagDao.updateTag(tag.copy(linkGroupId = lg.id))
            }
        }
    }


    // Applies a synced album payload to the local album row: deletes it, or creates it if missing
    // and then updates its name and cover image.
    private suspend fun syncAlbumPayload(
        entityJson: String,
        isDeleted: Boolean,
    ) {
        val payload = json.decodeFromString(AlbumSyncPayload.serializer(), entityJson)
        // The album is matched by its resolved key for both deletion and update.
        val uniqueKey = resolveRedirects(payload.syncId)
        val existing = albumDao.getAlbumBySyncId(uniqueKey)
        if (isDeleted) {
            existing?.let { albumDao.deleteAlbumById(it.albumId) }
            return
        }
        // A missing album is inserted with no cover and re-read by id, then by sync id. If neither
        // finds it, this throws.
        val album = existing ?: albumDao.getAlbumById(
            albumDao.insertAlbum(
                AlbumEntity(
                    syncId = uniqueKey,
                    name = payload.name,
                    albumCoverImageId = null,
                ),
            ),
        ) ?: albumDao.getAlbumBySyncId(uniqueKey)
            ?: throw IllegalStateException("Inserted album $uniqueKey was not found")
        // The name always follows the payload. The cover changes only when the payload carries a
        // cover key.
        val updated = album.copy(
            name = payload.name,
            albumCoverImageId = payload.coverImageKey?.let { getOrCreateCoverImageId(it) }
                ?: album.albumCoverImageId,
        )
        // Written only when the data class differs, so a repeated identical record causes no
        // update.
        if (updated != album) {
            albumDao.updateAlbum(updated)
        }
    }

    // Takes a serialized track-album payload and either adds or removes the link between a
    // track and an album, looking both up by their sync ids.
    private suspend fun applyTrackAlbumSync(rawPayload: String, deleteFlag: Boolean): EntityApplyDetails {
        val payload = json.decodeFromString(TrackAlbumSyncPayload.serializer(), rawPayload)
        val trackKey = resolveRedirects(payload.trackSyncId)
        val albumKey = resolveRedirects(payload.albumSyncId)

        if (deleteFlag) {
            // A deletion does nothing when either the track or the album is missing, and still
            // reports success.
            val track = findTrackBySyncId(trackKey)
            val album = albumDao.getAlbumBySyncId(albumKey)
            if (track != null && album != null) {
                trackAlbumDao.deleteTrackAlbumCrossRef(TrackAlbumEntity(track.trackId, album.albumId))
            }
        } else {
            // An insert names whichever side is missing first as the missing reference: the track
            // before the album.
            val track = findTrackByKey(trackKey) ?: return EntityApplyDetails(applied = false, missingRefs = listOf(EntityRef("track", trackKey)))
            val album = albumDao.getAlbumBySyncId(albumKey) ?: return EntityApplyDetails(applied = false, missingRefs = listOf(EntityRef("album", albumKey)))
            trackAlbumDao.insertTrackAlbumCrossRef(
                TrackAlbumEntity(track.trackId, album.albumId)
            )
        }
        return EntityApplyDetails(applied = true)
    }

    // Returns false only when an insert refers to an album that is not stored yet.
    private suspend fun syncAlbumSource(sourceJson: String, isDelete: Boolean): Boolean {
        val payload = json.decodeFromString(AlbumSourceSyncPayload.serializer(), sourceJson)

        val albumSyncId = resolveRedirects(payload.albumSyncId)
        val sourceInstanceSyncKey = resolveRedirects(payload.sourceInstanceSyncKey)

        return if (!isDelete) {
            val album = albumDao.getAlbumBySyncId(albumSyncId) ?: return false
            // May create the source instance, or throw TombstonedSourceException for a deleted
            // one.
            val sourceInstance = loadSourceInstance(
                sourceInstanceSyncKey,
                parseSourceType(payload.sourceType)
            )
            albumSourceDao.insert(
                AlbumSourceEntity(
                    album.albumId,
                    parseSourceType(payload.sourceType),
                    payload.albumIdAtSource,
                    sourceInstance.id
                )
            )
            notifySourceChange(sourceInstance.id)
            true
        } else {
            // A deletion needs both the album and the instance. Otherwise it is a no-op that still
            // returns true.
            val album = albumDao.getAlbumBySyncId(albumSyncId)
            val sourceInstance = findSourceInstance(sourceInstanceSyncKey)
            if (album != null && sourceInstance != null) {
                albumSourceDao.delete(
                    album.albumId,
                    parseSourceType(payload.sourceType),
                    payload.albumIdAtSource,
                    sourceInstance.id
                )
                notifySourceChange(sourceInstance.id)
            }
            true
        }
    }

    private suspend fun syncArtist(sourceJson: String, isDelete: Boolean) {
        val payload = json.decodeFromString(ArtistSyncPayload.serializer(), sourceJson)

        // An ArtistEntity built from the display name alone goes to the DAO for both insert and
        // delete. Every other column takes the constructor's default.
        val artist = ArtistEntity(
            name = payload.displayName
        )

        if (isDelete) {
            artistDao.deleteArtist(artist)
        } else {
            artistDao.insertArtist(artist)
        }
    }

    private val ids: MutableSet<Long> = mutableSetOf()

    /**
     * Applies a track-artist payload. On delete, removes the track's artist row for the
     * normalised artist name; otherwise inserts the artist and the track-artist row and
     * sets the row's position. Fails with the resolved track key when the track is not found.
     */
    private suspend fun applyTrackArtistSync(payloadJson: String, isDeleted: Boolean): EntityApplyDetails {
        val payload = json.decodeFromString(TrackArtistSyncPayload.serializer(), payloadJson)
        // The key is resolved before branching; both paths look the track up by it, and the
        // insert path reports it in the missing reference.
        val fileIdentity = resolveRedirects(payload.trackSyncId)
        // A deletion with no local track is reported as applied, while an insert without one is a
        // missing reference.
        if (isDeleted) {
            // Remove the track's row for the normalised artist name.
            findTrackBySyncId(fileIdentity)?.let { track ->
                trackArtistDao.deleteForTrackAndNorm(track.trackId, payload.artistNormName)
            }
            return EntityApplyDetails(true)
        } else {
            val track = findTrackByKey(fileIdentity)
                ?: return EntityApplyDetails(false, listOf(EntityRef("track", fileIdentity)))
            // Insert the artist, then the track-artist row.
            artistDao.insertArtist(ArtistEntity(payload.displayName))
            trackArtistDao.insert(
                TrackArtistEntity(
                    track.trackId,
                    payload.displayName,
                    payload.artistNormName,
                    payload.position,
                )
            )
            // Set the row's position to the payload's.
            trackArtistDao.updatePosition(track.trackId, payload.displayName, payload.position)
            return EntityApplyDetails(true)
        }
    }

    /**
     * Applies a genre payload: inserts or deletes the [GenreEntity] with the payload's
     * display name.
     */
    private suspend fun applyGenreSync(payloadJson: String, isDeleted: Boolean) {
        val payload = json.decodeFromString(GenreSyncPayload.serializer(), payloadJson)
        // As with artists, only the display name is set, and the same entity is used for insert
        // and delete.
        val entity = GenreEntity(payload.displayName)
        if (isDeleted) {
            genreDao.deleteGenre(entity)
        } else {
            genreDao.insertGenre(entity)
        }
    }

    /**
     * Applies a track-genre payload. On delete, removes the track's genre row; otherwise
     * inserts the [GenreEntity] and the track-genre row. Fails with the resolved track key
     * when the track is not found.
     */
    private suspend fun applyTrackGenreSync(payloadJson: String, isDeleted: Boolean): EntityApplyDetails {
        val payload = json.decodeFromString(TrackGenreSyncPayload.serializer(), payloadJson)
        val fileIdentity = resolveRedirects(payload.trackSyncId)
        if (isDeleted) {
            val track = findTrackBySyncId(fileIdentity)
            if (track != null) {
                // Delete by display name, or by the normalised name when the display name is blank.
                val deleteKey = payload.displayName.ifBlank { payload.genreNormName }
                trackGenreDao.deleteForTrackAndName(track.trackId, deleteKey)
            }
            return EntityApplyDetails(true)
        } else {
            // The normalised genre name is not used on insert; both rows are keyed by the display
            // name.
            val track = findTrackByKey(fileIdentity)
                ?: return EntityApplyDetails(false, listOf(EntityRef("track", fileIdentity)))
            // Insert the genre, then the track-genre row.
            genreDao.insertGenre(
                GenreEntity(payload.displayName)
            )
            trackGenreDao.insert(
                TrackGenreEntity(
                    track.trackId,
                    payload.displayName,
                )
            )
            return EntityApplyDetails(true)
        }
    }

    private suspend fun syncLibraryFolder(folderKey: String, payloadJson: String, inactive: Boolean) {
        val payload = json.decodeFromString<LibraryFolderSyncPayload>(payloadJson)
        val parsed = SyncKeys.parseLibraryFolderKey(folderKey)
        val instanceKey = payload.sourceInstanceSyncKey.ifBlank { parsed.instanceSyncKey }
        // The instance is loaded through the resolved key and may be created, or the call may
        // throw for a tombstoned key.
        val instance = loadSourceInstance(resolveRedirects(instanceKey), parseSourceType(payload.sourceType.ifBlank { parsed.sourceType }))
        val sourceType = parseSourceType(payload.sourceType.ifBlank { parsed.sourceType })
        val folderIdAtSource = payload.folderIdAtSource.ifBlank { parsed.folderIdAtSource }
        val now = Clock.System.now()
        // The stored row is read only to keep its createdAt value.
        val existing = libraryFolderDao.getByIdAtSource(sourceType = sourceType, sourceId = instance.id, folderIdAtSource = folderIdAtSource)
        // A deletion does not remove the folder. It is upserted with status "Inactive". updatedAt
        // is always the local clock, not a payload time.
        libraryFolderDao.upsertAll(
            listOf(
                LibraryFolderEntity(
                    sourceType = sourceType,
                    sourceId = instance.id,
                    folderIdAtSource = folderIdAtSource,
                    name = payload.name,
                    parentFolderIdAtSource = payload.parentFolderIdAtSource,
                    position = payload.position,
                    kind = payload.kind,
                    status = if (inactive) "Inactive" else payload.status,
                    createdAt = existing?.createdAt ?: now,
                    updatedAt = now,
                )
            )
        )
        notifySourceChange(instance.id)
    }

    private suspend fun syncImage(rawPayload: String, removed: Boolean) {
        val payload = json.decodeFromString<ImageSyncPayload>(rawPayload)
        // The lookup uses both the image key and the URL. A removal deletes whichever row matches
        // them.
        val existing = findOrCreateImage(payload.imageKey, payload.url)
        if (removed) {
            // A removal with no matching image does nothing; otherwise the row is deleted and also
            // dropped from the image cache.
            if (existing != null) { imageDao.deleteImage(existing); imageCache?.remove(existing) }
            return
        }
        // A live record goes to the overload, which looks the image up again and inserts or
        // updates it.
        syncImage(payload)
    }

    // ── Saved Filter ─────────────────────────────────────────────────────────────────
    // A deleted record removes the saved filter. Otherwise other filters with the same
    // trimmed name are reconciled: if one of them has a lower id it wins and the record
    // is dropped; else they are deleted and marked changed before the record is upserted.
    private suspend fun importSavedFilter(collectionId: String, entityJson: String, isDeleted: Boolean) {
        if (isDeleted) {
            savedFilterDao.deleteFilter(collectionId)
        } else {
            val payload = json.decodeFromString<SavedFilterSyncPayload>(entityJson)
            val name = payload.name.trim()
            // Ids are strings, so the lower-id test is lexicographic. Example: a record "b2" whose
            // name clashes with "a1" is dropped, while a record "a1" deletes "b2" and replaces it.
            val conflicting = savedFilterDao.getFiltersWithNameExcludingId(name, payload.id)
            if (conflicting.any { it.id < payload.id }) return
            for (stale in conflicting) {
                savedFilterDao.deleteFilter(stale.id)
                // Each removed clash gets its own sync-meta row so the removal is sent on.
                markFilterChanged(stale.id)
            }
            savedFilterDao.upsertFilter(
                SavedFilterEntity(
                    id = payload.id,
                    name = name,
                    filter = payload.filter,
                    isDefault = payload.isDefault,
                    uiJson = payload.uiJson,
                    iconKey = payload.iconKey,
                    surface = payload.surface,
                )
            )
            // A filter whose name maps to a preset tag adds that tag to the stored set;
            // the set is read, extended and written back, never shrunk here.
            FilterPresets.LABEL_TO_TAG_ID[payload.name.trim()]?.let { tag ->
                val tags = preferencesRepository.getPresetTagIds()
                // The preset tag is added to the stored set only when it is not already there.
                if (tag !in tags) preferencesRepository.setPresetTagIds(tags + tag)
            }
        }
    }

    // Maps each saved filter's id to its trimmed name.
    suspend fun getFilterNames(): Map<String, String> =
        savedFilterDao.getFilters().associate { it.id to it.name.trim() }

    suspend fun deleteFilter(collectionId: String) { savedFilterDao.deleteFilter(collectionId) }

    // Records a saved filter change for sync.
    private suspend fun markFilterChanged(collectionId: String) {
        // Counted as a side write so a cached sync-meta snapshot can see this change.
        depth++
        syncMetaDao.upsert(
            SyncMetaEntity("saved_filter", collectionId, Clock.System.now().toEpochMilliseconds(), syncLabel.label, true)
        )
    }

    // ═══════════════════════════════════════════════════════════════
    //  Default tag
    // ═══════════════════════════════════════════════════════════════

    // Adds a default tag to a source instance, or removes it when [remove] is set.
    private suspend fun syncDefaultTag(payloadJson: String, remove: Boolean) {
        val payload = json.decodeFromString<SourceDefaultTagSyncPayload>(payloadJson)

        val instanceKey = resolveRedirects(payload.sourceInstanceSyncKey)
        // Both the owning instance and the tag's instance must exist locally, as must the tag.
        // Otherwise the record is dropped silently and nothing is notified.
        val instance = findSourceInstance(instanceKey) ?: return

        val tagKey = SyncKeys.parseTagKey(payload.tagKey)
        val tagInstanceKey = resolveRedirects(tagKey.instanceSyncKey)
        val tagInstance = findSourceInstance(tagInstanceKey) ?: return
        val sourceType = parseSourceType(tagKey.tagSource)
        val tag = findTag(sourceType, tagInstance.id, tagKey.tagIdAtSource) ?: return

        if (remove) {
            // The delete uses the found tag's own fields, so it matches the row exactly as stored.
            sourceInstanceDefaultTagDao.delete(
                instance.id, tag.tagSource, tag.sourceId, tag.tagIdAtSource
            )
        } else {
            sourceInstanceDefaultTagDao.insert(
                SourceDefaultTagEntity(
                    sourceId = instance.id,
                    tagSource = tag.tagSource,
                    tagSourceId = tag.sourceId,
                    tagIdAtSource = tag.tagIdAtSource
                )
            )
        }
        notifySourceChange(instance.id)
    }

    // Returns null for any other kind, so the caller can tell "not handled here" apart from
    // "absent".
    suspend fun checkSavedFilter(kind: String, id: String): Boolean? =
        if (kind == "saved_filter") {
            savedFilterDao.filterIdExists(id)
        } else {
            null
        }

    // ═══════════════════════════════════════════════════════════════
    //  Sync key resolution helpers
    // ═══════════════════════════════════════════════════════════════

    /**
     * Scratch space for memoized sync-key resolutions: source instances by key,
     * tags by (source type, source id, tag id at source), and resolved keys.
     */
    private class ApplyCache {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()

        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()

        val resolvedKeys = HashMap<String, String>()
    }

    // ---- source track memberships -------------------------------------------

    // Lists the tag-membership and playlist-position keys that belong to a source track key.
    suspend fun listMembershipPairs(key: String): List<Pair<String, String>> {
        // A key that cannot be parsed yields an empty list rather than an exception.
        val parts = try {
            SyncKeys.parseSourceTrackKey(key)
        } catch (_: Throwable) {
            return emptyList()
        } ?: return emptyList()
        // The instance is looked up by the raw key, without following aliases.
        val inst = findSourceInstance(parts.instanceSyncKey) ?: return emptyList()
        val st = sourceTrackDao.getBySourceAndIdAtSource(inst.type, inst.id, parts.idAtSource)
            ?: return emptyList()
        return buildList {
            for (stt in sourceTrackTagDao.getBySourceTrackId(st.id)) {
                // Memberships whose tag instance has no sync key are left out. Tangle tags always
                // get a key.
                val tagKey = buildRemoteUrl(stt.tagSource, stt.sourceId, stt.tagIdAtSource) ?: continue
                add("tag_membership" to SyncKeys.buildTagMembershipKey(key, tagKey))
            }
            for (pos in sourcePlaylistPositionDao.getAnyStatusBySourceTrackId(st.id)) {
                val playlistKey = buildRemoteUrl(pos.tagSource, pos.sourceId, pos.tagIdAtSource)
                    ?: continue
                // A position is listed whatever its status, with the position widened to Long for
                // the key.
                add(
                    "playlist_position" to
                        SyncKeys.buildPlaylistPositionKey(key, playlistKey, pos.position.toLong())
                )
            }
        }
    }

    suspend fun hasMatchingEntity(entityType: String, key: String, deleted: Boolean): Boolean {
        // A deleted record always counts as matched.
        if (deleted) return true
        return when (entityType) {
            "track" -> {
                val t = findTrackByKey(resolveRedirects(key))
                // A provisional track counts as absent.
                t != null && !t.syncProvisional
            }
            "source_track" -> resolveSourceTrack(key) != null
            "source_instance" -> {
                val canonicalKey = resolveRedirects(key)
                findSourceInstance(canonicalKey) != null
            }
            "tag_membership" -> {
                val t = SyncKeys.parseTagMembershipKey(key)
                val sourceTrack = resolveSourceTrack(t.sourceTrackKey) ?: return false
                val tagParts = SyncKeys.parseTagKey(t.tagKey)
                val instanceCanonicalKey = resolveRedirects(tagParts.instanceSyncKey)
                val sourceInstance = findSourceInstance(instanceCanonicalKey) ?: return false
                sourceTrackTagDao.getBySourceTrackId(sourceTrack.id).any {
                    it.tagSource == parseSourceType(tagParts.tagSource) &&
                        it.sourceId == sourceInstance.id &&
                        it.tagIdAtSource == tagParts.tagIdAtSource
                }
            }
            "playlist_position" -> {
                val p = SyncKeys.parsePlaylistPositionKey(key)
                val sourceTrack = resolveSourceTrack(p.sourceTrackKey) ?: return false
                val tagParts = SyncKeys.parseTagKey(p.tagKey)
                val instanceCanonicalKey = resolveRedirects(tagParts.instanceSyncKey)
                val sourceInstance = findSourceInstance(instanceCanonicalKey) ?: return false
                sourcePlaylistPositionDao.getBySourceTrackId(sourceTrack.id).any {
                    it.tagSource == parseSourceType(tagParts.tagSource) &&
                        it.sourceId == sourceInstance.id &&
                        it.tagIdAtSource == tagParts.tagIdAtSource &&
                        it.position == p.position.toInt()
                }
            }
            "tag" -> {
                val t = SyncKeys.parseTagKey(key)
                val instanceCanonicalKey = resolveRedirects(t.instanceSyncKey)
                val si = findSourceInstance(instanceCanonicalKey) ?: return false
                val sourceType = parseSourceType(t.tagSource)
                findTag(sourceType, si.id, t.tagIdAtSource) != null
            }
            "visibility_override" -> findVisibilityOverride(key) != null
            "capture_post" -> { val p = SyncKeys.checkPostId(key); capturePostDao.getById(p) != null }
            "capture_extraction_state" ->
                captureExtractionStateDao.getById(key) != null

            else -> true
        }
    }

    // Lives only during a runGuarded batch. It is created lazily by findOrCreateImage and cleared
    // when the outermost batch ends.
    private var imageCache: ImageResolver.ImageIndex? = null

    // Example: a stored album "X" with incoming "" keeps "X" and writes nothing, while incoming
    // "Y" renames it. A new album with a blank name takes its sync key as the name.
    private suspend fun upsertAlbum(sourceKey: String, name: String): AlbumEntity {
        val syncId = resolveRedirects(sourceKey)
        val existing = albumDao.getAlbumBySyncId(syncId)
        if (existing != null) {
            val update = name.ifBlank { existing.name.ifBlank { syncId } }
            if (update.isBlank() || update == existing.name) return existing
            val updated = existing.copy(name = update)
            albumDao.updateAlbum(updated)
            return updated
        }
        val inserted = albumDao.insertAlbum(
            AlbumEntity(
                0L,
                syncId,
                name.ifBlank { syncId },
                null,
            )
        )
        // Re-read by id, then by sync id. If neither finds it, this throws.
        return albumDao.getAlbumById(inserted)
            ?: albumDao.getAlbumBySyncId(syncId)
            ?: error("Inserted album $syncId was not found")
    }

    private suspend fun upsertPlaylistTag(
        sourceType: SourceTypeEntity,
        tagId: Long,
        sourceInstanceKey: String,
        snapshot: TagSnapshot,
    ) {
        // A blank or missing tag name in the snapshot leaves the tag table untouched. The second
        // argument is the instance id and the third the tag id at source.
        val tagName = snapshot.tagName?.takeIf { it.isNotBlank() } ?: return
        val existing = findTag(sourceType, tagId, sourceInstanceKey)
        if (existing != null) {
            // An active tag that already has this name is left unwritten. Any other stored tag is
            // renamed and set ACTIVE.
            if (existing.name == tagName && existing.status == TagStatus.ACTIVE) return
            resetCaches()
            tagDao.updateTag(
                existing.copy(
                    name = tagName,
                    status = TagStatus.ACTIVE,
                )
            )
            return
        }
        resetCaches()
        // A new tag created from a snapshot always gets the type "Playlist", which syncPlaylist
        // requires before rebuilding.
        tagDao.insertTag(
            TagEntity(
                tagSource = sourceType,
                sourceId = tagId,
                tagIdAtSource = sourceInstanceKey,
                name = tagName,
                type = "Playlist",
                comments = null,
                status = TagStatus.ACTIVE,
            )
        )
    }

    /** Get the cover image id, inserting a stub if it's unknown. */
    private suspend fun getOrCreateCoverImageId(coverArt: String): Long {
        val existing = findOrCreateImage(coverArt, null)
        if (existing != null) return existing.imageId
        // Insert a stub.
        val resolved = ImageResolver.fromSource(coverArt)
        // A positive row id is returned directly; otherwise the stub is looked up again. If that
        // also fails, this throws.
        val inserted = insertImage(resolved)
        if (inserted > 0) return inserted
        // The insert returned no row id: look the image up again.
        return findOrCreateImage(coverArt, null)?.imageId
            ?: error("Inserted cover image stub $coverArt was not found")
    }

    // Outside a batch images are looked up directly; inside one through a lazily created cache.
    private suspend fun findOrCreateImage(key: String, altKey: String?): ImageEntity? {
        // Inside a sync batch, image lookups go through imageCache.
        if (activeCallDepth == 0) {
            return ImageResolver.findImage(imageDao, key, altKey)
        }
        val cache = imageCache ?: ImageResolver.ImageIndex(imageDao).also { imageCache = it }
        return cache.lookup(key, altKey)
    }

    private suspend fun insertImage(image: ImageEntity): Long {
        val id = imageDao.insertImage(image)
        // Only rows with a positive id go into the batch image cache, so later lookups in the
        // batch can find them.
        if (id > 0L) {
            imageCache?.put2(image.copy(imageId = id))
        }
        return id
    }
    // Ids are queued in first-seen order without duplicates. Example: changes to 5, 7 and 5 notify
    // 5 and then 7, once each.
    private val pendingSourceIds = LinkedHashSet<Long>()
    // Queued playlist rebuilds are likewise unique per playlist key, so a playlist touched by
    // several records is rebuilt once.
    private val pendingItems = LinkedHashSet<PlaylistRestoreKey>()

    private suspend fun syncImage(payload: ImageSyncPayload) {
        val imageKey = payload.imageKey
        val rawCoverImageUrl = payload.url
        val existing = findOrCreateImage(imageKey, rawCoverImageUrl)
        // Null when no urlResolver was given, or when the resolver returns null.
        val fallbackUrl = urlResolver?.resolveUrl(payload.mirrorKey)
        if (existing == null) {
            // A new image is created from the key and URL, with no path, plus the payload's type
            // and mirror data.
            val entity = ImageResolver.createEntity(imageKey, rawCoverImageUrl, null, payload.imageType, payload.mirrorKey, fallbackUrl)
            insertImage(entity)
            return
        }
        val entity = ImageResolver.updateEntity(
            entity = existing,
            source = imageKey,
            url = rawCoverImageUrl,
            path = null,
            imageType = payload.imageType,
            mirrorKey = payload.mirrorKey,
            mirrorUrl = fallbackUrl,
        )

        // The changed row keeps the stored imageId and is written through insertImage. An
        // unchanged row is not written.
        if (entity != existing) insertImage(entity)
    }

    private suspend fun removeTag(
        sourceType: SourceTypeEntity,
        trackSourceId: Long,
        sourceTagId: String,
    ) {
        // Reset before the delete so a cached tag is not returned afterwards.
        resetCaches()
        tagDao.deleteTag(sourceType, trackSourceId, sourceTagId)
        notifySourceChange(trackSourceId)
    }

    // A file-import anchor belongs to this device's folder: the tag stays, only its sync record
    // goes, so the anchor is no longer tracked as coming from the collection.
    private suspend fun clearTagOrigin(sourceType: SourceTypeEntity, sourceId: Long, sourceTagId: String) {
        val instance = sourceInstanceDao.getById(sourceId) ?: return
        // An instance without a sync key cannot carry a tag sync key, so nothing is removed.
        if (instance.syncKey.isBlank()) return
        syncMetaDao.delete("tag", SyncKeys.buildTagKey(sourceType.name, instance.syncKey, sourceTagId))
    }

    private fun isFileImport(sourceType: SourceTypeEntity, sourceTagId: String): Boolean {
        // Example: an id starting "file-import:" on LocalFolder is a file import; the same prefix
        // on a type outside the set is not.
        return sourceTagId.startsWith("file-import:") && sourceType in SUPPORTED_SOURCE_TYPES
    }

    private suspend fun notifySourceChange(sourceId: Long) {
        // Defer notifications while a sync batch is active.
        if (activeCallDepth > 0) {
            pendingSourceIds.add(sourceId)
            return
        }
        sourceChangeNotifier.notifyChange(sourceId)
    }

    // Flushes the queued playlist submissions and source notifications.
    private suspend fun endSyncBatch(syncPlaylists: Boolean) {
        val items = pendingItems.toList()
        pendingItems.clear()
        // The queue is cleared whatever syncPlaylists is. With false, the queued rebuilds are
        // dropped.
        if (syncPlaylists) {
            for (item in items) syncPlaylist(item)
        }
        // Notify all queued source changes.
        val sourceIds = pendingSourceIds.toList()
        pendingSourceIds.clear()
        for (sid in sourceIds) {
            sourceChangeNotifier.notifyChange(sid)
        }
    }

    private suspend fun submitItem(item: PlaylistRestoreKey) {
        if (activeCallDepth > 0) pendingItems.add(item) else syncPlaylist(item)
    }

    /**
     * Rebuilds the track positions of a playlist from its stored snapshot, matching
     * snapshot items to tracks via idAtSource and reusing the status of existing positions.
     */
    private suspend fun syncPlaylist(key: PlaylistRestoreKey) {
        // 1. Validate Playlist Parent
        val playlistTag = findTag(key.tagSource, key.sourceId, key.tagIdAtSource) ?: return
        // Only tags typed Playlist, in any letter case, are rebuilt. Other tags keep their
        // positions.
        if (!playlistTag.type.equals("Playlist", ignoreCase = true)) return

        // A missing snapshot or one that cannot be decoded leaves positions unchanged.
        val snapshotEntity = snapshotDao.get(key.sourceId, key.tagIdAtSource) ?: return
        val snapshot = runCatching {
            json.decodeFromString(TagSnapshot.serializer(), snapshotEntity.payload)
        }.getOrNull() ?: return

        val currentPositions = sourcePlaylistPositionDao.getByPlaylist(key.tagSource, key.sourceId, key.tagIdAtSource)

        // Safety Latch: Don't wipe if snapshot is empty
        if (snapshot.items.isEmpty() && currentPositions.isNotEmpty()) return

        // 2. Bridge IDs: Resolve positions to Tracks
        val resolvedCurrent = currentPositions.mapNotNull { pos ->
            sourceTrackDao.getById(pos.sourceTrackId)?.let { track -> pos to track }
        }

        val currentInSource = resolvedCurrent.filter {
            it.second.sourceType == key.tagSource &&
                    it.second.sourceId == key.sourceId &&
                    it.second.idAtSource.isNotBlank()
        }

        // 3. Queue Management for Uniqueness
        // Positions whose track is not a valid track of this source are carried over unchanged
        val tracksToDelete = resolvedCurrent
            .filterNot { it.second.sourceType == key.tagSource && it.second.sourceId == key.sourceId && it.second.idAtSource.isNotBlank() }
            .map { it.first }

        // Per source track, the existing positions are sorted by PositionComparator, so matches
        // without an item id reuse them in that order.
        val queueMap = currentInSource
            .groupBy { it.first.sourceTrackId }
            .mapValues { (_, pairs) ->
                pairs.map { it.first }.sortedWith(PositionComparator()).toMutableList()
            }

        val entities = mutableListOf<SourceTrackPlaylistPositionEntity>()

        // Items with a blank id, or an id starting with "~", are skipped and get no position.
        snapshot.items.forEach { itemMetadata ->
            if (itemMetadata.idAtSource.isBlank() || itemMetadata.idAtSource.startsWith("~")) return@forEach

            // Items whose id has no source track under this instance are skipped.
            val sourceTrack = sourceTrackDao.getBySourceAndIdAtSource(
                key.tagSource,
                key.sourceId,
                itemMetadata.idAtSource
            ) ?: return@forEach

            val queue = queueMap[sourceTrack.id] ?: mutableListOf()

            // Prefer the existing position with the same playlist item id, else take the first one
            val match = if (itemMetadata.playlistItemIdAtSource?.isNotBlank() == true) {
                val index = queue.indexOfFirst { it.playlistItemIdAtSource == itemMetadata.playlistItemIdAtSource }
                if (index >= 0) queue.removeAt(index) else queue.removeFirstOrNull()
            } else {
                queue.removeFirstOrNull()
            }

            entities.add(
                SourceTrackPlaylistPositionEntity(
                    sourceTrackId = sourceTrack.id,
                    tagSource = key.tagSource,
                    sourceId = key.sourceId,
                    tagIdAtSource = key.tagIdAtSource,
                    position = itemMetadata.position,
                    addedAt = itemMetadata.addedAt,
                    playlistItemIdAtSource = itemMetadata.playlistItemIdAtSource,
                    status = match?.status ?: CrossRefStatus.ACTIVE
                )
            )
        }

        // Carried-over rows from other sources are appended unchanged after the rebuilt ones.
        val toInsert = entities + tracksToDelete

        // 4. Final Persistence
        sourcePlaylistPositionDao.deleteAllForPlaylist(key.tagSource, key.sourceId, key.tagIdAtSource)
        if (toInsert.isNotEmpty()) {
            sourcePlaylistPositionDao.insertAll(toInsert)
        }
    }

    private suspend fun findTrackByKey(sourceSyncId: String): TrackEntity? {
        // Follows aliases first, unlike findTrackBySyncId, which looks up the given key as it is.
        val syncId = resolveRedirects(sourceSyncId)
        return trackDao.getTrackBySyncId(syncId)
    }

    private suspend fun findTrackBySyncId(syncId: String): TrackEntity? {
        return trackDao.getTrackBySyncId(syncId)
    }
    
    /**
     * Inserts or updates a source instance, only updating fields that are explicitly provided.
     *
     * When the source instance does not exist, it is created with the provided values.
     * Set createIfMissing=false to fail instead (the source instance must be synced first).
     *
     * By default, fails on tombstoned entities. Set acceptTombstones=true to allow operations
     * on tombstoned entities.
     *
     * @param sourceSyncId The sync ID of the source instance
     * @param sourceSystem The source system type
     * @param status The status (null = don't update existing, Active for a new entity)
     * @param name The name (null or blank = don't update existing)
     * @param rootUri The root URI (null or blank = don't update existing)
     * @param updatedAt The updated_at timestamp in epoch millis (null = don't update existing)
     * @param acceptTombstones If true, allows upserting tombstoned entities
     * @param createIfMissing If true, creates the entity when it doesn't exist
     * @return the existing/updated entity, a resolved one, or the newly created entity
     * @throws TombstonedSourceException if trying to upsert a tombstoned entity and acceptTombstones is false
     * @throws SourceInstanceNotSyncedException if the entity does not exist and createIfMissing is false
     */
    private suspend fun upsertSourceInstance(
        sourceSyncId: String,
        sourceSystem: SourceTypeEntity,
        status: SourceStatusEntity? = null,
        name: String? = null,
        rootUri: String? = null,
        updatedAt: Long? = null,
        acceptTombstones: Boolean = false,
        createIfMissing: Boolean = true
    ): SourceInstanceEntity {
        // The tombstone check applies only when no row exists. An existing row is still updated
        // even if its sync meta is marked deleted.
        if (!acceptTombstones) {
            val existing = findSourceInstance(sourceSyncId)
            if (existing == null) {
                val syncMeta = syncMetaDao.find("source_instance", sourceSyncId)
                if (syncMeta?.deleted == true) {
                    throw TombstonedSourceException(sourceSyncId)
                }
            }
        }

        // Looked up again; inside a cache scope this comes from the cache.
        val existing = findSourceInstance(sourceSyncId)
        if (existing != null) {
            val newStatus = status ?: existing.status
            val newName = name?.ifBlank { null } ?: existing.name
            val newRootUri = rootUri?.ifBlank { null } ?: existing.rootPath
            val newUpdatedAt = updatedAt?.let { Instant.fromEpochMilliseconds(it) } ?: existing.updatedAt
            
            // The type always follows the argument. Other fields keep their stored values when
            // their argument is null or blank.
            val updated = existing.copy(
                type = sourceSystem,
                status = newStatus,
                name = newName,
                rootPath = newRootUri,
                updatedAt = newUpdatedAt
            )
            // Written, with the caches reset, only when something changed.
            if (updated != existing) {
                resetCaches()
                sourceInstanceDao.update(updated)
            }
            return updated
        } else {
            // With no row for this key, an existing row of the same syncable type may be taken
            // over and re-keyed instead of creating a new one.
            val resolved = resolveSourceInstance(
                sourceSyncId,
                sourceSystem,
                status,
                name,
                rootUri,
                updatedAt,
            )
            if (resolved != null) {
                return resolved
            }
            if (!createIfMissing) {
                throw SourceInstanceNotSyncedException(sourceSyncId)
            }

            resetCaches()
            
            // A new row defaults to Active and has no updatedAt unless one was given.
            val newStatus = status ?: SourceStatusEntity.Active
            val newUpdatedAt = updatedAt?.let { Instant.fromEpochMilliseconds(it) }
            val entity = SourceInstanceEntity(
                // The Tangle source gets the same id as any other new row
                id = if (sourceSyncId == "Tangle" && sourceSystem == SourceTypeEntity.Tangle) 0L else 0L,
                type = sourceSystem,
                syncKey = sourceSyncId,
                status = newStatus,
                name = name,
                rootPath = rootUri,
                updatedAt = newUpdatedAt
            )
            val insertedId = sourceInstanceDao.insert(entity)
            // Re-read by the inserted id. If that fails, this throws.
            return sourceInstanceDao.getById(insertedId)
                ?: error("Inserted source instance $insertedId was not found")
        }
    }

    // Picks the stored source instance of the given type, records alias changes for its
    // sync key, and updates the stored instance when its fields differ.
    private suspend fun resolveSourceInstance(
        localId: String,
        sourceType: SourceTypeEntity,
        status: SourceStatusEntity? = null,
        name: String? = null,
        rootPath: String? = null,
        updatedAtEpochMillis: Long? = null,
    ): SourceInstanceEntity? {
        // Types that are not syncable never take over a row.
        if (!EntityStorePolicies.isSyncableSourceType(sourceType)) return null
        // Rows with a non-blank key come before blank ones, then by key. Example: keys "", "k2"
        // and "k1" pick "k1".
        val existing = sourceInstanceDao.getByType(sourceType)
            .minWithOrNull(compareBy<SourceInstanceEntity> { it.syncKey.isBlank() }.thenBy { it.syncKey })

        if (existing == null) return null

        val baseKey = existing.syncKey.takeIf { it.isNotBlank() } ?: localId
        val canonical = if (SourceIdRanker.isSupportedEntity(sourceType)) {
            SourceIdRanker.preferredId(baseKey, localId)
        } else {
            val meta = syncMetaDao.find("source_instance", baseKey)
            // For unranked types, a live sync meta for a different existing key returns null, so
            // the caller creates a separate row.
            if (meta != null && !meta.deleted && existing.syncKey.isNotBlank() && baseKey != localId) {
                return null
            }
            baseKey.ifBlank { localId }
        }

        val now = updatedAtEpochMillis ?: Clock.System.now().toEpochMilliseconds()
        // Both the old stored key and the incoming key get aliases to the canonical key. Example:
        // stored "a", incoming "b", canonical "a" writes only b to a.
        if (baseKey != canonical) {
            resetCaches()
            entityAliasDao.upsert(
                EntityAliasEntity(
                    baseKey,
                    canonical,
                    now,
                ),
            )
        }
        if (localId != canonical) {
            resetCaches()
            entityAliasDao.upsert(
                EntityAliasEntity(
                    localId,
                    canonical,
                    now,
                ),
            )
        }

        // The taken-over row is re-keyed to the canonical key, and given fields overwrite stored
        // ones.
        val updated = existing.copy(
            type = sourceType,
            syncKey = canonical,
            name = name?.ifBlank { null } ?: existing.name,
            rootPath = rootPath?.ifBlank { null } ?: existing.rootPath,
            status = status ?: existing.status,
            updatedAt = updatedAtEpochMillis?.let { Instant.fromEpochMilliseconds(it) } ?: existing.updatedAt,
        )
        if (updated != existing) {
            resetCaches()
            sourceInstanceDao.update(updated)
        }
        return updated
    }

    // Applies a synced deletion of the row that the table name and key point to;
    // returns false when the deletion could not be applied.
    suspend fun deleteByTableAndKey(tableName: String, syncKey: String): Boolean =
        when (tableName) {
            "source_instance" -> {
                // Follows aliases before deleting, and throws outside a runGuarded batch.
                deleteRemoteSource(resolveRedirects(syncKey))
                true
            }
            "source_track" -> {
                val key = SyncKeys.parseSourceTrackKey(syncKey)
                val instanceKey = resolveRedirects(key.instanceSyncKey)
                // The delete uses the instance's stored type, not the type named in the key.
                val instance = findSourceInstance(instanceKey) ?: return false
                sourceTrackDao.deleteBySourceAndIdAtSource(
                    instance.type,
                    instance.id,
                    key.idAtSource
                )
                true
            }
            "track" -> {
                val localTrack = trackDao.getTrackBySyncId(resolveRedirects(syncKey)) ?: return false
                val hasSources = sourceTrackDao.getByParentTrackId(localTrack.trackId).isNotEmpty()
                // A track that still has source tracks is not deleted and returns false.
                if (hasSources) return false
                trackDao.deleteTrackById(localTrack.trackId.toInt())
                true
            }
            "tag_membership" -> {
                val key = SyncKeys.parseTagMembershipKey(syncKey)
                val localTrack = resolveSourceTrack(key.sourceTrackKey)
                val parsedTag = SyncKeys.parseTagKey(key.tagKey)
                val instanceKey = resolveRedirects(parsedTag.instanceSyncKey)
                val instance = findSourceInstance(instanceKey)
                if (localTrack != null && instance != null) {
                    // Only the membership row is removed here. Playlist positions stay, unlike in
                    // processTagMembership.
                    sourceTrackTagDao.delete(
                        localTrack.id,
                        parseSourceType(parsedTag.tagSource),
                        instance.id,
                        parsedTag.tagIdAtSource
                    )
                }
                true
            }
            "tag" -> {
                val key = SyncKeys.parseTagKey(syncKey)
                val instanceKey = resolveRedirects(key.instanceSyncKey)
                val instance = findSourceInstance(instanceKey) ?: return false
                // Reset before the delete so the deleted tag is not served from the cache.
                resetCaches()
                tagDao.deleteTag(parseSourceType(key.tagSource), instance.id, key.tagIdAtSource)
                true
            }
            "track_artist" -> {
                val key = SyncKeys.parseTrackArtistKey(syncKey)
                // A missing track counts as already deleted.
                val localTrack = findTrackByKey(resolveRedirects(key.trackSyncId)) ?: return true
                trackArtistDao.deleteForTrackAndNorm(localTrack.trackId, key.artistName)
                true
            }
            "track_album" -> {
                val key = SyncKeys.parseTrackAlbumKey(syncKey)
                val localTrack = findTrackByKey(resolveRedirects(key.trackSyncId))
                val localAlbum = albumDao.getAlbumBySyncId(resolveRedirects(key.albumSyncId))
                if (localTrack != null && localAlbum != null) {
                    trackAlbumDao.deleteTrackAlbumCrossRef(TrackAlbumEntity(localTrack.trackId, localAlbum.albumId))
                }
                true
            }
            "album_source" -> {
                val key = SyncKeys.parseAlbumSourceKey(syncKey)
                val localAlbum = albumDao.getAlbumBySyncId(resolveRedirects(key.albumSyncId)) ?: return true
                val candidates = albumSourceDao.getSourcesForAlbum(localAlbum.albumId)
                // Every source row of the album with this type and album id at source is removed,
                // under any instance.
                candidates
                    .filter {
                        it.albumSource == parseSourceType(key.sourceType) &&
                            it.albumIdAtSource == key.albumIdAtSource
                    }
                    .forEach {
                        albumSourceDao.delete(
                            it.albumId,
                            it.albumSource,
                            it.albumIdAtSource,
                            it.sourceId
                        )
                    }
                true
            }
            "visibility_override" -> {
                // A key that cannot be matched to a stored override returns false.
                val key = findVisibilityOverride(syncKey) ?: return false
                visibilityOverrideDao.deleteOverride(
                    key.entityKind,
                    key.sourceType,
                    key.sourceId,
                    key.entityIdAtSource
                )
                true
            }
            "saved_filter" -> {
                savedFilterDao.deleteFilter(syncKey)
                true
            }
            "track_genre" -> {
                val key = SyncKeys.parseTrackGenreKey(syncKey)
                val localTrack = findTrackByKey(resolveRedirects(key.trackSyncId)) ?: return true
                // The genre is matched by name ignoring letter case. The stored spelling is used
                // for the delete when found.
                val existing = trackGenreDao.getGenresForTrack(localTrack.trackId)
                    .firstOrNull { it.genreName.equals(key.genreName, ignoreCase = true) }
                trackGenreDao.deleteForTrackAndName(localTrack.trackId, existing?.genreName ?: key.genreName)
                true
            }
            "playlist_position" -> {
                val key = SyncKeys.parsePlaylistPositionKey(syncKey)
                val localTrack = resolveSourceTrack(key.sourceTrackKey)
                val parsedTag = SyncKeys.parseTagKey(key.tagKey)
                val instanceKey = resolveRedirects(parsedTag.instanceSyncKey)
                val instance = findSourceInstance(instanceKey)
                if (localTrack != null && instance != null) {
                    // Only the entry at the key's position is removed. No playlist rebuild is
                    // queued here.
                    sourcePlaylistPositionDao.deleteEntryByPosition(
                        localTrack.id,
                        parseSourceType(parsedTag.tagSource),
                        instance.id,
                        parsedTag.tagIdAtSource,
                        key.position.toInt()
                    )
                }
                true
            }
            else -> false
        }

    // Counts source deletions started by this store.
    private var deletedSourceCount = 0

    // Deleting a source cascades through its rows, so it runs only inside a sync batch.
    private fun checkInSync() {
        check(activeCallDepth > 0) { "source deletion outside a sync batch" }
    }

    private suspend fun deleteRemoteSource(sourceKey: String) {
        checkInSync()
        // Counted before the cleaner runs, so a cleaner failure still counts.
        deletedSourceCount++
        sourceInstanceCleaner.deleteSource(sourceKey)
    }

    // Follows redirects until a key has none, stopping at the first key seen twice.
    private suspend fun resolveRedirects(key: String): String {
        var current = key
        val seen = LinkedHashSet<String>()
        while (true) {
            // Example: a to b to c, where c has no alias, returns c. a to b to a returns a,
            // because a is seen twice.
            if (!seen.add(current)) return current
            current = findNewSyncId(current) ?: return current
        }
    }

    // Enum valueOf: an unknown name throws IllegalArgumentException. The callers that must not
    // fail wrap this in runCatching.
    private fun parseSourceType(type: String): SourceTypeEntity = SourceTypeEntity.valueOf(type)

    // Returns null instead of throwing for an unknown kind.
    private fun parseVisibilityKind(kind: String): VisibilityOverrideEntityKind? =
        runCatching { VisibilityOverrideEntityKind.valueOf(kind) }.getOrNull()

    private fun parseSourceStatus(status: String): SourceStatusEntity =
        SourceStatusEntity.valueOf(status)

    private fun parseTagStatus(status: String): TagStatus =
        TagStatus.valueOf(status)

    private fun parseCrossRefStatus(status: String): CrossRefStatus =
        CrossRefStatus.valueOf(status)

    private suspend fun buildRemoteUrl(type: SourceTypeEntity, sourceInstanceId: Long, tagName: String): String? {
        // Tangle tags use the literal "Tangle" as their instance part. Other types need a stored
        // instance with a non-blank sync key.
        if (type == SourceTypeEntity.Tangle) {
            return SyncKeys.buildTagKey(type.name, "Tangle", tagName)
        }
        val si = sourceInstanceDao.getById(sourceInstanceId)
            ?: return null
        val syncKey = si.syncKey?.takeIf { it.isNotBlank() } ?: return null
        return SyncKeys.buildTagKey(type.name, syncKey, tagName)
    }

    // Log message functions
    private fun unknownEntityTypeMessage(entityType: String) =
        "Skipping unknown collection sync entity type: $entityType"

    private fun keepLocalBaseMessage(type: SourceTypeEntity, sourceKey: String) =
        "Keeping local base for ${type.name}/$sourceKey: remote base is empty but the list has tracks here"

    // The first argument is the record's deleted flag. True clears the stored preference; false
    // decodes the payload and applies it.
    private fun applyRoamingPreference(
        roamingEnabled: Boolean,
        preferenceKey: String,
        preferenceJson: String,
    ) {
        if (roamingEnabled) {
            RoamingPreferenceCatalog.clearPreference(preferencesRepository, preferenceKey)
        } else {
            RoamingPreferenceCatalog.applyPayload(
                preferencesRepository,
                json.decodeFromString<PreferenceSyncPayload>(preferenceJson),
            )
        }
    }

    private companion object {

        /**
         * The file-based source types whose "file-import:" tags isFileImport treats specially.
         */
        private val SUPPORTED_SOURCE_TYPES = setOf(
            SourceTypeEntity.LocalFolder, SourceTypeEntity.ExternalHarddrive,
            SourceTypeEntity.USB, SourceTypeEntity.CD, SourceTypeEntity.RekordboxFile, SourceTypeEntity.ITunesFile,
        )
    }

    private suspend fun findVisibilityOverride(syncKey: String): VisibilityOverrideEntity? {
        // Any failure to parse the key, kind or type, or a missing instance, gives null rather
        // than an exception.
        val parsed = runCatching { SyncKeys.parseVisibilityOverrideKey(syncKey) }.getOrNull() ?: return null
        val kind = parseVisibilityKind(parsed.entityKind) ?: return null
        val sourceType = runCatching { parseSourceType(parsed.sourceType) }.getOrNull() ?: return null
        val instance = findSourceInstance(resolveRedirects(parsed.instanceSyncKey)) ?: return null
        return visibilityOverrideDao.getOverride(kind, sourceType, instance.id, parsed.entityIdAtSource)
    }

    // Resolves the instance key before looking up the source instance.
    private suspend fun resolveSourceTrack(syncKey: String): SourceTrackEntity? {
        val parsed = SyncKeys.parseSourceTrackKey(syncKey)
        val instance = findSourceInstance(resolveRedirects(parsed.instanceSyncKey)) ?: return null
        // The lookup uses the instance's stored type, not the type named in the key.
        return sourceTrackDao.getBySourceAndIdAtSource(instance.type, instance.id, parsed.idAtSource)
    }

    private suspend fun findSourceTrack(syncKey: String): SourceTrackEntity? {
        val parsed = SyncKeys.parseSourceTrackKey(syncKey)
        // Uses the raw instance key without following aliases. The deletion paths rely on this.
        val instance = findSourceInstance(parsed.instanceSyncKey) ?: return null
        return sourceTrackDao.getBySourceAndIdAtSource(
            instance.type,
            instance.id,
            parsed.idAtSource,
        )
    }

    // Replaces the entity's metadata at this source; visibility keys are left untouched.
    private suspend fun replaceMetadata(
        entityType: MetadataEntityType,
        entityId: String,
        sourceType: SourceTypeEntity,
        instanceId: Long,
        metadata: List<Metadata>?,
    ) {
        // Null leaves stored metadata as it is, while an empty list removes every non-visibility
        // key. Example: a stored mood entry with an incoming empty list is deleted.
        if (metadata == null) return
        metadataDao.deleteMetadataForEntityAtSourceExcept(
            entityId = entityId,
            entityType = entityType,
            source = sourceType,
            sourceId = instanceId,
            protectedKeys = TrackVisibilityRules.visibilityKeys,
        )
        // Blank keys and visibility keys are dropped and exact duplicates removed before insert,
        // so protected keys are never written twice.
        val entries = metadata
            .filter { it.key.isNotBlank() && it.key !in TrackVisibilityRules.visibilityKeys }
            .distinct()
            .map { meta ->
            EntityMetadata(
                entityId = entityId,
                entityType = entityType,
                source = sourceType,
                sourceId = instanceId,
                metaKey = meta.key,
                metaValue = meta.value,
            )
        }
        if (entries.isNotEmpty()) {
            metadataDao.insertAll(entries)
        }
    }
}
