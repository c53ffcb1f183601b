package com.velnoro.p3.platform.tidal.models

import kotlin.time.Instant

/** A favorite track item with user favorites metadata. */
data class TidalFavoriteTrackItem(
    val track: TidalTrack,
    val addedAt: Instant?,
)
