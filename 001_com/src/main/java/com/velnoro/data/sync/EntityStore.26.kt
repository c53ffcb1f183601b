package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val capturePostDao: CapturePostDao,
    private val captureExtractionStateDao: CaptureExtractionStateDao,
) {

    /**
     * In-memory caches for sync key lookups.
     */
    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>() // (sourceType, sourceId, tagIdAtSource) -> TagEntity
        val stringCache = HashMap<String, String>()
    }

    private companion object

    suspend fun hasMatchingEntity(entityType: String, key: String, deleted: Boolean): Boolean {
        // A deleted record counts as matching for every entity type, so no lookup is done for it.
        if (deleted) return true
        // Entity types not listed below also count as matching.
        return when (entityType) {
            "track" -> {
                val t = findTrackByKey(resolveUniqueKey(key))
                // A provisional track counts as absent, so this returns false until
                // syncProvisional is cleared.
                t != null && !t.syncProvisional
            }
            "source_track" -> resolveSourceTrack(key) != null
            "source_instance" -> {
                // Source instances are looked up by the key returned from resolveUniqueKey, not by
                // the raw key.
                val canonicalKey = resolveUniqueKey(key)
                findSourceInstance(canonicalKey) != null
            }
            "tag_membership" -> {
                val t = SyncKeys.parseTagMembershipKey(key)
                // Any part of a compound key that cannot be resolved makes the whole entity count
                // as absent.
                val sourceTrack = resolveSourceTrack(t.sourceTrackKey) ?: return false
                val tagParts = SyncKeys.parseTagKey(t.tagKey)
                val instanceCanonicalKey = resolveUniqueKey(tagParts.instanceSyncKey)
                val sourceInstance = findSourceInstance(instanceCanonicalKey) ?: return false
                // A membership matches only when tag source type, source instance id and tag id at
                // source all agree; the tag row itself is not looked up.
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
                val instanceCanonicalKey = resolveUniqueKey(tagParts.instanceSyncKey)
                val sourceInstance = findSourceInstance(instanceCanonicalKey) ?: return false
                // Same match as a tag membership, plus the stored position must equal the position
                // taken from the key.
                sourceTrackPlaylistPositionDao.getBySourceTrackId(sourceTrack.id).any {
                    it.tagSource == parseSourceType(tagParts.tagSource) &&
                        it.sourceId == sourceInstance.id &&
                        it.tagIdAtSource == tagParts.tagIdAtSource &&
                        it.position == p.position.toInt()
                }
            }
            "tag" -> {
                val t = SyncKeys.parseTagKey(key)
                val instanceCanonicalKey = resolveUniqueKey(t.instanceSyncKey)
                // Tags are keyed by source type, instance id and tag id at source, so the instance
                // must resolve first.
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
}
