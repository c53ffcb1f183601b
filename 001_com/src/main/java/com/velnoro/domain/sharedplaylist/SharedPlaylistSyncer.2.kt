package com.velnoro.domain.sharedplaylist

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

// Syncs shared playlists: each playlist is synced under its own lock and a failure is
// turned into a SyncOutcome. Members used here but declared elsewhere in the class:
//   private suspend fun mutexFor(playlistId: String): Mutex
//   private suspend fun syncSharedPlaylist(playlistId: String, force: Boolean): SyncOutcome
//   private fun reconcileFailureMessage(playlistId: String, e: Exception): String
class SharedPlaylistSyncer(
    private val platform: SharedPlaylistClient,
    private val logger: Logger2
) {
    companion object {
        val tangle = Source.Tangle.SharedPlaylistSync
    }

    /**
     * Syncs the shared playlist identified by [playlistId] while holding its lock.
     * A failure other than cancellation is logged and returned as [SyncOutcome.Failed].
     */
    suspend fun syncPlaylist(playlistId: String, force: Boolean): SyncOutcome {
        val m = mutexFor(playlistId)
        // Locked before the try, so the finally only unlocks a mutex this call acquired; a
        // cancelled wait never reaches unlock.
        m.lock()
        return try {
            syncSharedPlaylist(playlistId, force)
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine stops rather than having it reported as a
            // failed sync.
            if (e is CancellationException) throw e
            logger.warn("SharedPlaylistSyncer") { reconcileFailureMessage(playlistId, e) }
            SyncOutcome.Failed(e)
        } finally {
            // Released on every path, including rethrown cancellation, so later syncs of this
            // playlist don't hang.
            m.unlock()
        }
    }
}
