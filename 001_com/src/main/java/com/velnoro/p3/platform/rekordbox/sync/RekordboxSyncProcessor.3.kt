package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.platform.rekordbox.MetaSourceRule
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.platform.rekordbox.RekordboxTrackRepository
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import com.velnoro.platform.rekordbox.RekordboxPathUtils
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Clock
import kotlin.time.Instant

class RekordboxSyncProcessor(
    private val database: RekordboxGateway,
    private val preferences: PreferencesRepository,
    private val rekordboxApi: RekordboxSourceChecker,
    private val backupPolicy: RekordboxTrackRepository? = null,
    private val tagMapper: RekordboxAvailability,
    private val clock: Clock,
) : SyncBackend {

    private var lastSyncTime: Instant? = null

    private var syncedPlaylistIds: Set<String>? = null

    private var knownIds: Set<String>? = null

    private var cachedEntries: Map<String, CachedEntry> = emptyMap()

    private class Entry(
        val id: String,
        val alreadyThere: Boolean,
    )

    // Loads the selected tags and playlists and the tracks of the cached entries, then emits the sync items.
    private suspend fun emitItems(
        collector: FlowCollector<SyncUpdate>,
        selectedIds: Set<String>,
        rekordbox: Source.Rekordbox,
        sourceRules: List<MetaSourceRule>,
    ) {
        collector.emit(SyncUpdate.Progress("Fetching tags and playlists..."))

        val selectedTags = database.getTags().filter { selectedIds.contains(it.id) }

        // A playlist with an excluded name is dropped even when its id is selected.
        val selectedPlaylists = database.getPlaylists()
            .filter { !RekordboxPathUtils.isExcludedName(it.name) }
            .filter { selectedIds.contains(it.id) }
        syncedPlaylistIds = selectedPlaylists.map { it.id }.toMutableSet()

        // Runs before track ids are collected from cachedEntries below.
        syncTagEntries(selectedPlaylists, selectedTags)

        // If a tag and a playlist share an id, associate keeps the later pair, so the playlist
        // name wins.
        val tagNames = (selectedTags + selectedPlaylists).associate { it.id to it.name }

        // LinkedHashSet drops tracks shared by several entries and keeps first-seen order; entries
        // [a, b] and [b, c] give a, b, c.
        val trackIds = cachedEntries.values.flatMapTo(LinkedHashSet()) { it.trackIds }

        collector.emit(SyncUpdate.Progress("Fetching ${trackIds.size} tracks..."))

        val tracks = database.getTracks(trackIds)

        // Loaded once per processor and reused on later calls.
        if (knownIds == null) {
            knownIds = database.loadKnownIds()
        }

        emitSyncProgress(collector, rekordbox, selectedTags, selectedPlaylists, tagNames, tracks, sourceRules, false)
    }
}
