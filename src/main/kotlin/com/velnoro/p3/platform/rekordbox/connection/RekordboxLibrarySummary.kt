/*
 * Carries what summarize reports: an optional library id, track ids and playlist count.
 */
package com.velnoro.p3.platform.rekordbox.connection

data class RekordboxLibrarySummary(
    val libraryId: String?,
    val trackIds: Set<String>,
    val playlistCount: Int,
)
