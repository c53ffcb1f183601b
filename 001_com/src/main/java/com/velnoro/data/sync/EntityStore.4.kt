package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackSplitPairDao
import com.velnoro.p3.data.room.entities.EntityAliasEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackSplitPairEntity
import kotlinx.serialization.json.Json

// Applies synced entities to the local database.
class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val entityAliasDao: EntityAliasDao,
    private val trackSplitPairDao: TrackSplitPairDao,
    private val json: Json,
) {
    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        /**
         * A cached tag is found only when the source type, the number and the string all match.
         */
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val stringCache = HashMap<String, String>()
    }

    /**
     * The caches are reset before the alias row is written.
     */
    private suspend fun upsertEntityAlias(payloadJson: String) {
        val payload = json.decodeFromString(EntityAliasSyncPayload.serializer(), payloadJson)
        resetCaches()
        entityAliasDao.upsert(
            EntityAliasEntity(
                oldSyncId = payload.oldSyncId,
                newSyncId = payload.newSyncId,
                updatedAtMs = payload.updatedAtMs,
            )
        )
    }

    private suspend fun applyTrackSplit(payloadJson: String, delete: Boolean) {
        val payload = json.decodeFromString(TrackSplitSyncPayload.serializer(), payloadJson)
        if (delete) {
            trackSplitPairDao.delete(payload.identityA, payload.identityB)
        } else {
            // A single pair is passed as a one-element list to the batch insert.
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

    private suspend fun applySourceInstance(payloadJson: String, isDeletion: Boolean) {
        val payload = json.decodeFromString(SourceInstanceSyncPayload.serializer(), payloadJson)

        if (isDeletion) {
            // The deletion branch looks up the key as sent. If no instance is stored, nothing
            // happens.
            val existing = findSourceInstance(payload.syncKey)
            if (existing != null) {
                // The key is taken from the stored row rather than from the payload.
                runSyncStep(existing.syncKey)
            }
            return
        }

        // The resolved key is used for both the lookup and the upsert, so they address the same
        // row.
        val syncKey = resolveUniqueKey(payload.syncKey)

        val sourceType = parseSourceType(payload.sourceType)
        val status = parseSourceStatus(payload.status)

        val existing = findSourceInstance(syncKey)
        // The stored row is read before the upsert so the merge compares against the status held
        // before this payload.
        val effectiveStatus = mergeStatuses(status, existing?.status)

        // The root path is only kept for OpenSubsonic sources.
        val saved = upsertSourceInstance(
            syncKey = syncKey,
            sourceType = sourceType,
            status = effectiveStatus,
            name = payload.name,
            rootPath = payload.rootPath.takeIf { payload.sourceType == "OpenSubsonic" },
            updatedAtMs = payload.updatedAtMs,
            forceSnapshot = true,
        )
        // The id comes from the saved row, which the payload does not carry.
        notifySourceChange(saved.id)
    }

    private fun mergeStatuses(
        incoming: SourceStatusEntity?,
        existing: SourceStatusEntity?,
    ): SourceStatusEntity? {
        // The stored status matters only when it is Unauthorised. An incoming null is returned
        // unchanged, as is any status other than Unauthorised or Active.
        return when {
            // An incoming Unauthorised status is not applied.
            incoming == SourceStatusEntity.Unauthorised -> null
            // An incoming Active status does not replace a stored Unauthorised one.
            existing == SourceStatusEntity.Unauthorised && incoming == SourceStatusEntity.Active -> null
            else -> incoming
        }
    }

    private companion object
}
