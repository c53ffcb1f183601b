/*
 * Pairs a fingerprint with its namespace; receipt deduplication compares only the fingerprint
 * string.
 */
package com.velnoro.p3.platform.matchcache

data class ObservationFingerprint(
    val namespace: String,
    val fingerprint: String
)
