/*
 * Builds initial sync-from stats from the source totals, with playlist and custom-tag counts at
 * zero and no failures.
 */
package com.velnoro.app.data.file

import com.velnoro.djlibrary.domain.core.SourceStats

fun create(source: SourceStats): SyncFromStats =
    SyncFromStats(
        tracksProcessed = source.totalTracks,
        tagsProcessed = source.totalTags,
        playlistsProcessed = 0,
        customTagsProcessed = 0,
        saveFailures = emptyMap()
    )
