package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceDefaultTagEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import java.util.HashMap
import kotlinx.serialization.json.Json

/**
 * Applies sync payloads to the local Room database.
 *
 * Sync keys are translated to local Room IDs at apply time.
 */
class EntityStore internal constructor(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val artistDao: ArtistDao,
    private val genreDao: GenreDao,
    private val savedFilterDao: SavedFilterDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val json: Json,
) {



    // ═══════════════════════════════════════════════════════════════
    //  Default tag
    // ═══════════════════════════════════════════════════════════════

    // Adds a default tag to a source instance, or removes it when [remove] is set.
    private suspend fun syncDefaultTag(payloadJson: String, remove: Boolean) {
        val payload = json.decodeFromString<SourceDefaultTagSyncPayload>(payloadJson)

        val instanceKey = resolveUniqueKey(payload.sourceInstanceSyncKey)
        // A missing instance ends the apply silently, so an unknown key drops this change without
        // an error and without notifying.
        val instance = findSourceInstance(instanceKey) ?: return

        val tagKey = SyncKeys.parseTagKey(payload.tagKey)
        // The tag's owning instance is resolved on its own and need not be the instance that
        // receives the default tag.
        val tagInstanceKey = resolveUniqueKey(tagKey.instanceSyncKey)
        val tagInstance = findSourceInstance(tagInstanceKey) ?: return
        val sourceType = parseSourceType(tagKey.tagSource)
        // Tags are looked up by source type, the tag instance's local Room id and the id at
        // source, so the sync key has to be mapped to a local id first.
        val tag = findTag(sourceType, tagInstance.id, tagKey.tagIdAtSource) ?: return

        if (remove) {
            // The delete uses the stored tag's fields rather than the payload's, so it matches
            // rows written by the insert below.
            sourceInstanceDefaultTagDao.delete(
                instance.id, tag.tagSource, tag.sourceId, tag.tagIdAtSource
            )
        } else {
            sourceInstanceDefaultTagDao.insert(
                SourceDefaultTagEntity(
                    sourceInstanceId = instance.id,
                    tagSource = tag.tagSource,
                    sourceId = tag.sourceId,
                    tagIdAtSource = tag.tagIdAtSource
                )
            )
        }
        // Reached only after every lookup succeeded, so observers are notified only for an applied
        // change.
        notifySourceChange(instance.id)
    }

    /**
     * Null means the kind is not a saved filter; true or false reports whether that id exists.
     */
    suspend fun checkSavedFilter(kind: String, id: String): Boolean? =
        if (kind == "saved_filter") {
            savedFilterDao.filterIdExists(id)
        } else {
            null
        }

    // ═══════════════════════════════════════════════════════════════
    //  Sync key resolution helpers
    // ═══════════════════════════════════════════════════════════════

    /**
     * Scratch space for memoized sync-key resolutions: source instances by key,
     * tags by (source type, source id, tag id at source), and resolved keys.
     */
    private class ApplyCache {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()

        /**
         * Keyed the same way as the tag lookup in syncDefaultTag.
         */
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()

        val resolvedKeys = HashMap<String, String>()
    }

    private companion object

}
