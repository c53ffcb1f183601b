package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AttachmentDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.CollectionDao
import com.velnoro.p3.data.room.daos.CollectionTrackDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.PlaylistCoverArtClusterDao
import com.velnoro.p3.data.room.daos.PlaylistDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTypeDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackTagDao
import com.velnoro.p3.data.room.entities.CaptureMatchHintEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import javax.inject.Inject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class EntityStore @Inject constructor(
    private val sourceTypeDao: SourceTypeDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val trackDao: TrackDao,
    private val trackArtistDao: TrackArtistDao,
    private val snapshotDao: SnapshotDao,
    private val playlistDao: PlaylistDao,
    private val playlistCoverArtClusterDao: PlaylistCoverArtClusterDao,
    private val tagDao: TagDao,
    private val trackTagDao: TrackTagDao,
    private val collectionDao: CollectionDao,
    private val collectionTrackDao: CollectionTrackDao,
    private val attachmentDao: AttachmentDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val captureMatchHintDao: CaptureMatchHintDao,
    private val json: Json,
) {

    // Lookup caches shared while applying one sync batch.
    private class SyncCaches {
        val sourceInstances: HashMap<String, SourceInstanceEntity> = HashMap()
        val tags: HashMap<Triple<SourceTypeEntity, Long?, String>, TagEntity?> = HashMap()
        val stringCache: HashMap<String, String> = HashMap()
    }

    private companion object

    /**
     * Tombstones delete by the raw capture key and never parse the payload. Live rows take the
     * capture post id and content hash from the key, not from the payload.
     */
    private suspend fun applyCaptureMatchHint(captureKey: String, payloadJson: String, isTombstone: Boolean) {
        val decoded = SyncKeys.decodeCaptureKey(captureKey)
        if (isTombstone) {
            captureMatchHintDao.deleteById(captureKey)
            return
        }
        val payload = json.decodeFromString<CaptureMatchHintSyncPayload>(payloadJson)
        captureMatchHintDao.upsert(
            CaptureMatchHintEntity(
                id = payload.id,
                capturePostId = decoded.capturePostId,
                capturedContentHashHex = decoded.capturedContentHashHex,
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
        // A payload group that is not known locally keeps the tag's current group instead of
        // clearing it.
        return payload.linkGroupUuid?.let { uuid ->
            linkGroupDao.getByUuid(uuid)?.id ?: existing?.linkGroupId
        } ?: existing?.linkGroupId?.let { localGroupId ->
            if (payload.leftLinkGroupUuid == null) {
                localGroupId
            } else {
                val group = linkGroupDao.getById(localGroupId)
                // If the local group row is missing, its uuid is null and never matches a non-null
                // left uuid, so the group id is kept.
                if (group?.uuid == payload.leftLinkGroupUuid) null else localGroupId
            }
        }
    }

}
