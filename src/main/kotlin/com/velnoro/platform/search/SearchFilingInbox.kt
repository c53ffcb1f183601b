package com.velnoro.platform.search

/** The inbox tag a saved search result is filed under. */
enum class SearchFilingInbox {
    SavedFromCapture,
}
