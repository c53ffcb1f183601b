package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

/** Request body listing the entity keys whose records should be fetched. */
@Serializable
data class CollectionFetchRequest(val keys: List<CollectionEntityKey>)
