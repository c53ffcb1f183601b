package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSyncValidator
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.platform.rekordbox.RekordboxTrackRepository
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import kotlin.time.Clock
import kotlin.time.Instant

class RekordboxSyncProcessor(
    private val database: RekordboxGateway,
    backupPolicy: RekordboxBackupPolicy,
    private val preferences: PreferencesRepository,
    tagMapper: RekordboxTagMapper,
    private val rekordboxApi: RekordboxSourceChecker,
    private val trackRepository: RekordboxTrackRepository?,
    private val availability: RekordboxAvailability,
    private val clock: Clock = Clock.System,
) : SyncBackend {
    private var initialized: Boolean = false
    private var lastSyncTime: Instant? = null

    private class Entry(val id: String, val alreadyThere: Boolean)

    override suspend fun applyOpsForId(
        id: String,
        change: SyncChange,
        snapshot: TagSnapshot?,
    ): String? = applyChange(id, change, snapshot, tag = null)

    override suspend fun applyOpsForTag(
        tag: Tag,
        change: SyncChange,
        snapshot: TagSnapshot?,
    ): String? {
        TagSyncValidator.validateTagOperation(tag, change)
        return applyChange(tag.id, change, snapshot, tag)
    }

    /**
     * A Modification with no adds, removes or moves counts as empty; every other change kind
     * counts as a change.
     */
    private fun hasChanges(change: SyncChange): Boolean =
        when (change) {
            is SyncChange.Modification -> change.adds.isNotEmpty() || change.removes.isNotEmpty() || change.moves.isNotEmpty()
            else -> true
        }

    /** Looks up the latest backup once; skipped while ready and the last sync is younger than [cacheTtl]. */
    private suspend fun syncIfDue() {
        if (initialized) return

        // Read once so the shortcut check and the stored time use the same readiness value.
        val here = availability.ready.value
        val nowTime = clock.now()
        val last = lastSyncTime
        // Needs a ready state and a recorded earlier sync. It marks this processor initialized
        // without looking up the backup.
        if (here && last != null && nowTime - last < cacheTtl) {
            initialized = true
            return
        }

        // With no track repository this returns before setting initialized, so every later call
        // tries the lookup again.
        val repository = trackRepository ?: return
        val path = preferences.getRekordboxBackupPath()
        val latestBackup = repository.findTrackByPath(path)

        syncLogger.log("RekordboxSyncProcessor") { describeBackup(latestBackup) }
        initialized = true
        // The time is kept only while ready; storing null otherwise means the cache shortcut
        // cannot skip the next lookup.
        lastSyncTime = if (here) nowTime else null
    }
}
