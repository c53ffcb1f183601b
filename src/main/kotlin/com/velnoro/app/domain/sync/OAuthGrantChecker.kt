/*
 * Checks whether the app's grant for an online music service still works, sending each source type
 * to that service's own check and returning an OAuthGrantStatus. Types that are not online
 * services, or have no branch here, report NotConnected. Discogs has no single grant check, so it
 * is probed here. The probe runs only when Discogs auth is signed in, and it fetches the identity
 * and turns the outcome into a status.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourceTypes
import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.platform.discogs.api.DiscogsApi
import com.velnoro.p3.platform.discogs.api.DiscogsAuthApi
import com.velnoro.p3.platform.soundcloud.auth.SoundCloudAuth
import com.velnoro.p3.platform.tidal.api.TidalAuthManager
import com.velnoro.p3.platform.youtube.api.YouTubeAuthApi
import com.velnoro.platform.auth.OAuthGrantStatus
import com.velnoro.platform.spotify.api.SpotifyAuthManager
import com.velnoro.music.platform.AuthState
import java.util.concurrent.CancellationException

class OAuthGrantChecker(
    private val spotifyApi: SpotifyAuthManager,
    private val tidalApi: TidalAuthManager,
    private val youTubeApi: YouTubeAuthApi,
    private val soundCloudApi: SoundCloudAuth,
    private val discogsAuth: DiscogsAuthApi,
    private val discogsApi: DiscogsApi,
) {
    suspend fun checkOAuthGrantStatus(type: SourceType): OAuthGrantStatus {
        // Only online services hold an OAuth grant.
        if (!SourceTypes.isOnlineService(type)) return OAuthGrantStatus.NotConnected
        return when (type) {
            SourceType.Spotify -> spotifyApi.ensureValidToken()
            SourceType.Tidal -> tidalApi.validateGrant()
            SourceType.YouTube -> youTubeApi.checkGrant()
            SourceType.Soundcloud -> soundCloudApi.checkGrant()
            SourceType.Discogs -> checkDiscogsGrant()
            else -> OAuthGrantStatus.NotConnected
        }
    }

    private suspend fun checkDiscogsGrant(): OAuthGrantStatus {
        // Without a sign-in there is nothing to probe.
        if (discogsAuth.state.value !is AuthState.Authenticated) {
            return OAuthGrantStatus.NotConnected
        }
        // The identity fetch is the probe. Success gives Valid, UnauthorizedException gives
        // Revoked, IllegalStateException gives NotConnected, and any other exception gives
        // Unreachable.
        return try {
            discogsApi.fetchIdentity()
            OAuthGrantStatus.Valid
        } catch (e: UnauthorizedException) {
            OAuthGrantStatus.Revoked
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            OAuthGrantStatus.NotConnected
        } catch (e: Exception) {
            // Any other failure means the service could not be reached.
            OAuthGrantStatus.Unreachable
        }
    }
}
