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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Captures collection changes as sync mutations. Every write goes through captureScheduler, and
 * deletions are recorded as tombstones with isDeleted = true.
 */
class CollectionSyncCaptureOperations(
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
    private val savedFilterDao: SavedFilterDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val preferencesRepository: PreferencesRepository,
    private val recorder: CollectionMutationRecorder,
    private val captureScheduler: GatedDispatch,
) {
    private companion object {
        private const val LIVE_KEY_PAGE = 2_000
        private const val TAG_PAGE = 500
        /**
         * Namespace for memoized tombstone reads. It keeps these results apart from other
         * SweepRead kinds that may use the same sync key.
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
    }

    /** Shared JSON codec; see [JsonConfig]. */
    private val json: Json = JsonConfig.instance.json

    private val syncKeyDeriver = SyncKeyDeriver(preferencesRepository)

    /** Runs a capture write through the capture scheduler. */
    private suspend fun capturing(block: suspend () -> Unit) {
        captureScheduler.runWhenAllowed(block)
    }

    /**
     * Sweep-memoized check whether the source instance with [syncKey] has been deleted.
     */
    suspend fun isSourceInstanceTombstoned(syncKey: String): Boolean = sweepRead(SweepRead(SOURCE_INSTANCE_TOMBSTONE, syncKey)) {
        // The memo is keyed by namespace and sync key. Within one sweep, repeated checks of the
        // same source instance reuse the first answer, so a deletion recorded later in that sweep
        // is not seen here.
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
        // The tombstone carries its own entity type and key, plus the owning source instance key,
        // which callers may leave at its default.
        capturing {
            recorder.recordMutation(entityType, entityKey, {
                buildJsonObject {
                    put("entityType", entityType)
                    put("entityKey", entityKey)
                    put("sourceInstanceSyncKey", sourceInstanceSyncKey)
                }
            }, isDeleted = true)
        }
    }

    /**
     * Tombstones a track only if it no longer exists locally.
     */
    suspend fun tombstoneTrackIfOrphaned(trackSyncId: String) {
        capturing {
            // The existence check runs inside the scheduled block. It therefore sees the database
            // at the moment the write is allowed, not when it was requested. A track recreated in
            // between is not tombstoned.
            if (trackDao.getTrackBySyncId(trackSyncId) == null) {
                recorder.recordMutation("track", trackSyncId, {
                    buildJsonObject {
                        put("syncId", trackSyncId)
                    }
                }, isDeleted = true)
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
        if (memo != null) {
            block()
        } else {
            // This memo lives only for this block. When a sweep memo is already active, it is
            // reused instead, so nested sweeps share one set of memoized reads.
            withContext(MemoContext()) { block() }
        }
    }

    /** Runs [block] on the recorder's write connection, through the active sweep memo if there is one. */
    suspend fun <T> inWriteBatch(block: suspend () -> T): T = recorder.withWriteConnection {
        val memo = sweepMemo()
        // Outside a sweep the block runs directly on every call. Inside one it goes through the
        // active memo's runOnce. Either way it runs on the recorder's write connection.
        if (memo == null) block() else memo.runOnce(block)
    }
}
