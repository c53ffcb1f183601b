package com.velnoro.app.domain.capture

import com.velnoro.p3.domain.capture.ProgressiveCaptureRow

/**
 * Returns the capture's extraction id as a pending title, or null when the capture is dismissed,
 * is an empty slide, has no extraction id, its extraction was saved or dismissed, only unknown
 * platforms were contacted, or its search is ready without a known platform.
 */
fun captureTitle(r: ProgressiveCaptureRow): String? {
    // Dismissed captures never show a title
    if (r.isDismissed) return null
    // Empty slides never show a title
    if (CaptureTypes.isEmptySlide(r.extractionKind ?: "")) return null
    // A blank id is treated as missing.
    val id = r.extractionId?.trim()?.takeIf { it.isNotEmpty() } ?: return null

    val status = r.extractionStateStatus
    if (status == "saved" || status == "dismissed") return null

    val platformContacted = r.searchedPlatforms.isNotEmpty() || r.platformCandidates.isNotEmpty()
    val knownPlatformContacted = CandidateSelector.hasKnownPlatform(r.platformCandidates)
    // When only unknown platforms answered, there is no title at all, whatever the search state.
    if (platformContacted && !knownPlatformContacted) return null

    return when (r.searchState) {
        is SearchState.Searching,
        is SearchState.WaitingForPeer,
        -> id
        is SearchState.Ready -> if (knownPlatformContacted) id else null
        SearchState.TimedOut,
        SearchState.NoProviders,
        -> id
        SearchState.Idle,
        null,
        -> id
    }
}
