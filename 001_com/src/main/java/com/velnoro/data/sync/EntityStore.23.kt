package com.velnoro.data.sync

import com.velnoro.app.domain.filtering.FilterPresets
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.filtering.SavedFilterEntity
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.serialization.json.Json
import kotlin.time.Clock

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
    private val trackGenreDao: TrackGenreDao,
    private val filter: SavedFilterDao,
    private val preferencesRepository: PreferencesRepository,
    private val syncMetaDao: SyncMetaDao,
    private val collectionSource: SyncLabel,
    private val json: Json,
) {
    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        // Keyed on source type, source id and tag value.
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()

        val stringCache = HashMap<String, String>()
    }

    private var depth = 0

    // ── Saved Filter ─────────────────────────────────────────────────────────────────
    // A deleted record removes the saved filter. Otherwise other filters with the same
    // trimmed name are reconciled: if one of them has a lower id it wins and the record
    // is dropped; else they are deleted and marked changed before the record is upserted.
    private suspend fun importSavedFilter(collectionId: String, entityJson: String, isDeleted: Boolean) {
        if (isDeleted) {
            // Deletion goes by the collection id alone; the payload is not decoded.
            filter.deleteFilter(collectionId)
        } else {
            // Malformed JSON throws here, before anything is deleted or written.
            val payload = json.decodeFromString<SavedFilterSyncPayload>(entityJson)
            // The trimmed name is both compared and stored, so names differing only in outer
            // spaces clash.
            val name = payload.name.trim()
            // The record's own id is excluded, so re-importing an existing filter never counts as
            // a conflict with itself.
            val conflicting = filter.getFiltersWithNameExcludingId(name, payload.id)
            // Ids are strings, so the lowest id is chosen by lexicographic order: "10" beats "9".
            // An empty list lets the import go on, while an early return also skips the upsert and
            // the preset tag update.
            if (conflicting.any { it.id < payload.id }) return
            // Losing filters are removed before the upsert, so at most this one keeps the name,
            // and each deletion is marked so it is sent on.
            for (stale in conflicting) {
                filter.deleteFilter(stale.id)
                markFilterChanged(stale.id)
            }
            filter.upsertFilter(
                SavedFilterEntity(
                    id = payload.id,
                    name = name,
                    filter = payload.filter,
                    isDefault = payload.isDefault,
                    uiJson = payload.uiJson,
                    iconKey = payload.iconKey,
                    surface = payload.surface,
                )
            )
            // A filter whose name maps to a preset tag adds that tag to the stored set;
            // the set is read, extended and written back, never shrunk here.
            FilterPresets.labelToTagId[payload.name.trim()]?.let { tag ->
                val tags = preferencesRepository.getPresetTagIds()
                // Writes only when the tag is missing, so repeat imports leave the preference
                // untouched.
                if (tag !in tags) preferencesRepository.setPresetTagIds(tags + tag)
            }
        }
    }

    // Maps each saved filter's id to its trimmed name.
    suspend fun getFilterNames(): Map<String, String> =
        filter.getFilters().associate { it.id to it.name.trim() }

    suspend fun deleteFilter(collectionId: String) { filter.deleteFilter(collectionId) }

    // Records a saved filter change for sync.
    private suspend fun markFilterChanged(collectionId: String) {
        depth++
        syncMetaDao.upsert(
            SyncMetaEntity("saved_filter", collectionId, Clock.System.now().toEpochMilliseconds(), collectionSource.label, true)
        )
    }

    private companion object
}
