package com.velnoro.domain.sharedplaylist

/** The in-memory holder of a pending playlist invite stands under both names. */
typealias SharedPlaylistState = SharedPlaylistState2
