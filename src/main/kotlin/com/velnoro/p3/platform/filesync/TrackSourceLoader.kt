package com.velnoro.p3.platform.filesync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackSource

/**
 * Looks up the source edges of files inside a folder source, keyed by their '/'-separated path.
 */
interface TrackSourceLoader {
    suspend fun loadTrackSources(
        file: Source.File,
        paths: List<String>,
    ): Map<String, TrackSource>

    companion object {
        /** A loader that knows no sources, used when no other loader is bound. */
        fun defaultInstance(): TrackSourceLoader = object : TrackSourceLoader {
            override suspend fun loadTrackSources(
                file: Source.File,
                paths: List<String>,
            ): Map<String, TrackSource> = emptyMap()
        }
    }
}
