/*
 * Title and subtitle pair that closeWarningFor returns for a close warning.
 */
package com.velnoro.app.domain.sync

data class CloseWhileSyncingCopy(
    val title: String,
    val subtitle: String
)
