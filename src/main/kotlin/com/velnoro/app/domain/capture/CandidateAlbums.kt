package com.velnoro.app.domain.capture

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate

/** Album name of a platform search candidate. */
object CandidateAlbums {
    /** The trimmed album name; null when the candidate carries none. */
    fun album(candidate: CapturePlatformSearchCandidate): String? =
        candidate.album?.trim()?.takeIf { it.isNotEmpty() }
}
