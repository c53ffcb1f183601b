package com.velnoro.p3.platform.tidal.models

/** A skipped track and the reason it was skipped. */
data class TidalSkippedItem(
    val trackId: String,
    val reason: String,
)
