/*
 * Serializable push payload with a device id, an optional device name and a list of entity
 * mutations.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionPushRequest(
    val deviceId: String,
    val deviceName: String? = null,
    val mutations: List<EntityMutation>,
)
