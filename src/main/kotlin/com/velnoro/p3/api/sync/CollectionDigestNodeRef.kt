/*
 * Serializable key naming a scope and entity type; bucket defaults to null when omitted.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionDigestNodeRef(
    val scope: String,
    val entityType: String,
    val bucket: Int? = null,
)
