package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SourceTypeDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import kotlinx.serialization.json.Json

class EntityStore(
    private val graph: GraphOpener,
    private val trackDao: TrackDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val tagDao: TagDao,
    private val sourceTypeDao: SourceTypeDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val json: Json,
) {
    // ── Caches for batch processing ──────────────────────────────────────────

    private class SyncCaches {
        /**
         * Nullable values let a lookup that found nothing be cached as well.
         */
        val sourceInstances = HashMap<String, SourceInstanceEntity?>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity?>()
        val stringCache = HashMap<String, String?>()
    }

    // ── Tag membership (SourceTrackTag + SourceTrackPlaylistPosition) ─────

    private suspend fun processTagMembership(
        key: String, payloadJson: String, isDelete: Boolean,
    ): Boolean {
        val payload =
            json.decodeFromString(TagMembershipSyncPayload.serializer(), payloadJson)

        // Reconstruct keys from payload fields or parse from syncKey
        val parsed = SyncKeys.instance.parseTagMembershipKey(key)
        // Non-blank payload fields win; the parsed sync key only fills in fields left blank.
        val sourceTrackKey = payload.sourceTrackKey.ifBlank { parsed.sourceTrackKey }
        val tagKey = payload.tagKey.ifBlank { parsed.tagKey }

        // A delete is treated as done when the source track or instance is already absent, so
        // repeating it still returns true.
        if (isDelete) {
            val st = findSourceTrack(sourceTrackKey)
            val (tagSource, instanceSyncKey, tagIdAtSource) = SyncKeys.instance.parseTagKey(tagKey)
            val instance = findSourceInstance(instanceSyncKey)
            if (st == null || instance == null) return true  // already gone
            val parsedSourceType = parseSourceType(tagSource)
            // File-import tags are removed outright instead of having their membership row
            // deleted.
            if (parsedSourceType.isFileImport(tagIdAtSource)) {
                removeTag(parsedSourceType, instance.id, tagIdAtSource)
            } else {
                // The playlist position rows are keyed like the membership row, so both are
                // cleared together.
                sourceTrackTagDao.delete(st.id, parsedSourceType, instance.id, tagIdAtSource)
                // Clean up playlist position rows if any
                sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
                    st.id, parsedSourceType, instance.id, tagIdAtSource,
                )
            }
            notifySourceChange(instance.id)
            return true
        }

        // Unlike the delete path, an unresolved source track, instance or tag makes the upsert
        // return false.
        val st = resolveSourceTrack(sourceTrackKey) ?: return false
        val (tagSource, instanceSyncKey, tagIdAtSource) = SyncKeys.instance.parseTagKey(tagKey)
        // Only the upsert path passes the instance key through resolveUniqueKey; the delete path
        // looks up the raw key.
        val instanceKey = resolveUniqueKey(instanceSyncKey)
        val instance = findSourceInstance(instanceKey) ?: return false
        val parsedSourceType = parseSourceType(tagSource)

        // Same file-import rule as the delete path, so no status is written for these tags.
        if (parsedSourceType.isFileImport(tagIdAtSource)) {
            removeTag(parsedSourceType, instance.id, tagIdAtSource)
            return true
        }

        // Membership is only written for a tag that already exists here.
        val tagEntity = findTag(parsedSourceType, instance.id, tagIdAtSource) ?: return false

        val parsedStatus = parseCrossRefStatus(payload.status)
        sourceTrackTagDao.upsertStatus(st.id, parsedSourceType, instance.id, tagIdAtSource, parsedStatus)
        notifySourceChange(instance.id)
        return true
    }

}
