package com.velnoro.playlistsync.domain.combine

import com.velnoro.platform.search.FoundPlatformTrack
import kotlinx.serialization.Serializable

/** A found platform [track] together with the confidence that it matches. */
@Serializable
data class StoreOffer(
    val track: FoundPlatformTrack,
    val confidence: Int,
)
