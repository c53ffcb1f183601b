package com.velnoro.djlibrary.domain.core

/** Which tracks a listing shows with respect to hidden sources. */
enum class TrackVisibilityScope {
    VisibleOnly,
    HiddenOnly,
    IncludeHidden,
}
