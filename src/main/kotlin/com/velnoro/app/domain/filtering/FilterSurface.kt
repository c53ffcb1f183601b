package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

/** The list a filter applies to: tracks, or lists (tags and playlists). */
@Serializable
enum class FilterSurface {
    Tracks,
    Lists,
}
