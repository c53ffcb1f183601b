/*
 * Mutable counters for a sync-from run, with save failures grouped by string key.
 */
package com.velnoro.app.data.file

data class SyncFromStats(
    var tracksProcessed: Int,
    var tagsProcessed: Int,
    var playlistsProcessed: Int,
    var customTagsProcessed: Int,
    val saveFailures: Map<String, List<String>>
) : SyncStats
