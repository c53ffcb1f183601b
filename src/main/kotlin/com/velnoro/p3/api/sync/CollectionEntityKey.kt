package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

/** A key identifying one entity by its type and key. */
@Serializable
data class CollectionEntityKey(
    val entityType: String,
    val entityKey: String,
)
