package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.MemoContext
import kotlin.coroutines.coroutineContext

/**
 * Capture-side operations over the sync ledger and the local daos.
 */
internal class CollectionSyncCaptureOperations(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceTrackDao: SourceTrackDao,
    private val tagDao: TagDao,
    private val albumDao: AlbumDao,
    private val imageDao: ImageDao,
    private val memberResolver: CollectionMemberResolver,
    private val migrationAssistants: CollectionMigrationAssistants,
    private val filterDao: SavedFilterDao,
    private val entityMetadataDao: EntityMetadataDao,
    private val recorder: CollectionMutationRecorder
) {

    /** The sweep memo installed in the current coroutine context, if any. */
    private suspend fun sweepMemo(): MemoContext? = coroutineContext[MemoContext]

    /**
     * Without a sweep memo every row counts as first, so callers handle it on each call.
     */
    internal suspend fun firstInSweep(row: SweepRow): Boolean =
        sweepMemo()?.firstInSweep(row) ?: true

    /**
     * Inside a sweep, reads go through the memo under key; outside one, load runs on every call.
     */
    internal suspend fun <T> sweepRead(key: SweepRead, load: suspend () -> T): T {
        val memo = sweepMemo()
        if (memo != null) {
            return memo.memoizeRead(key, load)
        }
        return load()
    }

    /**
     * Each read key pairs a table name with the id, so equal ids from different tables are kept
     * apart in the memo.
     */
    internal suspend fun instanceById(id: Long): SourceInstanceEntity? =
        sweepRead(SweepRead("source_instance", id)) { sourceInstanceDao.getById(id) }

    internal suspend fun trackById(id: Long): TrackEntity? =
        sweepRead(SweepRead("track", id)) { trackDao.getTrackById(id) }

    private suspend fun sourceTrackById(id: Long): SourceTrackEntity? =
        sweepRead(SweepRead("source_track", id)) { sourceTrackDao.getById(id) }

    /**
     * The whole source, sourceId and tagIdAtSource triple forms the key, so tags sharing a
     * tagIdAtSource under another source or instance stay separate.
     */
    internal suspend fun tagByKey(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): TagEntity? =
        sweepRead(SweepRead("tag", Triple(tagSource, sourceId, tagIdAtSource))) {
            tagDao.getTag(tagSource, sourceId, tagIdAtSource)
        }

    internal suspend fun albumById(id: Long): AlbumEntity? =
        sweepRead(SweepRead("album", id)) { albumDao.getAlbumById(id) }

    internal suspend fun imageById(id: Long): ImageEntity? =
        sweepRead(SweepRead("image", id)) { imageDao.getImageById(id) }

    suspend fun isCapturing(): Boolean = recorder.shouldSkipCapture()

    /** True when the ledger holds a row for [entityType]/[key] that is live (not soft-deleted). */
    suspend fun isLiveInLedger(entityType: String, key: String): Boolean =
        recorder.findMeta(entityType, key)?.let { !it.deleted } ?: false

    /** The canonical key a SourceInstance captures under, or `null` while that key is still pending. */
    fun capturedKeyOf(entity: SourceInstanceEntity): String? =
        syncKeyFor(entity).takeUnless(::isPendingSourceInstanceKey)

    /**
     * Unlike the SourceInstance overload, a tag always yields a key, built from the same three
     * fields that tagByKey looks up.
     */
    suspend fun capturedKeyOf(entity: TagEntity): String =
        portableTagKey(entity.tagSource, entity.sourceId, entity.tagIdAtSource)

    /**
     * Never null; an image always has a key to capture under.
     */
    fun capturedKeyOf(entity: ImageEntity): String = imageKey(entity)

}
