package com.velnoro.djlibrary.domain.core

/** Tags are kept by the track repository; callers that only handle tags take it under this name. */
typealias TagRepository = TrackRepository
