/*
 * Two attach failure outcomes; one carries the owning track's id.
 */
package com.velnoro.platform.search

sealed interface AttachError {
    data class AlreadyOnAnotherTrack(val ownerTrackId: Long) : AttachError
    data object Failed        : AttachError
}
