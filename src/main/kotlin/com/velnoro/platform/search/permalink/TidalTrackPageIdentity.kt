package com.velnoro.platform.search.permalink

/** Track metadata extracted from a track page's HTML. */
data class TidalTrackPageIdentity(
  val title: String,
  val artist: String,
  val album: String? = null,
  val albumCoverUrl: String? = null,
  val durationSeconds: Long? = null,
  val isrc: String? = null,
)
