/*
 * Decides, for each Rekordbox track that points at a streaming service, whether it can be imported
 * or is blocked. A track is importable only when its URI names a native source type and the
 * repository holds at least one Active source of that type. A per-call map caches each type's
 * answer, so each type is looked up once however many tracks share it.
 */
package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType

class RekordboxSourceChecker(
    private val repository: SourceRepository,
) {
    /**
     * Resolve import statuses for tracks that arrived with streaming URIs.
     *
     * Batch optimisation: queries each native source type once per call,
     * not once per track.
     */
    suspend fun resolveStatuses(streamingTracks: List<RekordboxStreamingUri>): Map<String, ImportOutcome> {
        if (streamingTracks.isEmpty()) return emptyMap()

        val sourcePresence = mutableMapOf<SourceType, Boolean>()

        // Results are keyed by raw folder path, so if the same path appears twice, associate keeps
        // the outcome of the later entry.
        return streamingTracks.associate { uri ->
            val nativeType = uri.nativePlatformType
            val isNativePlatformConnected = when {
                nativeType == null -> false
                else -> isSourceActive(sourcePresence, nativeType)
            }

            uri.rawFolderPath to when {
                // A null native type, as parse gives for the beatport: and beatsource: prefixes,
                // always ends up Blocked, tagged with the companion Rekordbox source type.
                nativeType != null && isNativePlatformConnected -> ImportOutcome.Import
                else -> ImportOutcome.Blocked(
                    reason = BlockedImportReason.NativePlatformNotConnected,
                    platform = uri.companionSourceType,
                )
            }
        }
    }

    private suspend fun isSourceActive(
        presence: MutableMap<SourceType, Boolean>,
        sourceType: SourceType,
    ): Boolean {
        // A cached false returns here too, so a type with no active source is not queried again
        // for later tracks.
        presence[sourceType]?.let { return it }

        val hasActiveSource = repository
            .getByType(sourceType)
            .firstOrNull { it.status == SourceStatus.Active } != null

        presence[sourceType] = hasActiveSource
        return hasActiveSource
    }
}
