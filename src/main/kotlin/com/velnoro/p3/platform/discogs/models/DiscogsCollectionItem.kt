/*
 * Models one collection entry for kotlinx.serialization, mapping snake_case JSON keys to camelCase
 * properties.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * rating, date_added and notes default to null, so decoding still succeeds when those keys are
 * absent.
 */
@Serializable
data class DiscogsCollectionItem(
    val id: Long,
    @SerialName("instance_id") val instanceId: Long,
    @SerialName("folder_id") val folderId: Int,
    val rating: Int? = null,
    @SerialName("basic_information") val basicInformation: DiscogsBasicInformation,
    @SerialName("date_added") val dateAdded: String? = null,
    val notes: List<DiscogsCollectionNote>? = null,
)
