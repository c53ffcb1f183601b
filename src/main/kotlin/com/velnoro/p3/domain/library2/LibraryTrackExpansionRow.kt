/*
 * Holds a track instance together with the track presented for it as one table row.
 */
package com.velnoro.p3.domain.library2

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.TrackInstance

data class LibraryTrackExpansionRow(
    val instance: TrackInstance,
    val track: EntangledTrack
)
