/*
 * Pairs a track as given with its expansion table presentation.
 */
package com.velnoro.p3.domain.library2

import com.velnoro.djlibrary.domain.core.EntangledTrack

data class PresentedLibraryTrack(
    val track: EntangledTrack,
    val tablePresentation: LibraryTrackTablePresentation
)
