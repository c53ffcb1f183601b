/*
 * Serializable link group; absent member tag keys decode as an empty list.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class LinkGroupSyncPayload(
    val uuid: String,
    val name: String,
    val memberTagKeys: List<String> = emptyList(),
)
