package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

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
    private val trackGenreDao: TrackGenreDao,
    private val preferencesRepository: PreferencesRepository,
    private val remoteSource: SourceInstanceCleaner,
    private val syncMetaDao: SyncMetaDao,
    private val json: Json,
) {
    private class SyncCaches {
        val sourceInstances: HashMap<String, SourceInstanceEntity> = HashMap()
        /**
         * Tags are cached per source type, source instance id and tag name.
         */
        val tags: HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity> = HashMap()
        val stringCache: HashMap<String, String> = HashMap()
    }

    private var deletedSourceCount = 0

    private suspend fun deleteRemoteSource(sourceKey: String) {
        checkInSync()
        // The count goes up before the delete call runs, so a failed delete is still counted.
        deletedSourceCount++
        remoteSource.deleteSource(sourceKey)
    }

    // Follows redirects until a key has none, stopping at the first key seen twice.
    private suspend fun resolveRedirects(key: String): String {
        var current = key
        val seen = LinkedHashSet<String>()
        while (true) {
            // When the chain loops, the first key reached a second time is returned. For example,
            // with a→b and b→a, starting at a gives a.
            if (!seen.add(current)) return current
            // A key with no redirect ends the chain and is returned as is. A key with no redirect
            // at all returns itself.
            current = findRedirectTarget(current) ?: return current
        }
    }

    private fun parseSourceType(type: String): SourceTypeEntity = SourceTypeEntity.valueOf(type)

    /**
     * Unlike the other parsers, an unknown name gives null here instead of throwing
     * IllegalArgumentException.
     */
    private fun parseVisibilityKind(kind: String): VisibilityOverrideEntityKind? =
        runCatching { VisibilityOverrideEntityKind.valueOf(kind) }.getOrNull()

    private fun parseSourceStatus(status: String): SourceStatusEntity =
        SourceStatusEntity.valueOf(status)

    private fun parseTagStatus(status: String): TagStatus =
        TagStatus.valueOf(status)

    private fun parseCrossRefStatus(status: String): CrossRefStatus =
        CrossRefStatus.valueOf(status)

    private suspend fun buildRemoteUrl(type: SourceTypeEntity, sourceInstanceId: Long, tagName: String): String? {
        // Tangle tags use the fixed text "Tangle" in place of an instance sync key, so no instance
        // lookup is needed.
        if (type == SourceTypeEntity.Tangle) {
            return SyncKeys.buildTagKey(type.name, "Tangle", tagName)
        }
        val si = sourceInstanceDao.getById(sourceInstanceId)
            ?: return null
        // With no instance or no usable sync key, there is no URL to build, so null is returned.
        val syncKey = si.syncKey?.takeIf { it.isNotBlank() } ?: return null
        return SyncKeys.buildTagKey(type.name, syncKey, tagName)
    }

    // Log message functions
    private fun unknownEntityTypeMessage(entityType: String) =
        "Skipping unknown collection sync entity type: $entityType"

    private fun keepLocalBaseMessage(type: SourceTypeEntity, sourceKey: String) =
        "Keeping local base for ${type.name}/$sourceKey: remote base is empty but the list has tracks here"

    private fun applyRoamingPreference(
        roamingEnabled: Boolean,
        preferenceKey: String,
        preferenceJson: String,
    ) {
        // With roaming on, the local value is cleared and preferenceJson is never decoded, so
        // malformed JSON raises nothing on this path.
        if (roamingEnabled) {
            RoamingPreferenceCatalog.clearPreference(preferencesRepository, preferenceKey)
        } else {
            // Decoding throws if the JSON does not match PreferenceSyncPayload.
            RoamingPreferenceCatalog.applyPayload(
                preferencesRepository,
                json.decodeFromString<PreferenceSyncPayload>(preferenceJson),
            )
        }
    }

    private companion object
}
