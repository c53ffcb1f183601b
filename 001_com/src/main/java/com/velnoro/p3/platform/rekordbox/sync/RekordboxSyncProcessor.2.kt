package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxTrackRepository
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class RekordboxSyncProcessor(
    private val database: RekordboxGateway,
    private val trackRepository: TrackRepository,
    private val preferences: PreferencesRepository,
    private val availability: RekordboxAvailability?,
    private val backupPolicy: RekordboxTrackRepository,
    private val clock: Clock
) : SyncBackend {

    private class Entry(val id: String, val alreadyThere: Boolean)

    override fun observeChanges(identifiers: Set<String>?): Flow<SyncUpdate> = flow {
        /**
         * This cast and the playlist load happen outside the try, so a failure here reaches the
         * collector instead of being emitted as an Error update.
         */
        val source = loadSource() as Source.Rekordbox
        val playlists = callLoadPlaylists()

        // Reset the per-run sync state before connecting.
        syncCompleted = false
        if (!syncSettings.keepLastSync.value) {
            lastSyncedAt = null
        }
        addedTracks = emptyList()
        updatedTracks = emptyList()
        skippedTracks = emptyList()
        checkedIds.clear()
        pathsById = LinkedHashMap()

        emit(SyncUpdate.Progress("Connecting to Rekordbox..."))

        if (preferences.rekordboxDbPath().isBlank()) {
            emit(SyncUpdate.Error("Rekordbox DB path not configured"))
            return@flow
        }

        try {
            database.connect()
            // A null set means a full sync, and only a full sync registers the library.
            if (identifiers == null) {
                emitPlaylistTracks(source, playlists)
                registerLibraryIfConfigured()
            } else {
                emitSyncedTracks(identifiers, source, playlists)
            }
        } catch (e: Exception) {
            // Rethrow cancellation so that stopping the collector ends the flow instead of being
            // reported as a sync error.
            if (e is CancellationException) throw e
            syncLogger().error("RekordboxSyncProcessor", e) { "Error syncing Rekordbox: ${e.message}" }
            emit(SyncUpdate.Error("Error syncing Rekordbox: ${e.message}"))
        } finally {
            // Runs after success, failure and cancellation alike. The blank-path return above
            // happens before the try, so it never disconnects a connection that was not opened.
            database.disconnect()
        }
    }

    private suspend fun registerLibraryIfConfigured() {
        // An id that is already stored is never overwritten. A missing summary or library id
        // leaves it unset.
        if (preferences.libraryId(SourceType.Rekordbox) != null) return
        val summary = database.getLibrarySummary(preferences.rekordboxDbPath()) ?: return
        val libraryId = summary.libraryId ?: return
        preferences.setLibraryId(SourceType.Rekordbox, libraryId)
    }

}
