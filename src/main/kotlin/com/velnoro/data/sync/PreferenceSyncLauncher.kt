/*
 * Keeps the platform auth clients in step with preference syncs. On construction it subscribes to
 * the repository's last-sync-time flow in the given scope, and each emission makes all six clients
 * re-read their stored state.
 */
package com.velnoro.data.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuthManager
import com.velnoro.p3.platform.discogs.api.DiscogsAuthApi
import com.velnoro.p3.platform.soundcloud.auth.SoundCloudAuth
import com.velnoro.platform.spotify.api.SpotifyAuthManager
import com.velnoro.p3.platform.tidal.api.TidalAuthManager
import com.velnoro.p3.platform.youtube.api.YouTubeAuthApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PreferenceSyncLauncher(
    repository: PreferencesRepository,
    private val spotifyApi: SpotifyAuthManager,
    private val tidalClient: TidalAuthManager,
    private val appleMusicClient: AppleMusicAuthManager,
    private val soundCloudClient: SoundCloudAuth,
    private val youtubeApi: YouTubeAuthApi,
    private val discogsClient: DiscogsAuthApi,
    scope: CoroutineScope,
) { init {
        // Collection lasts as long as scope; emissions are handled one at a time, so reloads never
        // overlap.
        repository.observeLastSyncTime()
            .onEach { syncAll() }
            .launchIn(scope)
    }

    /**
     * Also callable directly; the six reloads run synchronously in the listed order.
     */
    fun syncAll() {
        // Reload every platform client's stored state after the preferences changed
        spotifyApi.reloadState()
        tidalClient.refreshState()
        appleMusicClient.loadStoredToken()
        soundCloudClient.reloadState()
        youtubeApi.reloadState()
        discogsClient.refreshState()
    }
}
