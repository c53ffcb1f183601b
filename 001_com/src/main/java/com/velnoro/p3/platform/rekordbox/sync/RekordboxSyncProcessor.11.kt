package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackColor
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.app.domain.sync.ListChangedException
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.p3.domain.sync.merge.FolderMergeChange
import com.velnoro.domain.sync.review.CrossSourceReach
import com.velnoro.platform.rekordbox.P3SyncPolicy
import com.velnoro.platform.rekordbox.RekordboxBackup
import com.velnoro.platform.rekordbox.RekordboxDatabasePolicy
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.platform.rekordbox.RekordboxStreamingUri
import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.platform.rekordbox.RekordboxTrackResolver
import com.velnoro.platform.rekordbox.StreamingPlatform
import com.velnoro.platform.rekordbox.RekordboxPathUtils
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import com.velnoro.p3.domain.sync.enrichment.TrackKeyLookup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Rekordbox-backed SyncBackend that keeps state between calls in the plain fields below, none of
 * which is guarded by a lock.
 */
class RekordboxSyncProcessor(
    private val database: RekordboxGateway,
    private val trackRepository: TrackRepository,
    private val preferences: PreferencesRepository,
    private val sourceRepository: SourceRepository,
    private val rekordboxApi: RekordboxSourceChecker,
    private val backupPolicy: RekordboxDatabasePolicy? = null,
    private val tagMapper: P3SyncPolicy,
    private val clock: Clock = Clock.System,
) : SyncBackend {
    private var initialized: Boolean = false
    /**
     * Null until a sync time is recorded.
     */
    private var lastSyncTime: Instant? = null
    private var folders: List<FolderMergeChange> = emptyList()
    private var libraryFolders: List<LibraryFolder> = emptyList()
    /**
     * Lists keyed by their string id, holding the name and track ids seen when they were fetched.
     */
    private var entriesById: Map<String, ListAtFetch> = emptyMap()
    /**
     * A source type missing from this map has no cached enabled flag.
     */
    private val sourceEnabled: MutableMap<SourceType, Boolean> = mutableMapOf()
    private var pendingChanges: List<PendingSourceVisibilityUpdate> = emptyList()
    /**
     * Built once at construction, so it shares this processor's gateway, source checker, backup
     * policy and clock.
     */
    private val collectionReader = RekordboxTrackResolver(
        database = database,
        rekordboxApi = rekordboxApi,
        backupPolicy = backupPolicy,
        clock = clock,
    )

    // Adds the Rekordbox colours the track repository does not know yet.
    private suspend fun syncTrackColors() {
        // Takes only the first emission of the observed colours, suspending until the repository
        // emits one, and turns it into a set for the membership test below.
        val existingColors = trackRepository.observeTrackColors().first().toSet()
        // Only the id and name of each Rekordbox colour are carried over.
        val rekordboxColors = database.loadColors().map { color ->
            TrackColor(id = color.id, name = color.name)
        }
        // Colours already present are left untouched, and an empty Rekordbox list writes nothing.
        // Upserts run one at a time, so a failure part-way keeps the colours already written.
        rekordboxColors
            .filter { color -> color !in existingColors }
            .forEach { color -> trackRepository.upsertTrackColor(color) }
    }

    // These pass through to the [SyncBackend] defaults.
    override fun supports(sourceType: SourceType): Boolean = super.supports(sourceType)

    override fun observeFiltered(identifiers: Set<String>): Flow<SyncUpdate> =
        super.observeFiltered(identifiers)

    override suspend fun loadIdentifiers(): Set<String> =
        super.loadIdentifiers()

    override suspend fun loadTagSnapshot(trackIdAtSource: String): TagSnapshot? =
        super.loadTagSnapshot(trackIdAtSource)

    override suspend fun loadTagLabels(tagIds: List<Long>): Map<Long, String> =
        super.loadTagLabels(tagIds)

    override suspend fun listIdentifiers(): Set<String> = super.listIdentifiers()

    override suspend fun resolveIdentifiers(identifiers: Collection<String>): Set<String> =
        super.resolveIdentifiers(identifiers)

    override suspend fun filterIdentifiers(identifiers: Set<String>): Set<String> =
        super.filterIdentifiers(identifiers)

    override suspend fun checkReach(tracks: List<Long>): Map<Long, CrossSourceReach> =
        super.checkReach(tracks)

    override suspend fun runSyncBlock(block: suspend () -> Unit) = super.runSyncBlock(block)

    override fun syncSession(): TrackKeyLookup? = super.syncSession()

    override suspend fun forgetIdentifiers(removed: Set<String>?) {
        super.forgetIdentifiers(removed)
    }

    private class Entry(val id: String, val alreadyThere: Boolean)

    /**
     * Snapshot of one list as read at fetch time.
     */
    private data class ListAtFetch(
        val name: String,
        val trackIds: List<String>,
    )

    companion object {
        /**
         * A null path, one that does not parse, or a link to another streaming platform all give
         * false.
         */
        private fun isSoundCloudSource(path: String?): Boolean =
            RekordboxStreamingUri.parse(path)?.platform ==
                StreamingPlatform.SoundCloud

        private fun isRekordboxPath(path: String): Boolean =
            RekordboxPathUtils.isLocalFilePath(path)

        // Log messages.
        private fun describeInconsistentTag(tag: RekordboxTag, existingName: String): String =
            "Tag ID ${tag.id} has inconsistent name: '${tag.name}' vs expected '$existingName'"

        private fun describeBackup(backup: RekordboxBackup) =
            "Backed up Rekordbox library before sync writes: ${backup.fullPath}"

        private fun describeDeferredWrite(uuid: String, e: ListChangedException) =
            "Deferred Rekordbox write for tagIdAtSource=$uuid: ${e.message}"

        private fun describeApplyFailure(uuid: String, e: Exception) =
            "Failed to apply Rekordbox ops for tagIdAtSource=$uuid: ${e.message}"

        private fun describeMaterializeFailure(e: Exception) =
            "Failed to materialize cross-source tracks: ${e.message}"

        /**
         * Names both the cloud track id and the Rekordbox track id so a failed add can be traced
         * from either side.
         */
        private fun describeAddFailure(cloudTrackId: Long, trackIdAtSource: String) =
            "Failed to add materialized track $cloudTrackId (rb=$trackIdAtSource) to Collection"
    }
}
