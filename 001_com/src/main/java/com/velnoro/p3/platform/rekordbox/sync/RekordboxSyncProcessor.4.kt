package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.LibraryFolderKind
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.p3.domain.sync.merge.FolderMergeChange
import com.velnoro.p3.domain.sync.merge.FolderMerger
import com.velnoro.platform.rekordbox.MetaSourceRule
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxEnvironment
import com.velnoro.platform.rekordbox.RekordboxPathUtils
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.FlowCollector

class RekordboxSyncProcessor(
    private val database: RekordboxGateway,
    private val trackRepository: TrackRepository,
    private val preferences: PreferencesRepository,
    rekordboxApi: RekordboxSourceChecker,
    private val tagMapper: SourceResolver2,
    private val availability: RekordboxAvailability? = null,
    private val environment: RekordboxEnvironment,
    private val clock: Clock = Clock.System,
) : SyncBackend {
    private var lastSyncTime: Instant? = null

    override val sourceTypes: Set<SourceType> = setOf(SourceType.Rekordbox)

    /**
     * Stays null until emitSyncFlow has run once, then is replaced on each run.
     */
    private var tagIds: Set<String>? = null
    private var trackIds: Set<String>? = null
    private var folders: List<FolderMergeChange> = emptyList()
    private var libraryFolders: List<LibraryFolder> = emptyList()

    // Loads tags, playlists, folders and tracks from Rekordbox, reporting progress along the way.
    private suspend fun emitSyncFlow(emitter: FlowCollector<SyncUpdate>, rekordbox: Source.Rekordbox, rules: List<MetaSourceRule>) {
        emitter.emit(SyncUpdate.Progress("Syncing color definitions..."))
        closeConnection()

        emitter.emit(SyncUpdate.Progress("Fetching tags and playlists..."))
        val myTags = database.loadMyTags()
        // Cue playlists are dropped here, so they become neither tags nor tag names.
        val tags = database.loadTags().filter {
            !RekordboxPathUtils.isCuePlaylist(it.name)
        }

        emitter.emit(SyncUpdate.Progress("Fetching folders..."))
        val playlists = database.loadPlaylists()
        val folderTags = database.loadFolders()
        val playlistFolders = playlists.map { it.toLibraryFolder(rekordbox, LibraryFolderKind.Playlist) }
        val tagFolders = folderTags.map { it.toLibraryFolder(rekordbox, LibraryFolderKind.TagCategory) }
        val allFolders = playlistFolders + tagFolders
        val previousFolders = trackRepository.getLibraryFolders(rekordbox)
        // Holds only the changes against the folders stored from the previous sync, while
        // libraryFolders keeps the full new list of playlists plus tag categories.
        folders = FolderMerger.diff(
            previousFolders = previousFolders,
            newFolders = allFolders,
        )
        libraryFolders = allFolders
        // Built from the filtered tags only, so cue playlists and entries from loadMyTags are left
        // out.
        tagIds = tags.map { it.id }.toMutableSet()
        syncTagEntries(tags, myTags)
        // When an id is in both lists, the name from tags wins, because associate keeps the last
        // entry for a duplicate key.
        val tagNames = (myTags + tags).associate { it.id to it.name }

        emitter.emit(SyncUpdate.Progress("Fetching tracks..."))
        val trackLimit = preferences.trackLoadLimit()
        val tracks = database.loadTracks(trackLimit)
        // A track counts only if it has a path, matches the rules and is a local file, so tracks
        // with no path never get in.
        trackIds = tracks.filter { track ->
            val path = track.filePath
            path != null && containsEntry(path, rules) && RekordboxPathUtils.isLocalFilePath(path)
        }.map { it.id }.toSet()

        emitSyncProgress(emitter, rekordbox, myTags, tags, tagNames, tracks, rules, true)
    }

    private class Entry(val id: String, val alreadyThere: Boolean)
}
