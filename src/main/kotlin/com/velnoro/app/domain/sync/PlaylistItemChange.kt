/*
 * Models the changes that can hit a playlist item at its source, each keyed by idAtSource; Add,
 * Move and Remove also carry fields for a neighbouring item and optional base indices.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.SourcedTrack
import kotlin.time.Instant

sealed class PlaylistItemChange {
    /**
     * Only idAtSource is required; the other fields default to 0 or null.
     */
    data class Add(
        val idAtSource: String,
        val idOccurrence: Int = 0,
        val beforeIdAtSource: String? = null,
        val beforeIdOccurrence: Int = 0,
        val addedAt: Instant? = null,
        val playlistItemIdAtSource: String? = null,
        val beforeBaseIndex: Int? = null,
    ) : PlaylistItemChange()

    /**
     * Unlike Add, every field here must be passed explicitly.
     */
    data class Move(
        val idAtSource: String,
        val idOccurrence: Int,
        val beforeIdAtSource: String?,
        val beforeIdOccurrence: Int,
        val baseIndex: Int?,
        val beforeBaseIndex: Int?,
    ) : PlaylistItemChange()

    data class Remove(
        val idAtSource: String,
        val beforeIdAtSource: String?,
        val beforeIdOccurrence: Int,
        val playlistItemIdAtSource: String?,
        val baseIndex: Int?,
    ) : PlaylistItemChange()

    data class Update(
        val idAtSource: String,
        val track: SourcedTrack,
    ) : PlaylistItemChange()
}
