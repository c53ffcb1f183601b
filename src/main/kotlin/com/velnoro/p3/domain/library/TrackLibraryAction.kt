package com.velnoro.p3.domain.library

/** The library actions offered for a track. */
enum class TrackLibraryAction {
    ShowInLibrary,
    HideFromLibrary,
    BulkHideFromLibrary,
    HideEverywhere,
    RemoveFromLibrary,
}
