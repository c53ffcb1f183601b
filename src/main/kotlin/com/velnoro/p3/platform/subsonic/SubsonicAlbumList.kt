/*
 * Deserializable wrapper for album summaries; a missing album field decodes to an empty list.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
internal data class SubsonicAlbumList(
    val album: List<SubsonicAlbumSummary> = emptyList(),
)
