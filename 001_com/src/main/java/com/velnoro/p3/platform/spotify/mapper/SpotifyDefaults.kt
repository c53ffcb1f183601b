package com.velnoro.p3.platform.spotify.mapper

import com.velnoro.p3.logging.Logger2

private fun defaultSettings(): Logger2 = Logger2.instance()

/**
 * Public accessor; it delegates to defaultSettings(), which calls Logger2.instance().
 */
fun settings(): Logger2 = defaultSettings()
