/*
 * Bundles observation fingerprints into one value whose equality compares the whole list.
 */
package com.velnoro.p3.platform.matchcache

data class ObservationDedupeClaim(
    val fingerprints: List<ObservationFingerprint>,
)
