package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SourceResolver
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.p3.domain.sync.merge.FolderMergeChange
import com.velnoro.platform.rekordbox.MetaSourceRule
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.platform.rekordbox.RekordboxTrackRepository
import com.velnoro.platform.rekordbox.RekordboxTrackResolver
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Sync backend for the Rekordbox source types listed in supportedTypes.
 */
class RekordboxSyncProcessor(
    private val database: RekordboxGateway,
    private val trackRepository: TrackRepository,
    private val preferences: PreferencesRepository,
    private val sourceRepository: SourceRepository,
    private val rekordboxApi: RekordboxSourceChecker,
    private val backupPolicy: RekordboxTrackRepository? = null,
    private val tagMapper: RekordboxAvailability = RekordboxAvailability(),
    private val clock: Clock = Clock.System,
) : SyncBackend {

    override val supportedTypes: Set<SourceType> = setOf(
        SourceType.Rekordbox,
        SourceType.RekordboxFile,
        SourceType.RekordboxSoundcloud,
        SourceType.RekordboxTidal,
        SourceType.RekordboxBeatport,
        SourceType.RekordboxBeatsource
    )

    /**
     * This is a getter, so it reflects the current readiness each time it is read.
     */
    override val batchingAllowed: Boolean get() = tagMapper.ready.value
    override val priority: Float get() = 0.2f

    private var lastSyncTime: Instant? = null
    private var initialized = false

    private val syncState = SourceResolver(SourceType.Rekordbox, sourceRepository)
    private var rekordboxFile: Source.File.RekordboxFile? = null
    private var selectedIds: Set<String>? = null
    private var knownIds: Set<String>? = null
    private var folderChanges: List<FolderMergeChange> = emptyList()
    private var libraryFolders: List<LibraryFolder> = emptyList()
    private var pendingVisibilityUpdates: List<PendingSourceVisibilityUpdate> = emptyList()
    private var entries: MutableMap<String, CachedEntry> = mutableMapOf()

    // Remembers per source type whether an active source of that type exists.
    private val enabledBySourceType: MutableMap<SourceType, Boolean> = mutableMapOf()
    private val collectionReader = RekordboxTrackResolver(sourceRepository, rekordboxApi)

    /**
     * Throws when no source resolves or the resolved one is not a Source.Rekordbox.
     */
    override suspend fun loadSource(): Source =
        syncState.resolveSource() as? Source.Rekordbox
            ?: error("No Rekordbox source instance found")

    private suspend fun loadRekordboxFile(): Source.File.RekordboxFile? {
        // A found file source is cached. A failed lookup leaves the cache null, so the next call
        // tries again.
        rekordboxFile?.let { return it }
        rekordboxFile = sourceRepository.getOrCreateRekordboxFile().getOrNull()
        return rekordboxFile
    }

    // One recognition rule for each linked Soundcloud or file source that exists.
    private suspend fun loadTags(): List<MetaSourceRule> = buildList {
        // A failed get-or-create adds no rule instead of throwing, so Soundcloud or file ids then
        // go unrecognised.
        val soundcloud = sourceRepository.getOrCreateRekordboxSoundcloud().getOrNull()
        if (soundcloud != null) {
            add(MetaSourceRule({ isSoundcloudTrackId(it) }, soundcloud))
        }
        val file = loadRekordboxFile()
        if (file != null) {
            add(MetaSourceRule({ isFileTrackId(it) }, file))
        }
    }

    private suspend fun isSourceTypeEnabled(type: SourceType?): Boolean {
        if (type == null) return false
        // Computed once per type and kept for the life of this processor, so a source activated or
        // deactivated later is not seen here. A null type always counts as disabled.
        return enabledBySourceType.getOrPut(type) {
            sourceRepository.getByType(type).any { it.status == SourceStatus.Active }
        }
    }

    /**
     * A null id never matches. Any single matching rule is enough.
     */
    private fun containsEntry(id: String?, rules: List<MetaSourceRule>): Boolean =
        id != null && rules.any { it.matches(id) }

    private class Entry(val id: String, val alreadyThere: Boolean)
}
