package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRefUpdate
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.p3.api.sharedplaylist.SharedTrack
import com.velnoro.p3.api.sharedplaylist.SharedTrackRef
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import kotlinx.coroutines.sync.Mutex
import java.util.Locale

class SharedPlaylistSyncer(
    private val platform: SharedPlaylistClient,
    private val trackRepository: TrackRepository,
    private val stateStore: SharedPlaylistStore,
    private val logger: Logger2
) {
    private val playlistMutexes: MutableMap<String, Mutex> = mutableMapOf()
    private val mutex = Mutex()

    companion object {
        fun getTangle(): Source.Tangle = defaultTangle()
    }

    /**
     * Returns true when the refs of any linked local track differ from the refs
     * recorded as attached for its playlist item.
     */
    private suspend fun hasAttachedRefChanges(
        links: List<SharedPlaylistTrackItem>,
        localState: SharedPlaylistLocalState
    ): Boolean {
        for (link in links) {
            val itemId = link.itemId ?: continue
            val track = trackRepository.getTrackById(link.trackId) ?: continue
            val currentKeys = SharedTrackRefs.refsOf(track).map { SharedTrackRefs.keyOf(it) }.toSet()
            // An item with no recorded attached refs counts as changed, so it gets compared at
            // least once.
            val attachedKeys = localState.attachedRefs[itemId]?.toSet() ?: return true
            if (currentKeys != attachedKeys) {
                return true
            }
        }
        return false
    }

    /**
     * Compares the refs of the linked local tracks with the remote playlist items and
     * collects the refs to push, the remote refs to link locally, and the attached and
     * rejected ref keys per item.
     */
    private suspend fun compareSources(
        links: List<SharedPlaylistTrackItem>,
        state: SharedPlaylistState,
        localState: SharedPlaylistLocalState
    ): SourceComparisonLegacy {
        val itemsById = state.items.associateBy { it.id }
        val refUpdates = mutableListOf<SharedPlaylistRefUpdate>()
        val tangleUpdates = mutableMapOf<Long, Pair<SharedTrack, List<SharedTrackRef>>>()
        val attachedRefs = mutableMapOf<String, List<String>>()
        // Rejections for items no longer in the remote playlist are discarded.
        val rejectedRefs = localState.rejectedRefs.filterKeys { itemsById.containsKey(it) }.toMutableMap()

        // Only the first link per item is compared.
        for (link in links.distinctBy { it.itemId }) {
            val itemId = link.itemId ?: continue
            val item = itemsById[itemId] ?: continue
            val track = trackRepository.getTrackById(link.trackId) ?: continue

            val localRefs = SharedTrackRefs.refsOf(track)
            val localKeys = localRefs.map { SharedTrackRefs.keyOf(it) }.toSet()
            val remoteKeys = item.track.refs.map { SharedTrackRefs.keyOf(it) }.toSet()

            // Previously attached keys that the local track no longer has count as rejected.
            val droppedKeys = localState.attachedRefs[item.id].orEmpty().filter { !localKeys.contains(it) }
            // Rejected keys only ever grow, so a ref the local track dropped is never pushed again
            // or pulled back for this item.
            val rejectedKeys = (rejectedRefs[item.id].orEmpty() + droppedKeys).toSet()
            if (rejectedKeys.isNotEmpty()) {
                rejectedRefs[item.id] = rejectedKeys.toList()
            }

            val newRefs = localRefs.filter { ref ->
                !remoteKeys.contains(SharedTrackRefs.keyOf(ref)) && !rejectedKeys.contains(SharedTrackRefs.keyOf(ref))
            }

            // The first non-blank ISRC across sources is used, trimmed and uppercased.
            val localIsrc = track.sources.firstNotNullOfOrNull { source ->
                source.getMetadataWithKey("isrc")?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
            }
            // A remote ISRC is never overwritten; one is added only when the remote has none.
            val addIsrc = item.track.isrc.isNullOrBlank() && localIsrc != null

            if (newRefs.isNotEmpty() || addIsrc) {
                refUpdates.add(SharedPlaylistRefUpdate(item.id, newRefs, if (addIsrc) localIsrc else null))
            }

            val remoteOnlyRefs = item.track.refs.filter { ref ->
                val key = SharedTrackRefs.keyOf(ref)
                // Refs whose source is "Tangle" are never pulled into the local track.
                !localKeys.contains(key) && !rejectedKeys.contains(key) && ref.source != "Tangle"
            }
            if (remoteOnlyRefs.isNotEmpty()) {
                tangleUpdates[link.trackId] = item.track to remoteOnlyRefs
            }

            // Pulled remote refs are recorded as attached too, so the next change check matches
            // once they are linked locally.
            attachedRefs[item.id] = (localKeys + remoteOnlyRefs.map { SharedTrackRefs.keyOf(it) }).toList()
        }

        return SourceComparisonLegacy(refUpdates, tangleUpdates, attachedRefs, rejectedRefs)
    }

    /**
     * Brings the playlist name and the tag name together: the owner renames the remote
     * playlist after a local rename, otherwise the tag takes the remote name.
     */
    private suspend fun syncPlaylistName(
        tag: Tag,
        localState: SharedPlaylistLocalState,
        state: SharedPlaylistState
    ): SharedPlaylistState {
        val name = tag.name.trim()
        // A blank tag name is never pushed or replaced.
        if (name.isEmpty() || name == state.name) {
            return state
        }
        // The owner pushes the tag name only when it differs from the last recorded local name;
        // otherwise the remote name wins and overwrites the tag.
        if (state.role == SharedPlaylistRole.OWNER && name != localState.name) {
            // If the rename fails, the old state is kept and the tag keeps its new name.
            return platform.renamePlaylist(state.id, name).getOrElse { state }
        }
        trackRepository.updateTag(tag.copy(name = state.name))
        return state
    }
}
