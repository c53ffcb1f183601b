/*
 * Holds one release's identity, links and two optional track counts, and derives its lookup key
 * and a compact listing string from them.
 */
package com.velnoro.music.platform

import com.velnoro.music.platform.ReleaseKeys.buildKey
import kotlin.time.Instant

data class BandcampRelease(
    val type: String,
    val id: Long,
    val bandId: Long,
    val addedAt: Instant?,
    val itemUrl: String?,
    val artUrl: String?,
    val publicTrackCount: Int?,
    val subsonicTrackCount: Int?,
) {
    val key: String get() = buildKey(type, id)

    fun hasSubsonicTrackCount(): Boolean = subsonicTrackCount != null

    fun hasPublicTrackCount(): Boolean = publicTrackCount != null

    /**
     * A null count prints as "-", e.g. "p=12;s=-".
     */
    fun listingSummary(): String = "p=${publicTrackCount ?: "-"};s=${subsonicTrackCount ?: "-"}"
}
