/*
 * Holds when, and from which source or playlist, a track was added, with flags for disambiguation
 * and for unavailability.
 */
package com.velnoro.djlibrary.domain.core

import kotlin.time.Instant

data class AddedAtInfo(
    val addedAt: Instant?,
    val sourceType: SourceType?,
    val playlistName: String?,
    val shouldShowDisambiguation: Boolean = false,
    val isUnavailable: Boolean = false,
    val unavailableSourceType: SourceType? = null,
    val unavailablePlaylistName: String? = null
)
