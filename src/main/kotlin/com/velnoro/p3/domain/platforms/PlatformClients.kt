/*
 * Bundles the Spotify, SoundCloud and Tidal clients into one object; each arrives through the
 * constructor and is kept private.
 */
package com.velnoro.p3.domain.platforms

import com.velnoro.p3.platform.soundcloud.SoundcloudSource
import com.velnoro.p3.platform.tidal.api.TidalApi
import com.velnoro.platform.spotify.api.SpotifyApi

class PlatformClients(
    private val spotifyApi: SpotifyApi,
    private val soundCloudApi: SoundcloudSource,
    private val tidalApi: TidalApi,
)
