package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.sync.ListChangedException
import com.velnoro.app.domain.sync.PlaylistItemChange
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import kotlin.time.Instant

class RekordboxSyncProcessor(
    private val database: RekordboxGateway,
    private val preferences: PreferencesRepository,
    private val rekordboxApi: RekordboxSourceChecker,
    private val tagMapper: RekordboxAvailability,
) : SyncBackend {

    private var entriesById: Map<String, CachedEntry> = emptyMap()

    private fun shouldKeepTag(
            tag: Tag?,
            path: String,
            keptPlaylistIds: Set<String>
    ): Boolean {
        val kind = tag?.platformListKind
        // Playlists are always kept and MyTags never are. A null tag or any other kind is kept
        // only when its path is in keptPlaylistIds.
        return when {
            kind == PlatformListKinds.rekordboxPlaylist -> true
            kind == PlatformListKinds.rekordboxMyTag -> false
            else -> path in keptPlaylistIds
        }
    }

    /**
     * Tag track ids are sorted, while playlist ids keep their loaded order.
     */
    private suspend fun listItemsSorted(id: String, isPlaylist: Boolean): List<String> =
        if (isPlaylist) database.loadPlaylistTrackIds(id) else database.loadTagTrackIds(id).sorted()

    private suspend fun verifyTagUpdate(id: String, isPlaylist: Boolean, change: SyncChange) {
        // With no cached entry there is nothing to compare, so no drift check is made.
        val cached = entriesById[id] ?: return
        val drifted = when (change) {
            is SyncChange.Rename -> {
                val current = if (isPlaylist) database.loadTags() else database.loadMyTags()
                // A list that no longer exists yields a null name, which counts as drift.
                current.firstOrNull { it.id == id }?.name != cached.name
            }

            else -> listItemsSorted(id, isPlaylist) != cached.trackIds
        }
        if (drifted) throw ListChangedException(cached.name)
    }

    private class Entry(val id: String, val alreadyThere: Boolean)

    /**
     * Gives null unless the id appears at least twice and baseIndex still points at it. Otherwise
     * it counts the earlier copies: for [x, y, x] with base 2 it gives 1.
     */
    private fun occurrenceIndex(
            snapshot: TagSnapshot?,
            change: PlaylistItemChange.Remove
    ): Int? {
        snapshot ?: return null
        val items = snapshot.items ?: return null
        if (items.count { it.idAtSource == change.idAtSource } < 2) return null
        val base = change.baseIndex ?: return null
        if (items.getOrNull(base)?.idAtSource != change.idAtSource) return null
        return (0 until base).count { items[it].idAtSource == change.idAtSource }
    }

    // Applies removes, then moves, then adds onto the snapshot's item order.
    private fun mergeSnapshotItems(
            snapshot: TagSnapshot?,
            removes: List<PlaylistItemChange.Remove>,
            moves: List<PlaylistItemChange.Move>,
            adds: List<PlaylistItemChange.Add>
    ): List<String>? {
        snapshot ?: return null
        val items = snapshot.items
        val dead = BooleanArray(items.size)
        for (remove in removes) {
            val base = remove.baseIndex
            // The baseIndex slot is preferred only while it still holds this id and is not already
            // removed. Otherwise the first live copy is used, and a remove with no match is
            // ignored.
            val idx = when {
                base != null && items.getOrNull(base)?.idAtSource == remove.idAtSource &&
                        !dead[base] -> base
                else -> items.indices.firstOrNull {
                    !dead[it] && items[it].idAtSource == remove.idAtSource
                }
            }
            if (idx != null) dead[idx] = true
        }
        val merged: MutableList<String> =
                items.indices.filter { !dead[it] }.map { items[it].idAtSource }.toMutableList()
        // A move whose occurrence is not found is skipped.
        for (move in moves) {
            val idx = merged.withIndex()
                .filter { it.value == move.idAtSource }
                .getOrNull(move.idOccurrence)
                ?.index ?: continue
            // The item is taken out before its target is looked up, so the target index refers to
            // the list without it.
            val ref = merged.removeAt(idx)
            val target = indexOfOccurrence(
                move.beforeIdAtSource, move.beforeIdOccurrence, merged
                                          )
            merged.add(target, ref)
        }
        val entries: MutableList<Entry> = merged.map { Entry(it, true) }.toMutableList()
        for (add in adds) {
            val target = findTagIndex(
                add.beforeIdAtSource, add.beforeIdOccurrence, entries
                                     )
            entries.add(target, Entry(add.idAtSource, false))
        }
        return entries.map { it.id }
    }

    /**
     * Returns the index of the occ-th (zero-based) copy of id, or the list end when id is null or
     * has too few copies. For [a, b, a] with id a and occ 1 this gives 2.
     */
    private fun indexOfOccurrence(id: String?, occ: Int, items: List<String>): Int {
        id ?: return items.size
        var seen = 0
        for (i in items.indices) {
            if (items[i] != id) continue
            if (seen == occ) return i
            seen++
        }
        return items.size
    }

    /**
     * Only entries marked alreadyThere are counted, so earlier adds never shift the anchor that
     * later adds refer to.
     */
    private fun findTagIndex(id: String?, occ: Int, items: List<Entry>): Int {
        id ?: return items.size
        var seen = 0
        for (i in items.indices) {
            val entry = items[i]
            if (!entry.alreadyThere || entry.id != id) continue
            if (seen == occ) return i
            seen++
        }
        return items.size
    }

    // Joins whitespace-separated date, time and offset into an ISO-8601 string.
    private fun parseDateTime(date: String?): Instant? {
        if (date.isNullOrBlank()) return null
        return try {
            val parts = date.trim().split(Regex("\\s+"))
            // Input with fewer than three parts, or text that fails to parse, yields null.
            if (parts.size >= 3) Instant.parse("${parts[0]}T${parts[1]}${parts[2]}")
            else null
        } catch (e: Exception) {
            null
        }
    }

}
