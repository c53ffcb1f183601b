package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackAlbumEntity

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
    private val imageDao: ImageDao,
    private val savedFilterDao: SavedFilterDao,
    private val visibilityOverrideDao: VisibilityOverrideDao
) {
    /**
     * Lookups made during a sync are memoized here. Tag values are nullable, so an entry may
     * record a lookup that found no tag.
     */
    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity?>()
        val stringCache = HashMap<String, String>()
    }

    // Applies a synced deletion of the row that the table name and key point to;
    // returns false when the deletion could not be applied.
    suspend fun deleteByTableAndKey(tableName: String, syncKey: String): Boolean =
        when (tableName) {
            "source_instance" -> {
                // The result of this step is not checked, and true is always returned.
                runSyncStep(resolveUniqueKey(syncKey))
                true
            }
            "source_track" -> {
                val key = SyncKeys.parseSourceTrackKey(syncKey)
                val instanceKey = resolveUniqueKey(key.instanceKey)
                val instance = getSourceInstance(instanceKey) ?: return false
                sourceTrackDao.deleteBySourceAndIdAtSource(
                    instance.type,
                    instance.id,
                    key.idAtSource
                )
                true
            }
            "track" -> {
                val localTrack = trackDao.getTrackBySyncId(resolveUniqueKey(syncKey)) ?: return false
                // A track that any source track still points to is kept, and false reports that
                // the deletion was not applied.
                val hasSources = sourceTrackDao.getByParentTrackId(localTrack.trackId).isNotEmpty()
                if (hasSources) return false
                trackDao.deleteTrackById(localTrack.trackId.toInt())
                true
            }
            "tag_membership" -> {
                val key = SyncKeys.parseTagMembershipKey(syncKey)
                val localTrack = resolveSourceTrack(key.sourceTrackSyncKey)
                val parsedTag = SyncKeys.parseTagKey(key.tagSyncKey)
                val instanceKey = resolveUniqueKey(parsedTag.instanceKey)
                val instance = getSourceInstance(instanceKey)
                // If either the source track or the instance is missing, nothing is deleted but
                // the step still counts as applied.
                if (localTrack != null && instance != null) {
                    sourceTrackTagDao.delete(
                        localTrack.id,
                        parseSourceType(parsedTag.sourceType),
                        instance.id,
                        parsedTag.idAtSource
                    )
                }
                true
            }
            "tag" -> {
                val key = SyncKeys.parseTagKey(syncKey)
                val instanceKey = resolveUniqueKey(key.instanceKey)
                val instance = getSourceInstance(instanceKey) ?: return false
                // The caches are reset before the tag row goes, since SyncCaches.tags is keyed by
                // the same source type, instance id and id at source that deleteTag uses.
                resetCaches()
                tagDao.deleteTag(parseSourceType(key.sourceType), instance.id, key.idAtSource)
                true
            }
            "track_artist" -> {
                val key = SyncKeys.parseTrackArtistKey(syncKey)
                // No local track means no artist link to remove, so this counts as applied. The
                // source_track branch instead returns false when its instance is missing.
                val localTrack = getTrackByKey(resolveUniqueKey(key.trackKey)) ?: return true
                trackArtistDao.deleteForTrackAndNorm(localTrack.trackId, key.normName)
                true
            }
            "track_album" -> {
                val key = SyncKeys.parseTrackAlbumKey(syncKey)
                val localTrack = getTrackByKey(resolveUniqueKey(key.trackKey))
                val localAlbum = albumDao.getAlbumBySyncId(resolveUniqueKey(key.albumKey))
                // Both the track and the album must exist locally to build the cross-ref, and a
                // missing one counts as already deleted.
                if (localTrack != null && localAlbum != null) {
                    trackAlbumDao.deleteTrackAlbumCrossRef(TrackAlbumEntity(localTrack.trackId, localAlbum.albumId))
                }
                true
            }
            "album_source" -> {
                val key = SyncKeys.parseAlbumSourceKey(syncKey)
                val localAlbum = albumDao.getAlbumBySyncId(resolveUniqueKey(key.albumKey)) ?: return true
                val candidates = albumSourceDao.getSourcesForAlbum(localAlbum.albumId)
                candidates
                    .filter {
                        // Only source type and id at source are compared, so every matching row is
                        // deleted whatever its sourceId.
                        it.albumSource == parseSourceType(key.sourceType) &&
                            it.albumIdAtSource == key.idAtSource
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
                // An override that cannot be found returns false, unlike the link branches that
                // treat absence as done.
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
                // Saved filters are deleted by the raw sync key, with no resolveUniqueKey step.
                savedFilterDao.deleteFilter(syncKey)
                true
            }
            "track_genre" -> {
                val key = SyncKeys.parseTrackGenreKey(syncKey)
                val localTrack = getTrackByKey(resolveUniqueKey(key.trackKey)) ?: return true
                // Genre names match without regard to case, so the stored spelling is used for the
                // delete. For example, key "rock" removes a stored "Rock". If no stored name
                // matches, the key's own value is passed.
                val existing = trackGenreDao.getGenresForTrack(localTrack.trackId)
                    .firstOrNull { it.genreName.equals(key.genreValue, ignoreCase = true) }
                trackGenreDao.deleteForTrackAndName(localTrack.trackId, existing?.genreName ?: key.genreValue)
                true
            }
            "playlist_position" -> {
                val key = SyncKeys.parsePlaylistPositionKey(syncKey)
                val localTrack = resolveSourceTrack(key.memberKey)
                val parsedTag = SyncKeys.parseTagKey(key.playlistKey)
                val instanceKey = resolveUniqueKey(parsedTag.instanceKey)
                val instance = getSourceInstance(instanceKey)
                // The entry is found by its position in the playlist, so deleting one position
                // leaves the same track at other positions untouched.
                if (localTrack != null && instance != null) {
                    sourceTrackPlaylistPositionDao.deleteEntryByPosition(
                        localTrack.id,
                        parseSourceType(parsedTag.sourceType),
                        instance.id,
                        parsedTag.idAtSource,
                        key.position.toInt()
                    )
                }
                true
            }
            else -> false
        }

    private companion object
}
