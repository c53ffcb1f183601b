/*
 * Keys one sync change; blank or "~"-prefixed track ids count as missing.
 */
package com.velnoro.domain.sync.review

data class SyncChangeKey(
    val tagIdAtSource: String,
    val side: SyncChangeSide,
    val kind: SyncChangeKind,
    val trackIdAtSource: String,
) {
    fun hasTrackId(): Boolean = trackIdAtSource.isNotBlank() && !trackIdAtSource.startsWith("~")
}
