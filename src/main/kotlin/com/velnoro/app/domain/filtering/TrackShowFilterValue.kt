package com.velnoro.app.domain.filtering

import com.velnoro.djlibrary.domain.core.TrackVisibilityScope

/** Value of the "showHiddenTracks" filter: which tracks the list shows. */
enum class TrackShowFilterValue {
    VisibleOnly,
    HiddenOnly,
    All;

    fun toVisibilityScope(): TrackVisibilityScope = when (this) {
        VisibleOnly -> TrackVisibilityScope.VisibleOnly
        HiddenOnly -> TrackVisibilityScope.HiddenOnly
        All -> TrackVisibilityScope.IncludeHidden
    }

    companion object {
        /**
         * The value stored in the filter: the constant's name, or the operator name that picks it
         * (ShowVisibleOnly, ShowHiddenOnly, ShowAll). Null for anything else.
         */
        fun fromValue(value: Any?): TrackShowFilterValue? {
            val text = value?.toString()?.removePrefix("Show") ?: return null
            return entries.firstOrNull { it.name.equals(text, ignoreCase = true) }
        }
    }
}
