package com.velnoro.platform.rekordbox.live

/**
 * A rekordbox list the user watches.
 */
data class RekordboxWatchedList(
    val name: String,
    val myTag: Boolean,
    val parentId: String
)
