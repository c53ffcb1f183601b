/*
 * Narrows an entangled track to one instance: filters the source-merged track by that instance,
 * then restricts albums and cover to those of the instance's matched source tracks.
 */
package com.velnoro.p3.domain.library2

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.SourceHelpers
import com.velnoro.djlibrary.domain.core.TrackInstance

fun buildSubset(track: EntangledTrack, instance: TrackInstance): EntangledTrack {
    val grouped = track.withMergedSources()
    val filtered = SourceHelpers.filterGroup(grouped, instance)
    
    // Map back to the SourceTrack objects based on source + idAtSource
    val instanceSources = instance.allTracks
    val correspondingTracks = instanceSources.mapNotNull { s ->
        track.instances.find { it.source == s.source && it.idAtSource == s.idAtSource }
    }

    // Example: instance album a1 plus matched albums a1, a2 gives {a1, a2}.
    val albumIds = listOfNotNull(instance.albumId, *correspondingTracks.mapNotNull { it.albumId }.toTypedArray())
        .toSet()
    
    val allAlbums = track.albums
    
    val filteredAlbums = allAlbums.filter { it.info.id in albumIds }

    val instanceCover = correspondingTracks.firstNotNullOfOrNull { it.trackCover }

    // With no matching album the filtered albums stay; trackCover is replaced even when null.
    return filtered.copy(
        albums = filteredAlbums.ifEmpty { filtered.albums },
        trackCover = instanceCover
    )
}
