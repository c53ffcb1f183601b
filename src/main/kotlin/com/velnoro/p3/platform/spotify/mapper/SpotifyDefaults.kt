package com.velnoro.p3.platform.spotify.mapper

import com.velnoro.p3.logging.Logger2

/** The logger the Spotify mappers use by default. */
object SpotifyDefaults {
    private fun defaultSettings(): Logger2 = Logger2.instance()

    /**
     * Public accessor; it delegates to defaultSettings(), which calls Logger2.instance().
     */
    fun getSettings(): Logger2 = defaultSettings()
}
