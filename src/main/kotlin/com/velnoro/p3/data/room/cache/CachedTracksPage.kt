/*
 * Holds one cached page of tracks with its query stats, if known.
 */
package com.velnoro.p3.data.room.cache

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.QueryStats

data class CachedTracksPage(
    val tracks: List<EntangledTrack>,
    val stats: QueryStats?,
)
