/*
 * Pairs optional creation and modification instants, each null when unavailable.
 */
package com.velnoro.app.data.file

import kotlin.time.Instant

data class FileTimestamps(
    val createdAt: Instant? = null,
    val lastModifiedAt: Instant? = null,
)
