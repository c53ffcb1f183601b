/*
 * Sync helpers: a ten-second timeout, a check that either stored credential exists, and conversion
 * of sync statistics into a map of tracks, tags and playlists processed.
 */
package com.velnoro.app.domain.sync

import com.velnoro.app.data.file.MergeStats
import com.velnoro.app.data.file.SyncFromStats
import com.velnoro.app.data.file.SyncStats
import com.velnoro.app.data.file.SyncToStats
import com.velnoro.p3.domain.PreferencesRepository
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

val timeout: Duration = 10.toDuration(DurationUnit.SECONDS)

fun hasCredentials(preferencesRepository: PreferencesRepository): Boolean {
    // Either credential alone is enough.
    return preferencesRepository.primaryCredential() != null ||
        preferencesRepository.secondaryCredential() != null
}

fun getProgressMap(stats: SyncStats): Map<String, Any> = stats.toProgressMap()

private fun SyncStats.toProgressMap(): Map<String, Any> {
    // Each known stats type fills the same three keys. For to-stats, tagsAdded 2 and tagsRemoved 3
    // give tags_processed 5; merge stats add created, deleted and updated tags and always report
    // zero playlists. Any other SyncStats type gives an empty map, so callers must handle missing
    // keys.
    return when (this) {
        is SyncFromStats -> mapOf(
            "tracks_processed" to tracksProcessed,
            "tags_processed" to tagsProcessed,
            "playlists_processed" to playlistsProcessed
        )
        is SyncToStats -> mapOf(
            "tracks_processed" to tracksProcessed,
            "tags_processed" to tagsAdded + tagsRemoved,
            "playlists_processed" to playlistsAdded + playlistsRemoved
        )
        is MergeStats -> mapOf(
            "tracks_processed" to processedCount,
            "tags_processed" to createdTags + deletedTags + updatedTags,
            "playlists_processed" to 0
        )
        else -> emptyMap()
    }
}
