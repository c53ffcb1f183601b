/*
 * Serializable wrapper for a list of playlist summaries; a missing field decodes as an empty list.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class SubsonicPlaylistList(
    val playlist: List<SubsonicPlaylistSummary> = emptyList(),
)
