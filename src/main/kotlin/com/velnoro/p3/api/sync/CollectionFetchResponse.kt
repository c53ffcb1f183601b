/*
 * Serializable response body holding a list of EntityRecord values.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionFetchResponse(val entities: List<EntityRecord>)
