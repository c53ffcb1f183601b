/*
 * Pairs a track id with its capture provider, optional source URL and author handle, and the
 * capture time in milliseconds.
 */
package com.velnoro.p3.data.room.daos

data class TrackCaptureProvenanceRow(
    val trackId: Long,
    val provider: String,
    val sourceUrl: String?,
    val authorHandle: String?,
    val capturedAtMs: Long,
)
