package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.LinkGroupEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import kotlinx.serialization.json.Json

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val json: Json,
) {
    // Lookup caches for source instances, tags and resolved keys.
    private class LookupCache {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        /**
         * Keyed by source type, source instance id and tag id at the source.
         */
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val resolvedKeys = HashMap<String, String>()
    }

    private companion object

    private suspend fun syncLinkGroup(payloadJson: String, deleteFlag: Boolean) {
        val payload = json.decodeFromString<LinkGroupSyncPayload>(payloadJson)
        // Deleting a uuid with no local group does nothing, and member keys are ignored.
        if (deleteFlag) {
            val existing = linkGroupDao.getByUuid(payload.uuid)
            if (existing != null) linkGroupDao.delete(existing.id)
            return
        }
        val existing = linkGroupDao.getByUuid(payload.uuid)
        val lg = if (existing != null) {
            if (existing.name != payload.name) linkGroupDao.update(existing.copy(name = payload.name))
            // The copy with the new name is not kept; only lg.id is read below, and the update
            // leaves it unchanged.
            existing
        } else {
            val newId = linkGroupDao.insert(LinkGroupEntity(uuid = payload.uuid, name = payload.name))
            // If the new row isn't found by its id, it is looked up again by uuid; if neither
            // finds it, sync fails here.
            linkGroupDao.getById(newId) ?: linkGroupDao.getByUuid(payload.uuid)
            ?: error("Inserted link group ${payload.uuid} was not found")
        }
        // Attach each member tag that can be found locally to this link group.
        payload.memberTagKeys.forEach { key ->
            val tagKey = SyncKeys.parseTagKey(key)
            val targetKey = resolveUniqueKey(tagKey.syncKey)
            // Members whose source instance or tag isn't present locally are skipped without
            // failing the sync.
            val targetInstance = findSourceInstance(targetKey) ?: return@forEach
            val sType = parseSourceType(tagKey.tagSource)
            val tag = findTag(sType, targetInstance.id, tagKey.tagIdAtSource) ?: return@forEach
            // Writes only when the tag points at a different group, so repeated or duplicate
            // member keys cause no extra updates.
            if (tag.linkGroupId != lg.id) {
                resetCaches()
                tagDao.updateTag(tag.copy(linkGroupId = lg.id))
            }
        }
    }
}
