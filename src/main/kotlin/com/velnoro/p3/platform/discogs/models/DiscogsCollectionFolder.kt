/*
 * Serializable folder with required id and name; a missing count decodes as null.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsCollectionFolder(
    val id: Int,
    val name: String,
    val count: Int? = null
)
