package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

/** The `search3` answer; only its songs are read. */
@Serializable
internal data class SubsonicSearchResponse(val searchResult3: SubsonicSearchResult? = null)

@Serializable
internal data class SubsonicSearchResult(val song: List<SubsonicSong> = emptyList())
