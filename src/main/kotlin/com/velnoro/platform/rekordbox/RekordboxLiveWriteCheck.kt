/*
 * Pairs a labelled check with its status and optional detail text.
 */
package com.velnoro.platform.rekordbox

data class RekordboxLiveWriteCheck(
    val label: String,
    val status: RekordboxLiveWriteCheckStatus,
    val detail: String? = null,
)
