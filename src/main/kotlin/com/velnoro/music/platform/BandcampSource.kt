package com.velnoro.music.platform

/** The Bandcamp client under the name the importers and syncer give it. */
typealias BandcampSource = com.velnoro.p3.platform.BandcampApiClient
