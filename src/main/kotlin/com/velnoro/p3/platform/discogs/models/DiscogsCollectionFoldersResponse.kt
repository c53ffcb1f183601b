/*
 * Holds the folder list decoded from a collection folders response by kotlinx.serialization.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsCollectionFoldersResponse(
    val folders: List<DiscogsCollectionFolder>,
)
