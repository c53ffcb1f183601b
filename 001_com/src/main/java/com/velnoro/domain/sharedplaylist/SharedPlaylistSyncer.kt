package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SharedPlaylistSyncer(
    private val platform: SharedPlaylistClient,
    private val trackRepository: TrackRepository,
    private val sourceRepository: SourceRepository,
    private val trackSyncer: SharedTrackMaterializer,
    private val stateStore: SharedPlaylistStore,
    private val logger: Logger2,
) {

    /**
     * Emits shared playlist changes.
     */
    private val eventFlow = MutableSharedFlow<SharedListChange>(extraBufferCapacity = 16)
    val events: SharedFlow<SharedListChange> = eventFlow.asSharedFlow()

    // Per-playlist mutexes serializing work on the same playlist; [lock] guards the map.
    private val mutexes = mutableMapOf<String, Mutex>()
    private val lock = Mutex()

    /** Get the tag for this playlist without running a full sync. */
    suspend fun findTag(remote: SharedPlaylistState, localKey: String): Tag? {
        // No track list is passed because this lookup does not sync tracks.
        val state = toLocalState(remote, localKey, emptyList())
        val tag = (if (remote.ownerListRef != null) {
            findTagForState(state)
        } else {
            getOrCreateTag(remote.id, remote.name, remote.kind)
        }) ?: return null
        // Store the tag's source id unless it is already recorded
        val existing = stateStore.get(remote.id)
        // Writes when no state is stored yet, since a null entry never matches the tag's source
        // id.
        if (existing?.localSourceId != tag.source.source.id) {
            // Keeps any stored hash and track lists and replaces only the source id; the fresh
            // state is used only when nothing is stored.
            val base = existing ?: state
            stateStore.put(
                base.copy(
                    localSourceId = tag.source.source.id,
                )
            )
        }
        return tag
    }

    suspend fun purgePlaylist(state: SharedPlaylistLocalState, hash: String) {
        // Serialized with other work on the same playlist id.
        mutexFor(state.playlistId).withLock {
        val tag = trackRepository.getTag(state.playlistId, UNKNOWN_SOURCE)
        if (tag != null) {
            val tracks = trackRepository.getAllTracksByTag(tag).first()
            // The tag is marked for deletion only once no tracks carry it.
            if (tracks.isEmpty()) {
                trackRepository.markTagAsPendingDeletion(tag)
            }
        }
        // Records the hash while clearing tracks, tag map and source id, even when no tag was
        // found.
        stateStore.put(state.copy(lastSyncedHash = hash, trackIds = emptyList(), trackTagMap = emptyMap(), localSourceId = null))
        }
    }

    /**
     * Find the local tag for a shared playlist.
     *
     * When the state has a decodable owner list reference, the tag is looked up by the
     * referenced playlist id in every source of the referenced type; null if none has it.
     *
     * Otherwise falls back to the [UNKNOWN_SOURCE] tag.
     */
    suspend fun findTagForState(state: SharedPlaylistLocalState): Tag? {
        val ownerRef = state.ownerListRef
        if (ownerRef != null) {
            val decoded = TagKeyCodec.decodeTag(ownerRef)
            if (decoded != null) {
                val (type, playlistId) = decoded
                val sources = sourceRepository.getByTypeIncludingDisabled(type)
                for (source in sources) {
                    val tag = trackRepository.getTag(playlistId, source.source)
                    if (tag != null) return tag
                }
                // A decodable reference with no matching source returns null and does not fall
                // back to the UNKNOWN_SOURCE tag.
                return null
            }
        }
        return trackRepository.getTag(state.playlistId, UNKNOWN_SOURCE)
    }

    companion object {
        val UNKNOWN_SOURCE = Source.Tangle(0)
        private val FAILURE_REASONS = setOf("not_found", "not_member", "playlist_stopped")
    }
}
