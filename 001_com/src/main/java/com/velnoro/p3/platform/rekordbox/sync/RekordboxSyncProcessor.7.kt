package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.RekordboxListKinds
import com.velnoro.djlibrary.domain.core.SourceEntry
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagRepository
import com.velnoro.app.domain.sync.SyncAbortException
import com.velnoro.app.domain.sync.SyncProcessor
import com.velnoro.app.domain.sync.SyncState
import com.velnoro.app.domain.sync.TagChange
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.UnsupportedSyncOperationException
import com.velnoro.p3.domain.sync.merge.MergeEntry
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxPlaylistNames
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.platform.rekordbox.RekordboxTrackRepository
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant

class RekordboxSyncProcessor(
    private val database: RekordboxGateway,
    private val tagRepository: TagRepository,
    private val preferences: PreferencesRepository,
    private val trackRepository: RekordboxTrackRepository,
    private val sourceChecker: RekordboxSourceChecker?,
    private val availability: RekordboxAvailability,
    private val clock: Clock,
    private val sourceTypes: Set<SourceType>,
    private val syncState: SyncState,
) : SyncProcessor {
    private var lastSyncTime: Instant? = null

    /** Ids of the rekordbox playlists, loaded once and extended as playlists are created. */
    private var playlistIds: MutableSet<String>? = null

    private var tagIds: Set<String>? = null

    private var pendingChanges: List<MergeEntry> = emptyList()

    private var sourceEntries: List<SourceEntry> = emptyList()

    /** Cached tags keyed by ID. */
    private var entriesById: MutableMap<String, CachedTag> = mutableMapOf()

    private class ResolvedTagId(
        val id: String,
        val alreadyThere: Boolean,
    )

    /**
     * Applies one tag change to the rekordbox database.
     * Returns the id of the created playlist or tag for a creation, otherwise null.
     */
    private suspend fun applyChange(
        tagId: String,
        change: TagChange,
        snapshot: TagSnapshot?,
        tag: Tag?,
    ): String? {
        // The collection itself is never changed.
        if (tag?.platformListKind == RekordboxListKinds.collection ||
            (tag == null && tagId == "Collection")
        ) {
            return null
        }
        // Runs before the write begins, so a missing source throws here and skips both beginWrite
        // and endWrite.
        val source = loadSource()!!
        if (isChangeEnabled(change)) {
            flushChanges()
        }
        try {
            database.beginWrite()
            // The playlist id set is loaded on the first write and reused afterwards; cue
            // playlists are left out, so an untagged cue playlist id is not treated as a playlist.
            val knownPlaylistIds = playlistIds ?: database.fetchFolders()
                .filter { !RekordboxPlaylistNames.isCuePlaylist(it.name) }
                .map { it.id }
                .toMutableSet()
                .also { playlistIds = it }
            // The snapshot is taken before anything is changed; a Create has no earlier state to
            // record.
            if (change !is TagChange.Create && isChangeEnabled(change)) {
                val wasPlaylist = resolvesToPlaylist(tag, tagId, knownPlaylistIds)
                snapshotBeforeChange(tagId, wasPlaylist, change)
            }
            val added = when (change) {
                is TagChange.Update -> change.added
                is TagChange.Create -> change.added
                else -> emptyList()
            }
            val removed = if (change is TagChange.Update) change.removed else emptyList()
            val moved = if (change is TagChange.Update) change.moved else emptyList()

            if (change is TagChange.Delete) {
                // A change targets a playlist when the tag's kind is playlist, or when there is no
                // tag and the id is a known playlist id; other tags must be tag lists or the
                // change is rejected.
                if (tag?.platformListKind != RekordboxListKinds.playlist &&
                    (tag != null || tagId !in knownPlaylistIds)
                ) {
                    if (tag?.platformListKind != RekordboxListKinds.tagList && tag != null) {
                        throw UnsupportedSyncOperationException(
                            "Unsupported Rekordbox delete kind " + tag.platformListKind.value
                        )
                    }
                    database.deleteTag(tagId)
                } else {
                    database.deletePlaylist(tagId)
                }
                return null
            }

            if (change is TagChange.Rename) {
                if (tag?.platformListKind != RekordboxListKinds.playlist &&
                    (tag != null || tagId !in knownPlaylistIds)
                ) {
                    if (tag?.platformListKind != RekordboxListKinds.tagList && tag != null) {
                        throw UnsupportedSyncOperationException(
                            "Unsupported Rekordbox rename kind " + tag.platformListKind.value
                        )
                    }
                    database.renameTag(tagId, change.newName)
                } else {
                    database.renamePlaylist(tagId, change.newName)
                }
                entriesById[tagId]?.let { cached ->
                    entriesById[tagId] = cached.copy(name = change.newName)
                }
                return null
            }

            var targetId = tagId
            if (change is TagChange.Create) {
                // A Create whose tag cannot be found, or whose database insert returns no id, does
                // nothing and returns null; endWrite still runs in finally.
                val created = tag ?: tagRepository.getTag(tagId, source) ?: return null
                if (created.platformListKind == RekordboxListKinds.playlist) {
                    targetId = database.createPlaylist(created.name) ?: return null
                    // Recording the new id lets later changes that arrive without a tag still
                    // resolve it as a playlist.
                    knownPlaylistIds.add(targetId)
                } else {
                    if (created.platformListKind != RekordboxListKinds.tagList) {
                        throw UnsupportedSyncOperationException(
                            "Unsupported Rekordbox creation kind " + created.platformListKind.value
                        )
                    }
                    targetId = database.createTag(created.name) ?: return null
                }
            }

            // The same rule as for deletes, but checked against targetId so a just-created
            // playlist counts as one.
            val kind = tag?.platformListKind
            val isPlaylist = if (kind == RekordboxListKinds.playlist) {
                true
            } else if (kind == RekordboxListKinds.tagList) {
                false
            } else {
                if (kind != null) {
                    throw UnsupportedSyncOperationException(
                        "Unsupported Rekordbox membership kind " + kind.value
                    )
                }
                targetId in knownPlaylistIds
            }

            // Each playlist removal carries a position looked up in the snapshot; removals run in
            // RemovalOrder.
            for (removal in removed.sortedWith(RemovalOrder())) {
                if (isPlaylist) {
                    database.removeFromPlaylist(removal.trackId, targetId, positionOf(snapshot, removal))
                } else {
                    database.removeFromTag(removal.trackId, targetId)
                }
            }
            for (addition in added) {
                if (isPlaylist) {
                    database.addToPlaylist(addition.trackId, targetId)
                } else {
                    database.addToTag(addition.trackId, targetId)
                }
            }
            // Reads as moved, or added with a snapshot, since && binds tighter than ||; only
            // playlists are reordered.
            if (isPlaylist && (moved.isNotEmpty() || added.isNotEmpty() && snapshot != null)) {
                val order = desiredOrder(snapshot, removed, moved, added)
                if (order != null) {
                    database.reorderPlaylist(targetId, order)
                }
            }

            // Only tags already in the cache get fresh member ids; no new cache entry is added
            // here.
            entriesById[targetId]?.let { cached ->
                entriesById[targetId] = cached.copy(memberIds = fetchMemberIds(targetId, isPlaylist))
            }
            return if (change is TagChange.Create) targetId else null
        } catch (e: SyncAbortException) {
            RekordboxLog.get().logRejection("RekordboxSyncProcessor") { rejectionMessage(tagId, e) }
            throw e
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown rather than logged as a failure.
            if (e is CancellationException) {
                throw e
            }
            // Any other failure is logged and this change is skipped by returning null, even for a
            // Create.
            RekordboxLog.get().logFailure("RekordboxSyncProcessor", e) { failureMessage(tagId, e) }
            return null
        } finally {
            database.endWrite()
        }
    }
}
