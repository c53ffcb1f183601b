package com.velnoro.app.domain.sync

/** A track that could not be imported, together with the platform it came from. */
data class NotImportableTrack(
    val title: String,
    val artistName: String?,
    val fromPlatform: String,
)
