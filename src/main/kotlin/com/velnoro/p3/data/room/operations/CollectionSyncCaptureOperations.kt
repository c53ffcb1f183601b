package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.GatedDispatch
import com.velnoro.data.sync.JsonConfig
import com.velnoro.data.sync.MemoContext
import com.velnoro.data.sync.SourceIdRanker
import com.velnoro.data.sync.SyncKeyDeriver
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.withContext
import com.velnoro.data.sync.SyncPayloadEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlin.coroutines.coroutineContext
import com.velnoro.p3.data.room.entities.TrackAlbumEntity
import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.api.sync.JsonComparer
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import kotlin.time.Clock
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.data.room.entities.SnapshotEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.LinkGroupEntity
import com.velnoro.p3.data.room.entities.TrackArtistEntity
import com.velnoro.p3.data.room.entities.TrackGenreEntity
import com.velnoro.p3.data.room.entities.SourceDefaultTagEntity
import com.velnoro.p3.data.room.entities.TrackSplitPairEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import com.velnoro.p3.data.room.entities.CapturePostEntity
import com.velnoro.data.sync.PreferenceSyncPayload
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.data.sync.SnapshotSourceAssigner
import com.velnoro.data.sync.SnapshotSyncPayload
import com.velnoro.data.sync.TrackSyncPayload
import kotlinx.serialization.encodeToString
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.data.sync.SourceTrackSyncPayload
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import com.velnoro.data.sync.TagSyncMapper
import com.velnoro.data.sync.TagSyncPayload
import com.velnoro.data.sync.TagMembershipSyncPayload
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.data.sync.PlaylistPositionSyncPayload
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind
import com.velnoro.p3.data.filtering.SavedFilterEntity
import com.velnoro.data.sync.Fnv1aHasher
import com.velnoro.data.sync.ImageResolver
import com.velnoro.data.sync.SavedFilterSyncPayload
import com.velnoro.djlibrary.domain.core.EstimatedAddedFactory
import com.velnoro.djlibrary.domain.core.LocalTagFactory

/**
 * Daos and the recorder are constructor-injected and never reassigned. Several are internal rather
 * than private, so code in the same module that receives this instance, such as the capture blocks
 * built with `this` below, can reach them.
 */
@Suppress("LongParameterList", "TooManyFunctions")
class CollectionSyncCaptureOperations(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    internal val sourceTrackDao: SourceTrackDao,
    internal val tagDao: TagDao,
    internal val sourceTrackTagDao: SourceTrackTagDao,
    internal val sourcePlaylistPositionDao: SourceTrackPlaylistPositionDao,
    internal val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val artistDao: ArtistDao,
    internal val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val entityMetadataDao: EntityMetadataDao,
    private val imageDao: ImageDao,
    private val savedFilterDao: SavedFilterDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val preferencesRepository: PreferencesRepository,
    /**
     * The mutation recorder the capture methods write into.
     */
    mutationRecorder: CollectionMutationRecorder,
    private val gatedDispatch: GatedDispatch,
) {

    private companion object {
        /**
         * Page size for recorder.liveKeysPage in tombstoneVanishedPlaylistPositions; a page
         * shorter than this ends the paging loop.
         */
        private const val LIVE_KEY_PAGE = 2_000
        private const val TAG_PAGE = 500
        /**
         * Table name of the memoized tombstone read in isSourceInstanceTombstoned.
         * recordSourceInstance forgets that read using the same string written as a literal, so
         * the two must stay equal.
         */
        private const val SOURCE_INSTANCE_TOMBSTONE = "source_instance_tombstone"
        // Prefix of tags created by file imports.
        private const val FILE_IMPORT_TAG_PREFIX = "file-import:"
        // Prefix of synthetic id-at-source values.
        private const val SYNTHETIC_ID_AT_SOURCE_PREFIX = "~"
        // File-based source types.
        private val FILE_SOURCE_TYPES = setOf(
            SourceTypeEntity.LocalFolder,
            SourceTypeEntity.ExternalHarddrive,
            SourceTypeEntity.USB,
            SourceTypeEntity.CD,
            SourceTypeEntity.RekordboxFile,
        )
        /**
         * Entity type that recordMembership writes under. instanceGraphKeys and
         * isSyncedPendingRemoval build their keys with the same string written as a literal.
         */
        const val ENTITY_TAG_MEMBERSHIP = "tag_membership"
    }

    internal val recorder: CollectionMutationRecorder = mutationRecorder

    /** Shared JSON codec; see [JsonConfig]. */
    internal val json: Json = JsonConfig.json

    /**
     * Second step of syncKeyFor's fallback chain, consulted only when an instance has no stored
     * sync key.
     */
    private val syncKeyDeriver = SyncKeyDeriver(preferencesRepository)

    /** Runs a capture write through the capture scheduler. */
    private suspend fun capturing(block: suspend () -> Unit) {
        // Calls nest: recordTrackGraph, for example, runs inside one capturing block and calls
        // recordAlbum and recordImage, which each pass through GatedDispatch again.
        gatedDispatch.runWhenAllowed(block)
    }

    /**
     * Sweep-memoized check whether the source instance with [syncKey] has been deleted.
     */
    suspend fun isSourceInstanceTombstoned(syncKey: String): Boolean = sweepRead(SweepRead(SOURCE_INSTANCE_TOMBSTONE, syncKey)) {
        // Within a sweep, the first answer for a key is reused until recordSourceInstance forgets
        // it; outside a sweep, every call asks the recorder again.
        recorder.isDeleted("source_instance", syncKey)
    }

    /**
     * True when [syncKey] ranks 0, i.e. the source instance key is still pending.
     */
    internal fun isPendingSourceInstanceKey(syncKey: String): Boolean = SourceIdRanker.rankId(syncKey) == 0

    /**
     * Records a tombstone for an entity deleted locally, found by key diff.
     */
    suspend fun recordKeyDiffTombstone(entityType: String, entityKey: String, sourceInstanceSyncKey: String = "") {
        // The tombstone payload is a small JSON object naming the entity type, key and source
        // instance key. The instance key defaults to an empty string when the caller has none.
        capturing {
            recorder.recordMutation(entityType, entityKey, {
                buildJsonObject {
                    put("entityType", entityType)
                    put("entityKey", entityKey)
                    put("sourceInstanceSyncKey", sourceInstanceSyncKey)
                }.toString()
            }, deleted = true)
        }
    }

    /**
     * Tombstones a track only if it no longer exists locally.
     */
    suspend fun tombstoneTrackIfOrphaned(trackSyncId: String) {
        capturing {
            // The existence check runs inside the gated block, so a track that exists again under
            // the same sync id by then is not tombstoned.
            if (trackDao.getTrackBySyncId(trackSyncId) == null) {
                recorder.recordMutation("track", trackSyncId, {
                    buildJsonObject {
                        put("syncId", trackSyncId)
                    }.toString()
                }, deleted = true)
            }
        }
    }

    /**
     * Runs [block] as a reprojection write.
     */
    suspend fun <T> asReprojection(block: suspend () -> T): T = recorder.runOffNested(block)

    /** Runs [block] as a reprojection inside a sweep memo. */
    suspend fun <T> asSweep(block: suspend () -> T): T = asReprojection {
        // Opens a sweep memo context when none is active.
        val memo = sweepMemo()
        // Reusing an outer memo keeps nested sweeps on one memo, so cached reads and visited marks
        // are shared rather than starting fresh.
        if (memo != null) {
            block()
        } else {
            // withContext installs a new MemoContext only for the block, so its cached reads and
            // visited rows end when the sweep ends.
            withContext(MemoContext()) { block() }
        }
    }

    /** Runs [block] on the recorder's write connection, through the active sweep memo if there is one. */
    suspend fun <T> inWriteBatch(block: suspend () -> T): T = recorder.withWriteConnection {
        // Outside a sweep the block runs directly; inside one it goes through memo.runOnce on the
        // recorder's write connection.
        val memo = sweepMemo()
        if (memo == null) block() else memo.runOnce(block)
    }

/**
 * Capture-side operations over the sync ledger and the local daos.
 */

    /** The sweep memo installed in the current coroutine context, if any. */
    private suspend fun sweepMemo(): MemoContext? = coroutineContext[MemoContext]

    /**
     * Returns true outside any sweep, so upserts are only deduplicated while a sweep memo is
     * active. Inside a sweep, the answer comes from memo.markVisited for the row.
     */
    internal suspend fun firstInSweep(row: SweepRow): Boolean =
        sweepMemo()?.markVisited(row) ?: true

    /**
     * Keys are compared by data-class equality, so two calls with equal table and id share one
     * memo entry within a sweep. Without a memo, load runs on every call.
     */
    internal suspend fun <T> sweepRead(key: SweepRead, load: suspend () -> T): T {
        val memo = sweepMemo()
        if (memo != null) {
            return memo.memoize(key, load)
        }
        return load()
    }

    /**
     * The table string keeps ids from different tables apart: SweepRead("source_instance", 5) and
     * SweepRead("track", 5) are distinct memo keys.
     */
    internal suspend fun instanceById(id: Long): SourceInstanceEntity? =
        sweepRead(SweepRead("source_instance", id)) { sourceInstanceDao.getById(id) }

    internal suspend fun trackById(id: Long): TrackEntity? =
        sweepRead(SweepRead("track", id)) { trackDao.getTrackById(id) }

    private suspend fun sourceTrackById(id: Long): SourceTrackEntity? =
        sweepRead(SweepRead("source_track", id)) { sourceTrackDao.getById(id) }

    /**
     * Tags have no single id here, so the memo key is the (source type, source id, id at source)
     * triple, the same shape that sweepIdentity and recordTagForCrossRef use.
     */
    internal suspend fun tagByKey(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): TagEntity? =
        sweepRead(SweepRead("tag", Triple(tagSource, sourceId, tagIdAtSource))) {
            tagDao.getTag(tagSource, sourceId, tagIdAtSource)
        }

    internal suspend fun albumById(id: Long): AlbumEntity? =
        sweepRead(SweepRead("album", id)) { albumDao.getAlbumById(id) }

    internal suspend fun imageById(id: Long): ImageEntity? =
        sweepRead(SweepRead("image", id)) { imageDao.getImageById(id) }

    /**
     * Returns recorder.shouldSkipCapture() unchanged.
     */
    suspend fun isCapturing(): Boolean = recorder.shouldSkipCapture()

    /** True when the ledger holds a row for [entityType]/[key] that is live (not soft-deleted). */
    suspend fun isLiveInLedger(entityType: String, key: String): Boolean =
        recorder.findMeta(entityType, key)?.let { !it.deleted } ?: false

    /** The canonical key a SourceInstance captures under, or `null` while that key is still pending. */
    fun capturedKeyOf(entity: SourceInstanceEntity): String? =
        syncKeyFor(entity).takeUnless(::isPendingSourceInstanceKey)

    /**
     * Yields an empty string, not null, when portableTagKey finds the tag device-local, its
     * instance missing or its instance key pending.
     */
    suspend fun capturedKeyOf(entity: TagEntity): String =
        portableTagKey(entity.tagSource, entity.sourceId, entity.tagIdAtSource).orEmpty()

    /**
     * Does not look up the image row; the key comes straight from ImageResolver for the given
     * entity.
     */
    fun capturedKeyOf(entity: ImageEntity): String = imageKey(entity)

    // Keyed by the parent track; a source track whose parent is absent has no key.
    suspend fun capturedKeyOf(entity: SourceTrackEntity): String? {
        // The parent is needed because a Tangle source track's portable id is the parent track's
        // sync id.
        val parent = trackById(entity.parentTrackId) ?: return null
        return portableSourceTrackKey(entity, parent)
    }

    // Re-captures one track together with its whole related graph.
    suspend fun recordTrackWithTangleSource(trackId: Long, deleted: Boolean = false) {
        // Does the same work as recordTrackGraph with no explicit edit time; the extra capturing
        // layer only nests the gate.
        capturing { recordTrackGraph(trackId, deleted) }
    }

    /** Records a track plus its whole child graph. Suspending: also records
     *  its cover image. */
    suspend fun recordTrackGraph(trackId: Long, deleted: Boolean = false, editedAtMs: Long? = null) {
        // Order is: the track, its source tracks, artist links, genre links, then each album
        // before its track-album link, then the cover image. Every row gets the same deleted flag,
        // and a track missing locally records nothing at all.
        capturing {
            val entity = trackById(trackId) ?: return@capturing
            recordTrack(entity, deleted, editedAtMs)
            sourceTrackDao.getByParentTrackId(trackId).forEach { recordSourceTrack(it, deleted) }
            trackArtistDao.getArtistsForTrack(trackId).forEach { recordTrackArtist(it, deleted) }
            trackGenreDao.getGenresForTrack(trackId).forEach { recordTrackGenre(it, deleted) }
            trackDao.getAlbumsForTrack(trackId).forEach {
                recordAlbum(it.albumId, deleted)
                recordTrackAlbum(TrackAlbumEntity(trackId = trackId, albumId = it.albumId), deleted)
            }
            entity.coverImageId?.let { recordImage(it, deleted) }
        }
    }

    /**
     * Build the instance graph reached from the given tracks: their source
     * instances, those instances' tags and playlist positions.
     */
    suspend fun instanceGraphKeys(trackIds: Collection<Long>): Set<CollectionEntityKey> {
        // Duplicate ids are dropped and the result is a set, so a key reached twice is returned
        // once. Example: one source track with two tag rows and three position rows gives one
        // source_track key, two tag_membership keys and three playlist_position keys, minus any
        // whose tag key cannot be built.
        val keys = mutableSetOf<CollectionEntityKey>()
        for (trackId in trackIds.distinct()) {
            val parent = trackById(trackId) ?: continue
            for (source in sourceTrackDao.getByParentTrackId(trackId)) {
                // A source track whose instance is missing or pending contributes no keys, and
                // neither do its tags or positions.
                val sourceKey = portableSourceTrackKey(source, parent) ?: continue
                keys += CollectionEntityKey("source_track", sourceKey)
                for (tag in sourceTrackTagDao.getBySourceTrackId(source.id)) {
                    val tagKey = portableTagKey(tag.tagSource, tag.sourceId, tag.tagIdAtSource) ?: continue
                    keys += CollectionEntityKey(
                        "tag_membership",
                        SyncKeys.buildTagMembershipKey(sourceTrackKey = sourceKey, tagKey = tagKey),
                    )
                }
                // Position rows of every status count here, so a row whose status has changed
                // still keeps its key in the graph.
                for (position in sourcePlaylistPositionDao.getAnyStatusBySourceTrackId(source.id)) {
                    val tagKey =
                        portableTagKey(position.tagSource, position.sourceId, position.tagIdAtSource) ?: continue
                    keys += CollectionEntityKey(
                        "playlist_position",
                        SyncKeys.buildPlaylistPositionKey(
                            sourceTrackKey = sourceKey,
                            tagKey = tagKey,
                            position = position.position.toLong(),
                        ),
                    )
                }
            }
        }
        return keys
    }

/**
 * Captures collection-sync mutations for tracks, their source tracks, tag
 * memberships and playlist positions.
 */

    /**
     * Records the track graph of every track in [trackIdsAfter], then records a
     * deletion for each key in [keysBefore] that is no longer part of the
     * instance graph of [trackIdsAfter].
     */
    suspend fun recordTrackGraphRewrite(
        keysBefore: Set<CollectionEntityKey>,
        trackIdsAfter: Collection<Long>,
    ) {
        // The caller must compute keysBefore with instanceGraphKeys before the local change, since
        // only the current graph can be read here.
        capturing {
            // One timestamp is shared by every rewritten track graph, so all of them carry the
            // same edit time.
            val at = nowMs()
            for (id in trackIdsAfter.distinct()) {
                recordTrackGraph(id, editedAtMs = at)
                val sourceTrackIds = sourceTrackDao.getByParentTrackId(id)
                for (source in sourceTrackIds) {
                    val tags = sourceTrackTagDao.getBySourceTrackId(source.id)
                    for (tag in tags) {
                        recordMembership(tag, deleted = false)
                    }
                    val positions = sourcePlaylistPositionDao.getAnyStatusBySourceTrackId(source.id)
                    for (position in positions) {
                        recordPlaylistPosition(position, deleted = false)
                    }
                }
            }

            // Example: keysBefore {A, B, C} and keysAfter {A, C} leave droppedKeys {B}, which is
            // tombstoned. Keys that appear only after the change are never tombstoned.
            val keysAfter = instanceGraphKeys(trackIdsAfter)
            val droppedKeys = keysBefore - keysAfter
            // Rows behind dropped keys may no longer exist, so each payload is encoded from the
            // entity type and key alone.
            for (key in droppedKeys) {
                // Keys dropped from the graph are recorded as deletions.
                recorder.recordMutation(key.entityType, key.entityKey, { SyncPayloadEncoder.encodePayload(key.entityType, key.entityKey) }, true)
            }
        }
    }

    /**
     * Resolves tracks whose sync metadata is a delete tombstone while the local row still exists.
     * If a dependent entity has a newer live write, the track graph is rewritten instead of removed.
     */
    suspend fun resolveTombstonedTracks() = capturing {
        // The dao pre-selects the tracks; findMeta and the deleted check confirm each one,
        // skipping tracks whose meta is absent or live.
        for (track in trackDao.getTracksWithTombstonedSyncMeta()) {
            val meta = recorder.findMeta("track", track.syncId) ?: continue
            if (!meta.deleted) continue
            val graphKeys = instanceGraphKeys(listOf(track.trackId))
            // A track with no portable graph keys is left untouched: it is neither rewritten nor
            // removed.
            if (graphKeys.isEmpty()) continue
            var conflict = false
            for (key in graphKeys) {
                val depMeta = recorder.findMeta(key.entityType, key.entityKey) ?: continue
                // A dependent counts as a conflict when it is live and JsonComparer.isAfter orders
                // its write after the track tombstone by time and writer device. The first such
                // dependent ends the scan.
                if (!depMeta.deleted && JsonComparer.isAfter(
                        depMeta.updatedAtMs,
                        depMeta.writerDeviceId,
                        meta.updatedAtMs,
                        meta.writerDeviceId,
                    )
                ) {
                    conflict = true
                    break
                }
            }
            if (conflict) {
                // An empty keysBefore means nothing is tombstoned; the whole graph is simply
                // recorded again as live.
                recordTrackGraphRewrite(emptySet(), listOf(track.trackId))
            } else {
                // Removal is recorded before the local rows are deleted because recordTrackRemoval
                // reads the source tracks and links it tombstones. The deletes then go in order:
                // genres, artists, source tracks, track.
                recordTrackRemoval(track.trackId)
                trackGenreDao.deleteGenresForTrack(track.trackId)
                trackArtistDao.deleteArtistsForTrack(track.trackId)
                sourceTrackDao.deleteByParentTrackId(track.trackId)
                trackDao.deleteTrackById(track.trackId.toInt())
            }
        }
    }

    // Null when the source instance is missing or its sync key is still pending.
    private suspend fun portableSourceTrackKey(entity: SourceTrackEntity, track: TrackEntity): String? {
        // Returns null when the instance is missing or pending, or when either key part is blank.
        val instance = instanceById(entity.sourceId) ?: return null
        val instanceKey = syncKeyFor(instance)
        if (isPendingSourceInstanceKey(instanceKey)) return null
        return buildSourceTrackKey(instanceKey, portableSourceTrackId(entity, track))
    }

    /**
     * The portable tag key, or null when the tag is device-local, its source instance is missing, or that
     * instance's sync key is still pending.
     */
    private suspend fun portableTagKey(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): String? {
        // The device-local check comes first, so such tags never cost an instance lookup.
        if (tagIsDeviceLocal(tagSource, sourceId, tagIdAtSource)) return null
        val instance = instanceById(sourceId) ?: return null
        val key = syncKeyFor(instance).takeIf { !isPendingSourceInstanceKey(it) } ?: return null
        return buildTagKey(tagSource.name, key, tagIdAtSource)
    }

    /**
     * Records deletes for every source track mapped to [trackId] together with its tag and playlist links,
     * then a delete for the library track itself.
     */
    suspend fun recordTrackRemoval(trackId: Long) = capturing {
        // Each source track's memberships and positions are tombstoned before the source track
        // itself; then the whole track graph is recorded as deleted.
        for (sourceTrack in sourceTrackDao.getByParentTrackId(trackId)) tombstoneSourceTrackGraph(sourceTrack)
        recordTrackGraph(trackId, deleted = true)
    }

    /**
     * Records deletes for [entity]'s tag and playlist links and for the source track itself, then a library-track
     * delete when no other source track is mapped to the same parent track.
     */
    suspend fun recordSourceTrackRemoval(entity: SourceTrackEntity) = capturing {
        tombstoneSourceTrackGraph(entity)
        // Example: a parent with source tracks 3 and 4 keeps its track when 3 is removed. Once 4
        // is also gone, the track graph is recorded as deleted.
        if (sourceTrackDao.getByParentTrackId(entity.parentTrackId).none { it.id != entity.id }) {
            recordTrackGraph(entity.parentTrackId, deleted = true)
        }
    }

    /**
     * Links are recorded before the source track. Positions come from getBySourceTrackId rather
     * than the any-status query that instanceGraphKeys uses.
     */
    private suspend fun tombstoneSourceTrackGraph(sourceTrack: SourceTrackEntity) {
        sourceTrackTagDao.getBySourceTrackId(sourceTrack.id).forEach { recordMembership(it, deleted = true) }
        sourcePlaylistPositionDao.getBySourceTrackId(sourceTrack.id)
            .forEach { recordPlaylistPosition(it, deleted = true) }
        recordSourceTrack(sourceTrack, deleted = true)
    }

    /**
     * Wraps recordTagBody in the capture gate.
     */
    suspend fun recordTag(tag: Tag, deleted: Boolean = false) = capturing {
        recordTagBody(tag, deleted)
    }

// Records tag replacements, snapshots, tag entities and their memberships for collection sync.

    // Records the old tag and its previous links as deleted, then the new tag and its current links.
    suspend fun recordTagReplacement(old: Tag, new: Tag, previousMemberships: List<SourceTrackTagEntity>, previousPositions: List<SourceTrackPlaylistPositionEntity>) { capturing {
        // The caller must pass the links read before the replacement, since they can no longer be
        // found under the old key afterwards. The old tag, its links and its snapshot are recorded
        // as deleted first; the new tag and the links now stored under its key follow as live.
        recordTag(old.toEntity(), deleted = true)
        previousMemberships.forEach { recordMembership(it, deleted = true) }
        previousPositions.forEach { recordPlaylistPosition(it, deleted = true) }

        val oldKey = old.toDbKey()
        // The snapshot is keyed only by source id and tag id at source; when none exists, no
        // snapshot delete is recorded.
        val oldSnapshot = snapshotDao.get(oldKey.sourceId, oldKey.tagIdAtSource)
        if (oldSnapshot != null) {
            recordSnapshot(oldSnapshot, deleted = true)
        }

        recordTag(new, deleted = false)
        val newKey = new.toDbKey()
        // The new links are read fresh from the daos under the new key, so they reflect the state
        // after the replacement.
        val newMemberships = sourceTrackTagDao.getByTag(newKey.tagSource, newKey.sourceId, newKey.tagIdAtSource)
        newMemberships.forEach { recordMembership(it, deleted = false) }
        val newPositions = sourcePlaylistPositionDao.getByPlaylist(newKey.tagSource, newKey.sourceId, newKey.tagIdAtSource)
        newPositions.forEach { recordPlaylistPosition(it, deleted = false) }
    } }

    suspend fun recordSnapshotForCollectionSync(sourceId: Long, tagIdAtSource: String, deleted: Boolean = false) { capturing {
        // A missing snapshot row records nothing, so a deletion must be captured while the row
        // still exists.
        val snapshot = snapshotDao.get(sourceId, tagIdAtSource) ?: return@capturing
        recordSnapshot(snapshot, deleted)
    } }

    suspend fun recordTagEntity(entity: TagEntity, deleted: Boolean = false, leftLinkGroupUuid: String? = null) { capturing {
        // Forwards the left link group's uuid to the internal recordTag, which only sends it when
        // the tag row no longer has a link group.
        recordTag(entity, deleted, leftLinkGroupUuid)
    } }


    /** Record a folder upsert (deleted=false) or tombstone (deleted=true). */
    suspend fun recordLibraryFolder(
        source: Source,
        folder: LibraryFolder,
        deleted: Boolean = false,
    ) = capturing {
        // A source with no instance row records nothing. The folder row is built from the domain
        // objects with both timestamps set to the current time, so an upsert carries the moment of
        // capture.
        val inst = instanceById(source.id) ?: return@capturing
        val folderEntity = LibraryFolderEntity(
            sourceType = source.type.toEntity(),
            sourceId = source.id,
            folderIdAtSource = folder.idAtSource,
            name = folder.name,
            parentFolderIdAtSource = folder.parentFolderIdAtSource,
            position = folder.position,
            kind = folder.kind.name,
            status = folder.status.name,
            createdAt = Clock.System.now(),
            updatedAt = Clock.System.now(),
        )
        recordLibraryFolderEntity(folderEntity, deleted)
    }

    /** Record a folder directly from its entity row. */
    suspend fun recordLibraryFolderEntity(
        entity: LibraryFolderEntity,
        deleted: Boolean = false,
    ) = capturing {
        // Requires a resolvable instance whose key is not pending; the instance is recorded before
        // the folder.
        val inst = instanceById(entity.sourceId) ?: return@capturing
        val instanceKey = syncKeyFor(inst)
        if (isPendingSourceInstanceKey(instanceKey)) return@capturing
        // Record the owning source instance before the folder itself.
        recordSourceInstance(inst)
        // If any of source type, instance key or folder id is blank, no key is built and nothing
        // is recorded.
        val rowKey = buildLibraryFolderKey(
            sourceType = entity.sourceType.name,
            instanceSyncKey = instanceKey,
            folderIdAtSource = entity.folderIdAtSource,
        ) ?: return@capturing
        val payload = LibraryFolderEntityEncoder(this, entity, instanceKey)
        // A deletion is stamped with the current time; an upsert uses the folder row's updatedAt.
        recorder.recordMutation(
            entityType = "library_folder",
            entityKey = rowKey,
            serializePayload = { payload() },
            deleted = deleted,
            updatedAtMs = if (deleted) nowMs() else entity.updatedAt.toEpochMilliseconds(),
        )
    }

    /**
     * Record the membership rows of [tag] for [trackIds].
     */
    suspend fun recordTagMemberships(
        trackIds: List<Long>,
        tag: Tag,
        deleted: Boolean = false,
    ) = capturing {
        // Delegates to recordTagMembershipsBlock inside the gate.
        recordTagMembershipsBlock(
            tag = tag,
            trackIds = trackIds,
            deleted = deleted,
        )
    }

    suspend fun recordTagMembershipChangesAfterRemoval(
        previousMemberships: List<SourceTrackTagEntity>,
        previousPositions: List<SourceTrackPlaylistPositionEntity>,
    ) = capturing {
        // The previous lists must be read before the removal is applied, since the removed rows
        // cannot be read afterwards.
        recordPreviousMembershipChanges(
            previousMemberships = previousMemberships,
            previousPositions = previousPositions,
        )
    }

    /** Record a playlist tag. */
    suspend fun recordPlaylist(tag: Tag) = capturing { recordPlaylistBlock(tag) }

    /**
     * Record a change of the playlist positions of [tag], given the
     * positions before the change.
     */
    suspend fun recordPlaylistPositionsChange(
        tag: Tag,
        previousPositions: List<SourceTrackPlaylistPositionEntity>,
    ) = capturing {
        // The previous positions must be read before the change is applied;
        // recordPlaylistPositionsChangeBlock receives them together with the tag.
        recordPlaylistPositionsChangeBlock(
            tag = tag,
            previousPositions = previousPositions,
        )
    }

    /**
     * Walks every tag of the collection backup page by page and collapses each over-amplified
     * (source track, status, playlist item) group of position rows back to the snapshot's item count.
     * Device-local tags are skipped.
     */
    suspend fun collapseAmplifiedPlaylistRows() = capturing {
        // Pages advance by the number of tags returned and stop at the first empty page. For
        // example, 1,200 tags are read at offsets 0, 500 and 1,000, and the empty page at 1,200
        // ends the loop.
        var offset = 0
        while (true) {
            val tags = tagDao.getPagedForCollectionBackup(500, offset)
            if (tags.isEmpty()) break
            offset += tags.size
            tags.forEach { collapseAmplifiedPlaylistRows(it) }
        }
    }

    private suspend fun collapseAmplifiedPlaylistRows(tag: TagEntity) {
        // Device-local tags are skipped, as are playlists with fewer than two position rows, which
        // cannot hold a duplicate.
        if (tagIsDeviceLocal(tag.tagSource, tag.sourceId, tag.tagIdAtSource)) return
        val positions = sourcePlaylistPositionDao
            .getByPlaylist(tag.tagSource, tag.sourceId, tag.tagIdAtSource)
        if (positions.size < 2) return
        // Without a snapshot, or with one that does not decode, there is no item count to collapse
        // against and nothing is deleted.
        val snapshot = snapshotDao.get(tag.sourceId, tag.tagIdAtSource) ?: return
        val items = runCatching {
            json.decodeFromString(TagSnapshot.serializer(), snapshot.payload)
        }.getOrNull()?.items ?: return
        // Counts snapshot items per idAtSource, ignoring items without a platform id; a track
        // listed twice counts 2.
        val itemCounts = items.filter { it.hasPlatformId }.groupingBy { it.idAtSource }.eachCount()

        var collapsed = 0
        // Rows are grouped by source track, status and playlist item id, so rows that differ in
        // status or playlist item are never merged.
        positions.groupBy { Triple(it.sourceTrackId, it.status, it.playlistItemIdAtSource) }
            .forEach group@{ (key, group) ->
                if (group.size < 2) return@group
                val track = sourceTrackById(key.first) ?: return@group
                // Rows up to the snapshot's item count are kept; the rest of the group is removed.
                val keep = if (track.sourceType == tag.tagSource && track.sourceId == tag.sourceId) {
                    // When the source track shares the tag's source type and source id, the group
                    // keeps as many rows as the snapshot lists for its idAtSource, and at least
                    // one. Any other source track keeps exactly one row.
                    maxOf(1, itemCounts[track.idAtSource] ?: 0)
                } else {
                    1
                }
                // Example: a group at positions 9, 2, 11 and 5 with keep 2 sorts to 2, 5, 9, 11
                // and deletes the rows at 9 and 11.
                group.sortedBy { it.position }.drop(keep).forEach { row ->
                    sourcePlaylistPositionDao.deleteEntryByPosition(
                        row.sourceTrackId, tag.tagSource, tag.sourceId, tag.tagIdAtSource, row.position
                    )
                    collapsed++
                }
            }
        // Only when rows were deleted are the now-missing position keys tombstoned in the ledger.
        if (collapsed > 0) {
            Logger2.instance.info("CollectionSyncCapture") {
                "Collapsed $collapsed amplified position row(s) in ${tag.tagSource.name}:${tag.sourceId}:${tag.tagIdAtSource}"
            }
            tombstoneVanishedPlaylistPositions(tag.tagSource, tag.sourceId, tag.tagIdAtSource)
        }
    }



    private suspend fun presentPlaylistPositions(tagKey: String): Set<Pair<String, Long>>? {
        // A tag key that does not parse, names an unknown source type, or points at no local
        // instance gives null. Null means the present set is unknown, and the caller then
        // tombstones nothing.
        val parts = runCatching { SyncKeys.parseTagKey(tagKey) }.getOrNull() ?: return null
        val tagSource = runCatching { SourceTypeEntity.valueOf(parts.tagSource) }.getOrNull() ?: return null
        val source = sourceInstanceDao.getBySyncKey(parts.instanceSyncKey) ?: return null
        if (tagIsDeviceLocal(tagSource, source.id, parts.tagIdAtSource)) return null
        // Only checks that the tag row exists; the value is discarded.
        tagByKey(tagSource, source.id, parts.tagIdAtSource) ?: return null
        return presentPlaylistPositions(tagSource, source.id, parts.tagIdAtSource)
    }

    /**
     * Collects (source track key, position) pairs for rows of any status. Rows whose source track,
     * parent track or portable key cannot be resolved are left out of the set.
     */
    private suspend fun presentPlaylistPositions(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    ): Set<Pair<String, Long>> = HashSet<Pair<String, Long>>().apply {
        sourcePlaylistPositionDao.getAnyStatusByPlaylist(tagSource, sourceId, tagIdAtSource).forEach { position ->
            val sourceTrack = sourceTrackById(position.sourceTrackId) ?: return@forEach
            val track = trackById(sourceTrack.parentTrackId) ?: return@forEach
            val trackKey = portableSourceTrackKey(sourceTrack, track) ?: return@forEach
            add(trackKey to position.position.toLong())
        }
    }

    /**
     * The payload is encoded from the key alone, since the position row no longer exists.
     */
    private suspend fun tombstonePlaylistPositionKey(key: String) {
        recorder.recordMutation(
            "playlist_position",
            key,
            {
                SyncPayloadEncoder.encodePayload("playlist_position", key)
            },
            true,
        )
    }

    /**
     * Tombstones the live playlist-position keys of the tag whose track key and position no
     * longer stand among its rows. Live keys are read in pages of [LIVE_KEY_PAGE].
     */
    private suspend fun tombstoneVanishedPlaylistPositions(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    ) {
        // A missing instance or an unbuildable tag key stops the method before any ledger read.
        val source = instanceById(sourceId) ?: return
        val tagKey = buildTagKey(tagSource.name, syncKeyFor(source), tagIdAtSource) ?: return
        // presentPlaylistPositions resolves the tag key back to local rows; a null result leaves
        // every live key untouched.
        val present = presentPlaylistPositions(tagKey) ?: return
        var after = ""
        while (true) {
            // Each page is read using the last key of the previous page as the cursor. For
            // example, 4,500 live keys arrive as 2,000, 2,000 and 500, and the short last page
            // ends the loop.
            val page = recorder.liveKeysPage("playlist_position", after, LIVE_KEY_PAGE)
            for (key in page) {
                val parts = runCatching { SyncKeys.parsePlaylistPositionKey(key) }.getOrNull() ?: continue
                // A key is tombstoned only when it belongs to this tag and its (source track key,
                // position) pair is absent from the local rows. Keys that fail to parse are
                // skipped.
                if (parts.tagKey == tagKey && (parts.sourceTrackKey to parts.position) !in present) {
                    tombstonePlaylistPositionKey(key)
                }
            }
            if (page.size < LIVE_KEY_PAGE) break
            after = page.last()
        }
    }


    /**
     * Record a source-instance upsert or tombstone through the recorder.
     */
    suspend fun recordSourceInstance(entity: SourceInstanceEntity, deleted: Boolean = false) {
        capturing {
            val key = syncKeyFor(entity)
            // Pending keys are never recorded, neither as upserts nor as deletions.
            if (isPendingSourceInstanceKey(key)) return@capturing
            // An upsert is captured at most once per key within a sweep.
            if (!deleted && !firstInSweep(SweepRow("source_instance", key))) return@capturing
            // The sweep mark is set before the veto below, so an upsert that is vetoed is also
            // skipped on later calls in the same sweep. Deletions use the current time; upserts
            // use the row's updatedAt, or the current time when it is null.
            val timestamp = if (deleted) {
                nowMs()
            } else {
                entity.updatedAt?.toEpochMilliseconds() ?: nowMs()
            }
            // The recorder may veto an upsert against an existing remote delete.
            if (!deleted && recorder.isDeletedSince("source_instance", key, entity.updatedAt?.toEpochMilliseconds() ?: 0L)) {
                // isDeletedSince is given the row's updatedAt, or 0 when that is null.
                return@capturing
            }
            // The upsert supersedes any tombstone read remembered for this key.
            sweepMemo()?.forget(SweepRead("source_instance_tombstone", key))
            // The payload lambda receives the same timestamp that is passed as updatedAtMs.
            recorder.recordMutation(
                entityType = "source_instance",
                entityKey = key,
                serializePayload = { encodeSourceInstance(entity, key, deleted, timestamp) },
                deleted = deleted,
                updatedAtMs = timestamp,
            )
        }
    }

    /**
     * Roam the root path only for an `OpenSubsonic` instance with a non-blank path;
     * every other instance returns null.
     */
    internal fun roamedRootPath(entity: SourceInstanceEntity): String? {
        // Example: an OpenSubsonic instance whose root path is "  " or absent returns null, and a
        // LocalFolder instance returns null whatever its path.
        val rootPath = entity.rootPath ?: return null
        return if (entity.type == SourceTypeEntity.OpenSubsonic && !rootPath.isBlank()) rootPath else null
    }

    /**
     * An unauthorised source roams as active; every other status roams unchanged.
     */
    internal fun roamedStatus(status: SourceStatusEntity): SourceStatusEntity =
        if (status == SourceStatusEntity.Unauthorised) SourceStatusEntity.Active else status

    suspend fun recordSourceInstanceTombstoneByKey(
        syncKey: String,
        sourceType: SourceTypeEntity,
        name: String? = null,
    ) {
        capturing {
            // A missing name is passed on as an empty string.
            recordSourceInstanceTombstoneByKeyBody(syncKey, sourceType, name.orEmpty())
        }
    }

    suspend fun recordSourceTrackEntity(entity: SourceTrackEntity, deleted: Boolean = false) {
        capturing {
            // Runs recordSourceTrack inside the gate; an upsert already visited in the current
            // sweep is skipped there.
            recordSourceTrack(entity, deleted)
        }
    }

    suspend fun recordSnapshotEntity(entity: SnapshotEntity, deleted: Boolean = false) {
        capturing {
            recordSnapshot(entity, deleted)
            // A live snapshot also records the tag it refers to.
            if (!deleted) {
                // The tag is found through the instance's type and recorded as live; a deleted
                // snapshot leaves the tag alone.
                recordTagForCrossRef(entity.sourceId, entity.tagIdAtSource, deleted)
            }
        }
    }

    suspend fun recordMembershipEntity(
        entity: SourceTrackTagEntity,
        deleted: Boolean = false,
        tagRecorded: Boolean = false,
    ) {
        capturing {
            // Runs recordMembership inside the gate.
            recordMembership(entity, deleted)
        }
    }

    suspend fun recordPlaylistPositionEntities(entities: List<SourceTrackPlaylistPositionEntity>) {
        capturing {
            for (entity in entities) {
                // Every entity is recorded as a live upsert within one gated block.
                recordPlaylistPosition(entity, false)
            }
        }
    }

    suspend fun recordPlaylistPositionEntity(
        entity: SourceTrackPlaylistPositionEntity,
        deleted: Boolean = false,
        tagRecorded: Boolean = false,
    ) {
        capturing {
            // Runs recordPlaylistPosition inside the gate.
            recordPlaylistPosition(entity, deleted)
        }
    }

    /**
     * Record the tag addressed by source type, source id and source tag id, once per
     * sweep unless it is a deletion.
     */
    internal suspend fun recordTagForCrossRef(
        sourceId: Long,
        tagIdAtSource: String,
        tagSource: SourceTypeEntity,
        deleted: Boolean,
    ) {
        val tagKey = Triple(tagSource, sourceId, tagIdAtSource)
        // isVisited only reads the mark; recordTag is what sets it. The triple matches
        // sweepIdentity, so a tag already recorded in this sweep is skipped before any lookup.
        if (!deleted && sweepMemo()?.isVisited(SweepRow("tag", tagKey)) == true) return
        val tag = tagByKey(tagSource, sourceId, tagIdAtSource) ?: return
        recordTag(tag, deleted)
    }


    /**
     * Captures the tag a cross-ref points at, found through its source instance and the
     * tag's id at that source. Nothing is recorded when either lookup comes back empty.
     */
    private suspend fun recordTagForCrossRef(
        sourceId: Long,
        tagIdAtSource: String,
        deleted: Boolean,
    ) {
        // The tag source is taken from the instance's type, so a tag stored under a source type
        // different from its instance's is not found, and nothing is recorded.
        val tag = instanceById(sourceId)?.let { instance ->
            tagByKey(instance.type, sourceId, tagIdAtSource)
        } ?: return
        recordTag(tag, deleted)
    }

    /**
     * Captures one link group by id.
     */
    suspend fun recordLinkGroup(id: Long, deleted: Boolean = false) = capturing {
        // The capture object is built and invoked at once with this instance, the deleted flag and
        // the id.
        LinkGroupCapture(this, deleted, id)()
    }

    /** Captures an already-loaded (post-mutation) group row. */
    suspend fun recordLinkGroupAfterChange(group: LinkGroupEntity) = capturing {
        LinkGroupAfterChangeCapture(group, this)()
    }

    /**
     * Captures one album by id.
     */
    suspend fun recordAlbum(albumId: Long, deleted: Boolean = false) = capturing {
        // AlbumRecorder is built and invoked immediately with this instance.
        AlbumRecorder(this, deleted, albumId)()
    }

    suspend fun recordAlbumSource(entity: AlbumSourceEntity, deleted: Boolean = false) = capturing {
        // Both the album and the instance must exist locally; otherwise nothing is recorded.
        val album = albumById(entity.albumId) ?: return@capturing
        val source = instanceById(entity.sourceId) ?: return@capturing
        val sourceKey = syncKeyFor(source)
        // Source instances whose key is still pending are not captured here.
        if (isPendingSourceInstanceKey(sourceKey)) return@capturing
        // Unless this is a removal, a tombstoned source instance is not recorded again.
        if (!deleted && isSourceInstanceTombstoned(sourceKey)) return@capturing
        // The instance and the album are recorded as live before the link, whatever the deleted
        // flag of the link itself.
        recordSourceInstance(source)
        recordAlbum(entity.albumId)
        // The key combines the album's sync id, the source type and the album id at source; if any
        // part is blank, no key is built and no mutation is recorded.
        val key = buildAlbumSourceKey(
            albumSyncId = album.syncId,
            sourceType = entity.albumSource.name,
            albumIdAtSource = entity.albumIdAtSource,
        ) ?: return@capturing
        // Stamped with the current time for both upserts and deletions; the payload encoder
        // receives the album, link and instance rows.
        recorder.recordMutation(
            "album_source",
            key,
            { AlbumSourcePayloadEncoder(this, album, entity, source)() },
            deleted,
            nowMs(),
        )
    }

    suspend fun recordTrackAlbum(entity: TrackAlbumEntity, deleted: Boolean = false) = capturing {
        // Delegates to recordTrackAlbumBlock inside the gate.
        recordTrackAlbumBlock(deleted, entity)
    }

    suspend fun recordArtist(name: String, deleted: Boolean = false) = capturing {
        // ArtistRecorder is built and invoked at once; artists are addressed by name here.
        ArtistRecorder(this, name, deleted)()
    }

    suspend fun recordTrackArtist(entity: TrackArtistEntity, deleted: Boolean = false) = capturing {
        // Hands this instance and the link row to recordTrackArtistMutation inside the gate.
        recordTrackArtistMutation(this, entity, deleted)
    }

    suspend fun recordGenre(name: String, deleted: Boolean = false) = capturing {
        // RecordGenreBlock is built and invoked at once; genres are addressed by name here.
        RecordGenreBlock(name, this, deleted)()
    }

    suspend fun recordTrackGenre(entity: TrackGenreEntity, deleted: Boolean = false) = capturing {
        // Hands this instance and the link row to recordTrackGenreMutation inside the gate.
        recordTrackGenreMutation(this, entity, deleted)
    }

    /**
     * Captures one image by id.
     */
    suspend fun recordImage(imageId: Long, deleted: Boolean = false) = capturing {
        // RecordImageBlock is built and invoked at once with the id and deleted flag.
        RecordImageBlock(deleted, this, imageId)()
    }

/**
 * Collection-library mutation capture for sync state: saved filters,
 * source default tags, track splits, and visibility overrides.
 */

    suspend fun recordSavedFilter(id: String, deleted: Boolean = false) {
        capturing {
            // Reads every filter and picks the one with the given id. A filter that is no longer
            // stored records nothing, so a deletion must be captured before the row is removed.
            val filter = savedFilterDao.getFilters().firstOrNull { it.id == id } ?: return@capturing
            // A blank id cannot serve as a ledger key.
            if (filter.id.isBlank()) return@capturing
            recorder.recordMutation(
                entityType = "saved_filter",
                entityKey = filter.id,
                serializePayload = { encodeSavedFilter(filter) },
                deleted = deleted
            )
        }
    }

    /** Records one source default tag assignment. */
    suspend fun recordSourceDefaultTag(entity: SourceDefaultTagEntity, deleted: Boolean = false) {
        capturing {
            // Device-local tags are never synced.
            tagByKey(entity.tagSource, entity.tagSourceId, entity.tagIdAtSource)?.let {
                // A tag row that cannot be found is not treated as device-local, and the capture
                // continues.
                if (isDeviceLocalTag(it)) return@capturing
            }
            // File-import tags of file-based sources are skipped even when no tag row exists.
            if (isInternalFileImportTag(entity.tagSource, entity.tagIdAtSource)) {
                return@capturing
            }
            // The assigned instance and the tag's instance can differ, so both are resolved and
            // neither key may be pending.
            val assignedTo = instanceById(entity.sourceId) ?: return@capturing
            val tagFrom = instanceById(entity.tagSourceId) ?: return@capturing
            val assignedKey = syncKeyFor(assignedTo)
            val tagFromKey = syncKeyFor(tagFrom)
            if (isPendingSourceInstanceKey(assignedKey) || isPendingSourceInstanceKey(tagFromKey)) {
                return@capturing // skipped while either instance key is still pending
            }
            val sourceTag = buildTagKey(entity.tagSource.name, tagFromKey, entity.tagIdAtSource) ?: return@capturing
            // The logical key pairs the assigned instance key with the full tag key, so the same
            // tag assigned to two instances yields two ledger rows.
            val logicalKey = buildSourceDefaultTagKey(assignedKey, sourceTag) ?: return@capturing
            recorder.recordMutation(
                entityType = "source_default_tag",
                entityKey = logicalKey,
                serializePayload = { encodeSourceDefaultTag(sourceTag, assignedKey) },
                deleted = deleted
            )
        }
    }

    suspend fun recordTrackSplit(entity: TrackSplitPairEntity) {
        capturing {
            // Always recorded as an upsert, stamped with the pair's creation time.
            val key = SyncKeys.buildSymmetricPairKey(entity.identityA, entity.identityB)
            recorder.recordMutation(
                entityType = "track_split",
                entityKey = key,
                serializePayload = { encodeTrackSplitPayload(entity) },
                updatedAtMs = entity.createdAtMs
            )
        }
    }

    /**
     * Records a visibility override insertion/update, timestamped with
     * [clearedAtMs] when given, else with the override's update time.
     */
    suspend fun recordVisibilityOverride(
        entity: VisibilityOverrideEntity,
        deleted: Boolean = false,
        clearedAtMs: Long? = null
    ) {
        capturing {
            val instance = instanceById(entity.sourceId) ?: return@capturing
            val syncKey = syncKeyFor(instance)
            if (isPendingSourceInstanceKey(syncKey)) return@capturing // stays pending
            // A blank id, a track id with the "~" prefix, or a Tangle track with no resolvable
            // source track or parent track produces no key, and nothing is recorded.
            val portableIdAtSource = portableVisibilityOverrideIdAtSource(entity) ?: return@capturing
            val logicalKey = buildVisibilityOverrideKey(
                entityKind = entity.entityKind.name,
                sourceType = entity.sourceType.name,
                instanceSyncKey = syncKey,
                entityIdAtSource = portableIdAtSource
            ) ?: return@capturing
            // Example: clearedAtMs 1,000 stamps the mutation at 1,000 regardless of the row's
            // updatedAtMs; without it, the row's updatedAtMs is used. The payload receives the
            // same value.
            val recordedAt = clearedAtMs ?: entity.updatedAtMs
            // The instance is recorded before the override, once the key has been built.
            recordSourceInstance(instance)
            recorder.recordMutation(
                entityType = "visibility_override",
                entityKey = logicalKey,
                serializePayload = { encodeVisibilityOverridePayload(entity, syncKey, portableIdAtSource, recordedAt) },
                deleted = deleted,
                updatedAtMs = recordedAt
            )
        }
    }

    suspend fun recordRoamingPreferences() {
        capturing {
            // Every catalog payload is recorded as an upsert, without comparing it against the
            // ledger.
            RoamingPreferenceCatalog.collectPayloads(preferencesRepository).forEach { payload ->
                recorder.recordMutation(
                    entityType = "preference",
                    entityKey = payload.key,
                    serializePayload = { json.encodeToString(PreferenceSyncPayload.serializer(), payload) },
                )
            }
        }
    }

    /**
     * Records the current preference snapshot, skipping every preference whose key is in
     * [pendingKeys]. Returns whether any preference was recorded.
     */
    suspend fun recordUnledgeredRoamingPreferences(pendingKeys: Set<String>): Boolean {
        // recordedAny is only set inside the gated block; the method returns whatever it holds
        // once capturing returns.
        var recordedAny = false
        capturing {
            RoamingPreferenceCatalog.collectPayloads(preferencesRepository).forEach { payload ->
                if (payload.key in pendingKeys) return@forEach
                val payloadText = json.encodeToString(PreferenceSyncPayload.serializer(), payload)
                // clearableKeys is checked first, so a key in both sets follows the clearable
                // rule. Mergeable keys with an empty value, and keys in neither set, are not
                // recorded.
                val shouldRecord = when {
                    payload.key in RoamingPreferenceCatalog.clearableKeys ->
                        // Only record when no meta exists for this preference yet.
                        recorder.findMeta("preference", payload.key) == null
                    payload.key in RoamingPreferenceCatalog.mergeableKeys && payload.encodedValue.isNotEmpty() ->
                        // Only record when the stored value differs from the current one.
                        !recorder.isUnchanged("preference", payload.key, payloadText)
                    else -> false
                }
                // The already-encoded text is reused, so the comparison and the recorded payload
                // use the same string.
                if (shouldRecord) {
                    recorder.recordMutation(
                        entityType = "preference",
                        entityKey = payload.key,
                        serializePayload = { payloadText },
                    )
                    recordedAny = true
                }
            }
        }
        return recordedAny
    }

    suspend fun recordCapturePost(entity: CapturePostEntity, deleted: Boolean = false) {
        capturing {
            RecordCapturePostBlock(entity, this, deleted)()
        }
    }

    suspend fun recordCaptureExtractionState(
        entity: CaptureExtractionStateEntity,
        deleted: Boolean = false,
    ) {
        capturing {
            RecordCaptureExtractionStateBlock(entity, this, deleted)()
        }
    }


// Records sync captures for tracks and snapshots: builds the sync payloads
// and hands them to the mutation recorder.


    private suspend fun recordTrack(
        entity: TrackEntity,
        deleted: Boolean,
        editedAtMs: Long? = null,
    ) {
        // A track without a sync id has no key and records nothing.
        if (entity.syncId.isBlank()) return
        // The cover image key is resolved through imageById when the payload is serialized, not
        // when the mutation is queued.
        val payload: suspend () -> String = {
            val imageKey = entity.coverImageId?.let { imageKey(it) }
            json.encodeToString(TrackSyncPayload(
                syncId = entity.syncId, title = entity.title, bpm = entity.bpm,
                keyNote = entity.keyNote, releaseDate = entity.releaseDate?.toString(),
                label = entity.label, durationSeconds = entity.durationSeconds,
                starRating = entity.starRating, comments = entity.comments,
                colorId = entity.colorId, coverImageKey = imageKey,
                lastNonTangleAddedAt = entity.lastNonTangleAddedAt,
                titleNorm = entity.titleNorm))
        }
        // Without an explicit edit time, a track the recorder already knows as deleted
        // is stamped now; otherwise its last add time is used.
        val editedAt = if (deleted) editedAtMs ?: nowMs()
            else editedAtMs
                ?: if (recorder.isDeleted("track", entity.syncId)) nowMs()
                else entity.lastNonTangleAddedAt.takeIf { it != null } ?: nowMs()
        // How editedAt is chosen: a deletion uses editedAtMs, or now. An upsert with editedAtMs
        // uses it. Otherwise, a track the ledger holds as deleted is stamped now, and any other
        // track uses lastNonTangleAddedAt, or now when that is null.
        recorder.recordMutation("track", entity.syncId, payload, deleted, editedAt)
    }

    private suspend fun recordSnapshot(entity: SnapshotEntity, deleted: Boolean) {
        // The instance must exist and its key must not be pending, even for a deletion.
        val sourceInstance = instanceById(entity.sourceId) ?: return
        val sourceInstanceSyncKey = syncKeyFor(sourceInstance)
        if (isPendingSourceInstanceKey(sourceInstanceSyncKey)) {
            return
        }
        // A payload that does not decode as a TagSnapshot records nothing, deletions included.
        val snapshot = runCatching {
            json.decodeFromString(TagSnapshot.serializer(), entity.payload)
        }
            .getOrElse {
                return
            }
        // The snapshot's key is built by buildTagKey, using the instance's type as the tag source.
        val key = buildTagKey(sourceInstance.type.name, sourceInstanceSyncKey, entity.tagIdAtSource) ?: return
        // The decoded snapshot is passed through SnapshotSourceAssigner with the instance type and
        // re-encoded inside the sync payload.
        val payload: suspend () -> String = {
            json.encodeToString(SnapshotSyncPayload(
                sourceType = sourceInstance.type.name,
                sourceInstanceSyncKey = sourceInstanceSyncKey,
                tagIdAtSource = entity.tagIdAtSource,
                snapshotJson = json.encodeToString(
                    TagSnapshot.serializer(),
                    SnapshotSourceAssigner.attachSource(snapshot, sourceInstance.type)
                ),
                createdAtMs = entity.createdAt))
        }
        // Deletions use the current time; upserts use the row's createdAt.
        val editedAt = if (deleted) nowMs() else entity.createdAt
        recorder.recordMutation("snapshot", key, payload, deleted, editedAt)
    }


    // Records one source track for sync: checks the sweep, resolves the parent track,
    // its source instance and metadata, then queues the track and its album.
    private suspend fun recordSourceTrack(entity: SourceTrackEntity, deleted: Boolean) {
        // Upserts already visited in this sweep stop before any lookup; deletions always proceed.
        if (!deleted && !firstInSweep(SweepRow("source_track", entity.id))) return
        val parent = trackById(entity.parentTrackId) ?: return
        val instance = instanceById(entity.sourceId) ?: return
        val instanceSyncKey = syncKeyFor(instance)
        if (isPendingSourceInstanceKey(instanceSyncKey)) return
        // Upserts under a tombstoned instance are skipped, but deletions are still recorded.
        if (!deleted && isSourceInstanceTombstoned(instanceSyncKey)) return
        val metadata =
                entityMetadataDao.getMetadataForEntityAtSource(
                    entityType = MetadataEntityType.Track,
                    entityIdAtSource = entity.idAtSource,
                    source = entity.sourceType,
                    sourceId = entity.sourceId
                ).toDomain()
        // syncHidden is true only for the value "true" in any letter case; a missing value gives
        // false.
        val syncHiddenValue = metadata.firstOrNull { it.key == "sync_hidden" }?.value
        val syncHidden = syncHiddenValue.equals("true", ignoreCase = true)
        val syncHiddenReason =
            metadata.firstOrNull { it.key == "sync_visibility_reason" }?.value
        // Visibility keys travel as syncHidden and syncVisibilityReason, so they are removed from
        // the metadata list sent with the payload.
        val metadataForWire =
            metadata.filter { it.key !in TrackVisibilityRules.visibilityKeys }
        // Make sure the source instance is recorded before the track.
        recordSourceInstance(instance)
        // Tangle source tracks are keyed by the parent track's sync id; all others by their own id
        // at source.
        val idAtSource = portableSourceTrackId(entity, parent)
        val key = buildSourceTrackKey(instanceSyncKey, idAtSource) ?: return
        // A deletion, or an upsert of a key the ledger holds as deleted, uses the current time;
        // otherwise the row's updatedAt is used. The payload carries the same value.
        val ts = if (deleted || recorder.isDeleted("source_track", key)) {
            nowMs()
        } else {
            entity.updatedAt.toEpochMilliseconds()
        }
        // If the album lookup fails, albumSyncId is null.
        recorder.recordMutation(
            entityType = "source_track",
            entityKey = key,
            serializePayload = {
                json.encodeToString(
                    SourceTrackSyncPayload(
                        parentTrackSyncId = parent.syncId,
                        sourceInstanceSyncKey = instanceSyncKey,
                        sourceType = entity.sourceType.name,
                        idAtSource = idAtSource,
                        metadata = metadataForWire,
                        albumSyncId = entity.albumId?.let { albumById(it)?.syncId },
                        title = entity.title,
                        titleNorm = parent.titleNorm,
                        artistsJson = entity.artistsJson,
                        albumName = entity.albumName,
                        durationSeconds = entity.durationSeconds,
                        bpm = entity.bpm,
                        keyNote = entity.keyNote,
                        releaseDate = entity.releaseDate?.toString(),
                        label = entity.label,
                        starRating = entity.starRating,
                        comments = entity.comments,
                        colorId = entity.colorId,
                        createdAtMs = entity.createdAt.toEpochMilliseconds(),
                        updatedAtMs = ts,
                        syncHidden = syncHidden,
                        syncVisibilityReason = syncHiddenReason
                    )
                )
            },
            deleted = deleted,
            updatedAtMs = ts
        )
        // The source track's album is recorded after it, with the same deleted flag.
        entity.albumId?.let { recordAlbum(albumId = it, deleted = deleted) }
    }


    internal suspend fun recordTag(
        tagEntity: TagEntity,
        deleted: Boolean,
        // Uuid of the link group the tag has just left, if any.
        leftLinkGroupUuid: String? = null,
    ) {
        if (!deleted) {
            // Only upserts are deduplicated; the triple matches the key that recordTagForCrossRef
            // checks.
            val tearKey = tagEntity.sweepIdentity()
            if (!firstInSweep(SweepRow("tag", tearKey))) return
        }
        // Device-local and internal file-import tags are not recorded here, whether as upserts or
        // deletions.
        if (isDeviceLocalTag(tagEntity) || isInternalFileImportTag(tagEntity.tagSource, tagEntity.tagIdAtSource)) return

        // Tags whose source does not resolve to an instance are not synced.
        val instance = instanceById(tagEntity.sourceId) ?: return

        // Instances whose sync key is still pending are not synced.
        val instanceSyncKey = syncKeyFor(instance)
        if (isPendingSourceInstanceKey(instanceSyncKey)) return

        // Updates under a tombstoned source instance are skipped; deletions are still recorded.
        if (!deleted && isSourceInstanceTombstoned(instanceSyncKey)) return

        // Metadata attached to the tag at its source.
        val localMetadata = entityMetadataDao.getMetadataForEntityAtSource(
            MetadataEntityType.Tag,
            tagEntity.tagIdAtSource,
            tagEntity.tagSource,
            tagEntity.sourceId
        ).toDomain()

        // The parent source instance and link group are recorded before the tag.
        recordSourceInstance(instance)

        // Whenever the tag has a link group, that group is recorded as live before the tag.
        tagEntity.linkGroupId?.let {
            recordLinkGroup(it)
        }

        // A blank key part yields no tag key, even though the instance and link group have already
        // been recorded.
        val tagKey = buildTagKey(
            tagSource = tagEntity.tagSource.name,
            instanceSyncKey = instanceSyncKey,
            tagIdAtSource = tagEntity.tagIdAtSource,
        ) ?: return

        recorder.recordMutation(
            "tag",
            tagKey,
            {
                // The link group uuid is looked up when the payload is built; a missing group row
                // gives null.
                val linkGroupUuid = tagEntity.linkGroupId?.let { linkGroupDao.getById(it)?.uuid }
                val payload = TagSyncMapper.toSyncPayload(
                    tagEntity,
                    instanceSyncKey,
                    localMetadata,
                    linkGroupUuid,
                )
                // The left link group's uuid is only sent when the row no longer has a link group.
                val effectiveLinkGroupLeftUuid =
                    if (leftLinkGroupUuid != null && tagEntity.linkGroupId == null) leftLinkGroupUuid else null
                // Example: leftLinkGroupUuid "g1" with no current link group sends "g1"; if the
                // row still has a link group, null is sent.
                val finalPayload = payload.copy(
                    leftLinkGroupUuid = effectiveLinkGroupLeftUuid,
                )
                json.encodeToString(TagSyncPayload.serializer(), finalPayload)

            },
            deleted,
        )
    }

    /**
     * Records the source track unless it was already visited in the current sweep
     * or already has a live sync_meta row.
     */
    private suspend fun ensureParentSourceTrackRecorded(sourceTrack: SourceTrackEntity, sourceTrackKey: String) {
        // isVisited only reads the mark; recordSourceTrack is what sets it. A live ledger row also
        // counts as recorded, so the parent is recorded again only when it is unseen in the sweep
        // and absent or deleted in the ledger.
        val memo = sweepMemo()
        if (memo != null && memo.isVisited(SweepRow("source_track", sourceTrack.id))) return
        val meta = recorder.findMeta("source_track", sourceTrackKey)
        if (meta != null && !meta.deleted) return
        recordSourceTrack(sourceTrack, deleted = false)
    }

    // Records a tag membership change; device-local tags and pending or tombstoned instances are skipped.
    suspend fun recordMembership(entity: SourceTrackTagEntity, deleted: Boolean) {
        // Runs without its own capturing layer; the public wrappers above supply the gate.
        // Device-local tags stop here before any lookup.
        if (tagIsDeviceLocal(entity.tagSource, entity.sourceId, entity.tagIdAtSource)) return
        val sourceTrack = sourceTrackById(entity.sourceTrackId) ?: return
        val track = trackById(sourceTrack.parentTrackId) ?: return
        val sourceInstanceEntity = instanceById(sourceTrack.sourceId) ?: return
        // The source track's instance and the tag's instance are resolved separately. Neither key
        // may be pending, and for upserts neither instance may be tombstoned.
        val tagInstanceEntity = instanceById(entity.sourceId) ?: return
        val sourceInstanceSyncKey = syncKeyFor(sourceInstanceEntity)
        val tagInstanceSyncKey = syncKeyFor(tagInstanceEntity)
        if (isPendingSourceInstanceKey(sourceInstanceSyncKey) ||
            isPendingSourceInstanceKey(tagInstanceSyncKey)
        ) {
            return
        }
        if (!deleted) {
            if (isSourceInstanceTombstoned(sourceInstanceSyncKey)) return
            if (isSourceInstanceTombstoned(tagInstanceSyncKey)) return
        }

        val sourceTrackKey = buildSourceTrackKey(
            sourceInstanceSyncKey,
            portableSourceTrackId(sourceTrack, track),
        ) ?: return
        val tagKey = buildTagKey(
            entity.tagSource.name,
            tagInstanceSyncKey,
            entity.tagIdAtSource,
        ) ?: return
        // The membership key combines the source track key and the tag key, so each pair maps to
        // one ledger row.
        val syncKey = SyncKeys.buildTagMembershipKey(sourceTrackKey, tagKey)
        // For upserts, the parent source track is recorded first unless the sweep or the ledger
        // already has it.
        if (!deleted) ensureParentSourceTrackRecorded(sourceTrack, sourceTrackKey)
        // No timestamp is passed here, so the recorder's default applies.
        recorder.recordMutation(
            entityType = ENTITY_TAG_MEMBERSHIP,
            entityKey = syncKey,
            serializePayload = {
                json.encodeToString(
                    TagMembershipSyncPayload.serializer(),
                    TagMembershipSyncPayload(
                        sourceTrackKey = sourceTrackKey,
                        tagKey = tagKey,
                        status = entity.status.name,
                    ),
                )
            },
            deleted = deleted,
        )
    }


    // Records a playlist position: it checks the linked tag, track and instances, skips what is
    // tombstoned or still pending, then stores the position mutation with its timestamp.
    suspend fun recordPlaylistPosition(
        entity: SourceTrackPlaylistPositionEntity,
        deleted: Boolean,
    ) {
        // Runs the same checks as recordMembership, but adds the position to the key, so each
        // position gets its own ledger row.
        if (tagIsDeviceLocal(entity.tagSource, entity.sourceId, entity.tagIdAtSource)) return
        val sourceTrack = sourceTrackById(entity.sourceTrackId) ?: return
        val track = trackById(sourceTrack.parentTrackId) ?: return
        val parentInstance = instanceById(sourceTrack.sourceId) ?: return
        val tag = instanceById(entity.sourceId) ?: return
        val parentInstanceKey = syncKeyFor(parentInstance)
        val tagInstanceKey = syncKeyFor(tag)
        if (isPendingSourceInstanceKey(parentInstanceKey) || isPendingSourceInstanceKey(tagInstanceKey)) return
        if (!deleted) {
            if (isSourceInstanceTombstoned(parentInstanceKey) || isSourceInstanceTombstoned(tagInstanceKey)) return
        }
        val sourceTrackKey = buildSourceTrackKey(parentInstanceKey, portableSourceTrackId(sourceTrack, track)) ?: return
        val tagKey = buildTagKey(entity.tagSource.name, tagInstanceKey, entity.tagIdAtSource) ?: return
        // Example: the same source track at positions 3 and 7 of one playlist gives two separate
        // keys.
        val positionId = SyncKeys.buildPlaylistPositionKey(sourceTrackKey, tagKey, entity.position.toLong())
        if (!deleted) {
            ensureParentSourceTrackRecorded(sourceTrack, sourceTrackKey)
        }
        // Deletions, keys the ledger holds as deleted, and rows whose status is not ACTIVE are
        // stamped now. An active row uses addedAt, or now when that is null.
        val timestampMs = if (deleted) {
            nowMs()
        } else if (recorder.isDeleted("playlist_position", positionId)) {
            nowMs()
        } else if (entity.status != CrossRefStatus.ACTIVE) {
            nowMs()
        } else {
            entity.addedAt?.toEpochMilliseconds() ?: nowMs()
        }
        recorder.recordMutation(
            "playlist_position",
            positionId,
            {
                val payload = PlaylistPositionSyncPayload(
                    sourceTrackKey = sourceTrackKey,
                    tagKey = tagKey,
                    position = entity.position,
                    addedAtMs = entity.addedAt?.toEpochMilliseconds(),
                    playlistItemIdAtSource = entity.playlistItemIdAtSource,
                    status = entity.status.name,
                )
                json.encodeToString(PlaylistPositionSyncPayload.serializer(), payload)
            },
            deleted,
            timestampMs,
        )
    }

    suspend fun isSyncedPendingRemoval(entity: SourceTrackTagEntity): Boolean {
        // Only PENDING_REMOVAL rows qualify; any other status answers false at once.
        if (entity.status != CrossRefStatus.PENDING_REMOVAL) return false
        // Answers false when either portable key cannot be built.
        val (sourceTrackId, tagId) = wireKeys(
            sourceTrackId = entity.sourceTrackId,
            tagSource = entity.tagSource,
            tagSourceId = entity.sourceId,
            tagIdAtSource = entity.tagIdAtSource,
        ) ?: return false
        // Builds a membership payload from the wire keys and status, then asks whether the ledger
        // already holds that exact text under the membership key.
        val payloadJson = json.encodeToString(
            TagMembershipSyncPayload(
                sourceTrackId,
                tagId,
                entity.status.name,
            ),
        )
        return recorder.isUnchanged(
            "tag_membership",
            SyncKeys.buildTagMembershipKey(sourceTrackId, tagId),
            payloadJson,
        )
    }

    suspend fun isSyncedPendingRemoval(entity: SourceTrackPlaylistPositionEntity): Boolean {
        if (entity.status != CrossRefStatus.PENDING_REMOVAL) return false
        val (sourceTrackId, tagId) = wireKeys(
            sourceTrackId = entity.sourceTrackId,
            tagSource = entity.tagSource,
            tagSourceId = entity.sourceId,
            tagIdAtSource = entity.tagIdAtSource,
        ) ?: return false
        // Builds a position payload from the wire keys and row fields, then asks whether the
        // ledger already holds that exact text under the position key.
        val payloadJson = json.encodeToString(
            PlaylistPositionSyncPayload(
                sourceTrackId,
                tagId,
                entity.position,
                entity.addedAt?.toEpochMilliseconds(),
                entity.playlistItemIdAtSource,
                entity.status.name,
            ),
        )
        return recorder.isUnchanged(
            "playlist_position",
            SyncKeys.buildPlaylistPositionKey(sourceTrackId, tagId, entity.position.toLong()),
            payloadJson,
        )
    }

    /**
     * Resolves the portable source track key and tag key. Returns null when either cannot be
     * built, which includes device-local tags.
     */
    private suspend fun wireKeys(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        tagSourceId: Long,
        tagIdAtSource: String,
    ): Pair<String, String>? {
        val sourceTrack = sourceTrackById(sourceTrackId) ?: return null
        val parentTrack = trackById(sourceTrack.parentTrackId) ?: return null
        val sourceTrackWireId = portableSourceTrackKey(sourceTrack, parentTrack) ?: return null
        val tagWireId = portableTagKey(
            tagSource = tagSource,
            sourceId = tagSourceId,
            tagIdAtSource = tagIdAtSource,
        ) ?: return null
        return sourceTrackWireId to tagWireId
    }

    /**
     * Example: a Tangle source track whose parent has sync id S is keyed by S; a source track of
     * any other type is keyed by its idAtSource.
     */
    private fun portableSourceTrackId(
        sourceTrack: SourceTrackEntity,
        parentTrack: TrackEntity,
    ): String =
        if (sourceTrack.sourceType == SourceTypeEntity.Tangle) parentTrack.syncId else sourceTrack.idAtSource

    private suspend fun portableVisibilityOverrideIdAtSource(
        entity: VisibilityOverrideEntity,
    ): String? {
        // Kinds other than Track only need a non-blank id.
        val entityId = captureKeyPart(entity.entityIdAtSource) ?: return null
        if (entity.entityKind != VisibilityOverrideEntityKind.Track) return entityId
        // Track ids with a "~" prefix have no portable form.
        if (entityId.startsWith("~")) return null
        // Non-Tangle track ids are used as they are; a Tangle id is mapped through its source
        // track to the parent track's sync id.
        if (entity.sourceType != SourceTypeEntity.Tangle) return entityId

        // A Tangle id with no local source track or parent track has no portable form, so the
        // method returns null.
        val sourceTrack = sourceTrackDao.getBySourceAndIdAtSource(
            sourceType = entity.sourceType,
            sourceId = entity.sourceId,
            idAtSource = entityId,
        ) ?: return null
        val parentTrack = trackById(sourceTrack.parentTrackId) ?: return null
        return captureKeyPart(portableSourceTrackId(sourceTrack, parentTrack))
    }


    /**
     * Memo keys for reads. Equality covers both fields, and because id is Any, a Long 5 and an Int
     * 5 are different keys.
     */
    data class SweepRead(val table: String, val id: Any)

    /**
     * Visited-row marks for a sweep; depending on the caller, ids are Long row ids, string keys or
     * tag triples.
     */
    data class SweepRow(val entityType: String, val id: Any)

    /**
     * A tag with no local row is not treated as device-local.
     */
    private suspend fun tagIsDeviceLocal(type: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Boolean {
        if (isInternalFileImportTag(type, tagIdAtSource)) return true
        val tag = tagByKey(type, sourceId, tagIdAtSource) ?: return false
        return isDeviceLocalTag(tag)
    }

    /**
     * Only Incognito tags, compared case-insensitively, can be device-local, and not those that
     * the local-tag or estimated-added factories recognise by source type, source id and tag id.
     */
    private fun isDeviceLocalTag(tag: TagEntity): Boolean {
        if (!tag.type.equals("Incognito", ignoreCase = true)) return false
        val sourceType = tag.tagSource.toDomain()
        return !LocalTagFactory.isLocalTag(sourceType, tag.sourceId, tag.tagIdAtSource) &&
            !EstimatedAddedFactory.isEstimatedAddedAt(sourceType, tag.sourceId, tag.tagIdAtSource)
    }

    /**
     * Both the prefix and a file-based source type are required: "file-import:x" under
     * OpenSubsonic is not an internal tag.
     */
    private fun isInternalFileImportTag(type: SourceTypeEntity, tagIdAtSource: String): Boolean =
        tagIdAtSource.startsWith("file-import:") && type in FILE_SOURCE_TYPES

    internal fun syncKeyFor(instance: SourceInstanceEntity): String {
        // A stored key takes precedence; otherwise the deriver's key is used; otherwise Tangle
        // instances use "Tangle"; otherwise the key is a hash of type, name, root path and row id.
        if (instance.syncKey.isNotBlank()) return instance.syncKey
        val locator = syncKeyDeriver.buildSyncKey(instance)
        if (locator != null) return locator
        // The Tangle source falls back to its type name as key.
        if (instance.type == SourceTypeEntity.Tangle) return "Tangle"
        // joinToString renders a null root path as "null", so a LocalFolder instance named Music
        // with no root path and id 3 hashes the text "LocalFolder|Music|null|3". Including the row
        // id makes two otherwise equal instances hash differently.
        return SyncKeys.buildSourceInstanceKey(
            sourceType = instance.type.name,
            stableAccountId = Fnv1aHasher.hash(
                listOf(instance.type.name, instance.name, instance.rootPath, instance.id.toString())
                    .joinToString(separator = "|"),
            ),
        )
    }

    /**
     * Null when no image row exists for the id.
     */
    internal suspend fun imageKey(imageId: Long): String? = imageById(imageId)?.let { ImageResolver.resolveKey(it) }

    internal fun imageKey(entity: ImageEntity): String = ImageResolver.resolveKey(entity)

    // Trims surrounding whitespace and lower-cases the name.
    internal fun normalisedName(value: String): String = value.trim().lowercase()

    /**
     * A blank part becomes null: " " gives null, while "abc" stays "abc".
     */
    @Suppress("ReturnCount")
    private fun captureKeyPart(value: String): String? = value.takeIf(String::isNotBlank)

    /**
     * Each key builder returns null as soon as any part is blank, and callers treat that as
     * nothing to record.
     */
    @Suppress("ReturnCount")
    private fun buildSourceTrackKey(instanceSyncKey: String, idAtSource: String): String? {
        val instance = captureKeyPart(instanceSyncKey) ?: return null
        val source = captureKeyPart(idAtSource) ?: return null
        return SyncKeys.buildSourceTrackKey(instance, source)
    }

    @Suppress("ReturnCount")
    internal fun buildTagKey(tagSource: String, instanceSyncKey: String, tagIdAtSource: String): String? {
        val source = captureKeyPart(tagSource) ?: return null
        val instance = captureKeyPart(instanceSyncKey) ?: return null
        val tag = captureKeyPart(tagIdAtSource) ?: return null
        return SyncKeys.buildTagKey(source, instance, tag)
    }

    @Suppress("ReturnCount")
    private fun buildAlbumSourceKey(albumSyncId: String, sourceType: String, albumIdAtSource: String): String? {
        val album = captureKeyPart(albumSyncId) ?: return null
        val source = captureKeyPart(sourceType) ?: return null
        val sourceId = captureKeyPart(albumIdAtSource) ?: return null
        return SyncKeys.buildAlbumSourceKey(album, source, sourceId)
    }

    /**
     * Public builder that follows the same blank-part rule.
     */
    fun buildTrackAlbumKey(trackSyncId: String, albumSyncId: String): String? {
        val track = captureKeyPart(trackSyncId) ?: return null
        val album = captureKeyPart(albumSyncId) ?: return null
        return SyncKeys.buildTrackAlbumKey(track, album)
    }

    @Suppress("ReturnCount")
    private fun buildLibraryFolderKey(sourceType: String, instanceSyncKey: String, folderIdAtSource: String): String? {
        val source = captureKeyPart(sourceType) ?: return null
        val instance = captureKeyPart(instanceSyncKey) ?: return null
        val folder = captureKeyPart(folderIdAtSource) ?: return null
        return SyncKeys.buildFolderKey(source, instance, folder)
    }

    @Suppress("ReturnCount")
    private fun buildVisibilityOverrideKey(
        entityKind: String,
        sourceType: String,
        instanceSyncKey: String,
        entityIdAtSource: String,
    ): String? {
        val kind = captureKeyPart(entityKind) ?: return null
        val source = captureKeyPart(sourceType) ?: return null
        val instance = captureKeyPart(instanceSyncKey) ?: return null
        val entity = captureKeyPart(entityIdAtSource) ?: return null
        return SyncKeys.buildVisibilityOverrideKey(kind, source, instance, entity)
    }

    @Suppress("ReturnCount")
    private fun buildSourceDefaultTagKey(instanceSyncKey: String, tagKey: String): String? {
        val instance = captureKeyPart(instanceSyncKey) ?: return null
        val tag = captureKeyPart(tagKey) ?: return null
        return SyncKeys.buildSourceDefaultTagKey(instance, tag)
    }

    /**
     * Every "now" timestamp in capture comes from here, in epoch milliseconds.
     */
    internal fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

    /**
     * Copies the filter's fields one to one into the sync payload.
     */
    internal fun SavedFilterEntity.toPayload(): SavedFilterSyncPayload = SavedFilterSyncPayload(
        id = id,
        name = name,
        filter = filter,
        uiJson = uiJson,
        iconKey = iconKey,
        isDefault = isDefault,
        surface = surface,
    )

    /**
     * Must keep the same triple shape as the tagByKey and recordTagForCrossRef keys, since
     * recordTag's deduplication and the cross-ref check compare against each other.
     */
    private fun TagEntity.sweepIdentity(): Triple<SourceTypeEntity, Long, String> =
        Triple(tagSource, sourceId, tagIdAtSource)
}
