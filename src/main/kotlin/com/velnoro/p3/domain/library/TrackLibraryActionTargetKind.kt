package com.velnoro.p3.domain.library

/** What a [TrackLibraryActionTarget] points at. */
enum class TrackLibraryActionTargetKind {
    SourceInstanceGroup,
    AllVisibleInstanceGroups,
    AllHiddenInstanceGroups,
    BulkSelectedTracks,
    Track,
}
