package com.velnoro.platform.search.permalink

/** Identity for one album track: the member `track/` link + the page identity. */
data class BandcampAlbumTrack(val trackUrl: String, val identity: BandcampTrackPageIdentity)
