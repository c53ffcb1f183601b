/*
 * Describes what a library action applies to: the kind selects which optional payload field
 * matters, and each companion factory sets a kind plus its one matching field, leaving the others
 * null.
 */
package com.velnoro.p3.domain.library

import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackInstance

/** Represents the target(s) of a library action. */
data class TrackLibraryActionTarget(
    val kind: TrackLibraryActionTargetKind,
    val instance: TrackInstance? = null,
    val trackId: Long? = null,
    val trackIds: Set<Long>? = null,
    val tag: Tag? = null,
) {
    companion object {
        /**
         * Built once and returned by every allVisible call, so callers share one instance; being a
         * data class, it still equals any target built with this kind and no payload.
         */
        private val allVisibleTarget = TrackLibraryActionTarget(
            kind = TrackLibraryActionTargetKind.AllVisibleInstanceGroups,
        )

        private val allHiddenTarget = TrackLibraryActionTarget(
            kind = TrackLibraryActionTargetKind.AllHiddenInstanceGroups,
        )

        /**
         * Carries the whole instance, not an id.
         */
        fun forInstance(instance: TrackInstance) = TrackLibraryActionTarget(
            kind = TrackLibraryActionTargetKind.SourceInstanceGroup,
            instance = instance,
        )

        fun allVisible() = allVisibleTarget

        fun allHidden() = allHiddenTarget

        fun forTrackIds(trackIds: Set<Long>) = TrackLibraryActionTarget(
            kind = TrackLibraryActionTargetKind.BulkSelectedTracks,
            trackIds = trackIds,
        )

        fun forTrackId(trackId: Long) = TrackLibraryActionTarget(
            kind = TrackLibraryActionTargetKind.Track,
            trackId = trackId,
        )
    }
}
