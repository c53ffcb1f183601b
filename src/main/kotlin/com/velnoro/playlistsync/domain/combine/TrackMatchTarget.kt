package com.velnoro.playlistsync.domain.combine

import com.velnoro.djlibrary.domain.core.SourceType

/** Which track and target a per-link [TrackMatchState] belongs to. */
data class TrackMatchTarget(
    val key: TrackKey,
    val targetSourceType: SourceType,
    val targetTagIdAtSource: String,
)
