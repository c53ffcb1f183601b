/*
 * One side of a comparison: album and duration may be null, while artists and where may not.
 */
package com.velnoro.library.domain.inbox

data class InboxCompareSide(
    val artists: String,
    val album: String?,
    val durationSeconds: Int?,
    val where: String,
)
