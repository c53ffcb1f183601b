/*
 * Joins playlist entries with already loaded tracks to build display rows for a paging source,
 * copying each entry's position data and deriving flags from the source's playlist key and link
 * state.
 */
package com.velnoro.p3.data.room.paging

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.PlaylistRow
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.data.room.daos.PlaylistEntryRow

/**
 * Converts playlist entry rows into [PlaylistRow]s, skipping rows whose parent track
 * is missing from [trackEntitiesById].
 */
internal fun toPlaylistRows(
    entries: List<PlaylistEntryRow>,
    trackEntitiesById: Map<Long, EntangledTrack>,
    source: PlaylistTrackPagingSource,
): List<PlaylistRow> =
    entries.mapNotNull { entry ->
        val track = trackEntitiesById[entry.parentTrackId] ?: return@mapNotNull null
        // A track listed twice yields two rows that share one track, and a row counts as available
        // in the current source only when both the entry's track source type and id match the
        // playlist key.
        PlaylistRow(
            entangledTrack = track,
            occurrence = PositionEntry(
                trackIdAtSource = entry.idAtSource,
                position = entry.position,
                addedAt = entry.addedAt,
                playlistItemIdAtSource = entry.playlistItemIdAtSource,
                sourceTrackId = entry.sourceTrackId,
            ),
            occurrenceSource = source.occurrenceSource,
            isAvailableInCurrentSource =
                entry.trackSourceType == source.playlistKey.tagSource &&
                    entry.trackSourceId == source.playlistKey.sourceId,
            playlistOrderRank = entry.canonicalPlaylistOrderRank(),
            isSiblingTrack = if (source.isLinkedPlaylist) {
                // Unlinked playlists get null here, not false.
                entry.membershipStatus in PlaylistTrackPagingSource.Companion.SIBLING_TRACK_STATUSES
            } else {
                null
            },
        )
    }
