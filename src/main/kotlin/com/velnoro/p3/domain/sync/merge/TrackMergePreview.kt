package com.velnoro.p3.domain.sync.merge

import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.domain.sync.review.HoldReason
import com.velnoro.domain.sync.review.SyncChangeKey
import com.velnoro.domain.sync.review.SyncChangeSide

/**
 * Minimized version of Track work item for UI display (preview).
 * Data class to enforce value equality.
 * @property platformTrackMetadata platform-side metadata for the track.
 */
data class TrackMergePreview(
    val trackIdAtSource: String,
    val trackName: String?,
    val artistName: String?,
    val albumArt: ImageItem?,
    val changeType: TrackChangeType,
    val tangleChangeType: TrackChangeType,
    val platformChangeType: TrackChangeType,
    val existsInTangle: Boolean,
    val existsOnPlatform: Boolean,
    val isSelectable: Boolean,
    val platformTrackMetadata: List<Metadata> = emptyList(),
    /**
     * Key for this preview row; defaults to [trackIdAtSource].
     */
    val rowKey: String = trackIdAtSource,
    val isHidden: Boolean = false,
    val holds: Map<SyncChangeSide, HoldReason> = emptyMap(),
    val isQuiet: Boolean = false,
    val notImportedFrom: String? = null,
) {
    /** Sides whose change type is not [TrackChangeType.Unchanged]. */
    fun changedSides(): Set<SyncChangeSide> = buildSet {
        // An empty set here (both sides Unchanged) makes containsAll vacuously true, so
        // isFullyHeld then rests only on holds being non-empty.
        if (tangleChangeType != TrackChangeType.Unchanged) add(SyncChangeSide.Tangle)
        if (platformChangeType != TrackChangeType.Unchanged) add(SyncChangeSide.Platform)
    }

    /**
     * True when there is at least one hold and every changed side carries a hold.
     */
    val isFullyHeld: Boolean
        get() = holds.keys.containsAll(changedSides()) && holds.isNotEmpty()

    /** Sides held as [HoldReason.Ignored]. */
    val ignoredSides: Set<SyncChangeSide>
        get() = holds.filterValues { it == HoldReason.Ignored }.keys

    /** Builds a [SyncChangeKey] from the change type on [side], or null when it maps to no change kind. */
    fun createSyncChange(tagIdAtSource: String, side: SyncChangeSide): SyncChangeKey? {
        // Every side other than Tangle reads platformChangeType.
        val type = if (side == SyncChangeSide.Tangle) tangleChangeType else platformChangeType
        // When the change type maps to no change kind, this side produces no key.
        val kind = type.toSyncChangeKind() ?: return null
        // The key always carries trackIdAtSource, never rowKey, so rows sharing a trackIdAtSource
        // yield equal keys for the same tag, side and kind.
        return SyncChangeKey(
            tagIdAtSource = tagIdAtSource,
            side = side,
            kind = kind,
            trackIdAtSource = trackIdAtSource
        )
    }
}
