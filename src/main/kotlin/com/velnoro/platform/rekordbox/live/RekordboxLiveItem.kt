/*
 * One row to submit, with its action and object type.
 */
package com.velnoro.platform.rekordbox.live

data class RekordboxLiveItem(
    val action: RekordboxLiveAction,
    val objectType: String,
    val row: Map<String, Any?>,
)
