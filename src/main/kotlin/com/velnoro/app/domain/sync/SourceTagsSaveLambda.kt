/*
 * Callback that hands each batch of sourced tracks to the combined list's track sync processor,
 * saving them under this instance's fixed source.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourcedTrack

internal class SourceTagsSaveLambda(
    private val combined: CombinedList,
    private val source: Source,
) : suspend (List<SourcedTrack>) -> Unit {
    override suspend operator fun invoke(tracks: List<SourcedTrack>) {
        combined.getTrackSyncProcessor().saveTracks(source = source, tracks = tracks)
    }
}
