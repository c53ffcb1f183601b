/*
 * Declares an asynchronous batch lookup from string keys to TrackMetadataUpdate values.
 */
package com.velnoro.p3.domain.sync.enrichment

interface TrackKeyLookup {
    suspend fun lookupKeys(keys: Map<String, String>): Map<String, TrackMetadataUpdate>
}
