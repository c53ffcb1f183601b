/*
 * Serializable wrapper that carries a list of SharedPlaylistSummary values under the playlists
 * key.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

@Serializable
data class SharedPlaylistListResponse(val playlists: List<SharedPlaylistSummary>)
