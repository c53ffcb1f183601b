package com.velnoro.p3.api.playon

import com.velnoro.p3.api.sharedplaylist.SharedTrack
import kotlinx.serialization.Serializable

/**
 * A track queued into a [PlayOnTransfer]. Wraps the shared-playlist [SharedTrack] and
 * optionally carries a [syncId]; null when none is set.
 */
@Serializable
data class PlayOnTrack(
    val track: SharedTrack,
    val syncId: String? = null,
)
