package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.djlibrary.domain.core.UserVisibilityOverride
import com.velnoro.domain.sync.collection.MissingDependency
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import kotlinx.serialization.json.Json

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
    private val savedFilterDao: SavedFilterDao,
    private val captureMatchHintDao: CaptureMatchHintDao,
    private val visibilityOverrideDao: VisibilityOverrideDao,
    private val json: Json,
    private val trackedIds: Set<Long>
) {

    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val stringCache = HashMap<String, String>()
    }

    private companion object

    private fun resolvePreviousName(
        payload: TagSyncPayload,
        existing: TagEntity?,
        status: TagStatus
    ): String? {
        // An explicit previousName in the payload always wins. Otherwise the existing one is kept
        // only when an unchanged name is still PENDING_RENAME on both sides, and it is cleared in
        // every other case.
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
    ): AuthResult {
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
        // An unknown kind or source type returns AuthResult(true) with no write or notification,
        // unlike a missing source instance.
        val kind = parseVisibilityKind(payload.entityKind.ifBlank { parsedKey.entityKind })
            ?: return AuthResult(true)
        val sourceType = runCatching {
            parseSourceType(payload.sourceType.ifBlank { parsedKey.sourceType })
        }.getOrNull() ?: return AuthResult(true)
        val instanceSyncKey = payload.sourceInstanceSyncKey
            .ifBlank { parsedKey.instanceSyncKey }
        val resolvedKey = resolveUniqueKey(instanceSyncKey)
        // The missing dependency reports the resolved key, not the raw instance sync key.
        val instanceId = findSourceInstance(resolvedKey)?.id
            ?: return AuthResult(false, listOf(MissingDependency("source_instance", resolvedKey)))
        val entityIdAtSource = payload.entityIdAtSource.ifBlank { parsedKey.entityIdAtSource }

        // A tombstone deletes by the key fields alone, so it works even when the payload could not
        // be decoded.
        if (isTombstone) {
            visibilityOverrideDao.deleteOverride(kind, sourceType, instanceId, entityIdAtSource)
        } else {
            // The fallback payload built on decode failure has a blank userOverride, so an
            // undecodable non-tombstone writes nothing and still returns AuthResult(true).
            val userOverride = payload.userOverride.takeIf { it.isNotBlank() }
                ?: return AuthResult(true)
            // Values that are not UserVisibilityOverride names are skipped without writing. The
            // stored value is the original string.
            val parsedOverride = runCatching {
                UserVisibilityOverride.valueOf(userOverride)
            }.getOrNull() ?: return AuthResult(true)
            visibilityOverrideDao.upsert(
                VisibilityOverrideEntity(
                    entityKind = kind,
                    sourceType = sourceType,
                    sourceInstanceId = instanceId,
                    entityIdAtSource = entityIdAtSource,
                    userOverride = userOverride,
                    updatedAtMs = payload.updatedAtMs
                )
            )
        }
        // Runs only after a delete or upsert. Early returns never notify.
        notifySourceChange(instanceId)
        return AuthResult(true)
    }

}
