package com.velnoro.platform.rekordbox.live

/**
 * A point-in-time fingerprint of the watched Rekordbox list tables for one library.
 */
data class RekordboxLibraryFingerprint(
    val lists: Map<String, String>,
    val folders: Map<String, String>,
    val members: Map<String, String>,
    val listMeta: Map<String, RekordboxWatchedList>,
    val contentCount: Int,
    val contentMaxUsn: Long,
)
