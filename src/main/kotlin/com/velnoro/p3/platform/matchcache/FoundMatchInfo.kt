/*
 * Serializable metadata in which every field is nullable and defaults to null, so any subset may
 * be absent.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/**
 * Observed metadata of a found match.
 */
@Serializable
public data class FoundMatchInfo(
    val title: String? = null,
    val artist: String? = null,
    val durationSeconds: Long? = null,
    val album: String? = null,
) {
    public companion object
}
