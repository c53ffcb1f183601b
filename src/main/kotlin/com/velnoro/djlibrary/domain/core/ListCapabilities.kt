/*
 * Describes what a list supports as nine serializable boolean flags. canWriteToPlatform is
 * computed on each read rather than stored, so it is not serialized. It is true when any of the
 * five mutating flags is set: add, remove, reorder, rename or delete. hasOrder,
 * allowsDuplicateTracks, canGetTracks and canPlaceInFolder never affect it.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

/**
 * Capability flags of a list.
 */
@Serializable
data class ListCapabilities(
    val canGetTracks: Boolean,
    val canAddTracks: Boolean,
    val canRemoveTracks: Boolean,
    val hasOrder: Boolean,
    val canReorder: Boolean,
    val allowsDuplicateTracks: Boolean,
    val canRenameAtSource: Boolean,
    val canDeleteAtSource: Boolean,
    val canPlaceInFolder: Boolean,
) {
    /** Derived: any mutation capability implies writing to the platform. */
    val canWriteToPlatform: Boolean
        get() =
            canAddTracks || canRemoveTracks || canReorder ||
                canRenameAtSource || canDeleteAtSource

    /**
     * The presets are the two extremes: None gives canWriteToPlatform false and FULL gives true.
     * Being a data class, a variant can be built with copy. For example, FULL.copy(canReorder =
     * false) still writes to the platform because canAddTracks stays true.
     */
    companion object {
        /** Every capability off. */
        val None =
            ListCapabilities(
                canGetTracks = false,
                canAddTracks = false,
                canRemoveTracks = false,
                hasOrder = false,
                canReorder = false,
                allowsDuplicateTracks = false,
                canRenameAtSource = false,
                canDeleteAtSource = false,
                canPlaceInFolder = false,
            )

        /** Every capability on; used where a list's kind is unknown. */
        val FULL =
            ListCapabilities(
                canGetTracks = true,
                canAddTracks = true,
                canRemoveTracks = true,
                hasOrder = true,
                canReorder = true,
                allowsDuplicateTracks = true,
                canRenameAtSource = true,
                canDeleteAtSource = true,
                canPlaceInFolder = true,
            )
    }
}
