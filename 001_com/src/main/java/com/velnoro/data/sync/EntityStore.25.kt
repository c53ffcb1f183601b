package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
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
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
) {

    // Lookup results kept while resolving entities.
    private class LookupCache {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val keys = HashMap<String, String>()
    }

    private companion object

    // ---- source track memberships -------------------------------------------

    // Lists the tag-membership and playlist-position keys that belong to a source track key.
    suspend fun listMembershipPairs(key: String): List<Pair<String, String>> {
        // A malformed key gives an empty list rather than an error, whether parsing throws or
        // returns null.
        val parts = try {
            SyncKeys.parseSourceTrackKey(key)
        } catch (_: Throwable) {
            return emptyList()
        } ?: return emptyList()
        // An unknown source instance, or no source track for it, also means there are no
        // memberships.
        val inst = findSourceInstance(parts.instanceSyncKey) ?: return emptyList()
        val st = sourceTrackDao.getBySourceAndIdAtSource(inst.type, inst.id, parts.idAtSource)
            ?: return emptyList()
        // Each pair holds a kind name and its key, and tag memberships always come before playlist
        // positions.
        return buildList {
            for (stt in sourceTrackTagDao.getBySourceTrackId(st.id)) {
                // A row whose remote URL cannot be built is skipped alone; the other rows are
                // still listed.
                val tagKey = buildRemoteUrl(stt.tagSource, stt.sourceId, stt.tagIdAtSource) ?: continue
                add("tag_membership" to SyncKeys.buildTagMembershipKey(key, tagKey))
            }
            for (pos in sourceTrackPlaylistPositionDao.getAnyStatusBySourceTrackId(st.id)) {
                val playlistKey = buildRemoteUrl(pos.tagSource, pos.sourceId, pos.tagIdAtSource)
                    ?: continue
                // The playlist position is passed into the key along with the track and playlist
                // keys.
                add(
                    "playlist_position" to
                        SyncKeys.buildPlaylistPositionKey(key, playlistKey, pos.position)
                )
            }
        }
    }

}
