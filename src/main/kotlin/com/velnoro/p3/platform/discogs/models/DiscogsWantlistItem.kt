/*
 * Decodes one wantlist entry: id and basic_information are required, while rating, notes and
 * date_added fall back to null when missing from the JSON.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Discogs Wantlist item structure
 */
@Serializable
data class DiscogsWantlistItem(
    val id: Long,
    val rating: Int? = null,
    val notes: String? = null,
    @SerialName("basic_information")
    val basicInformation: DiscogsBasicInformation,
    @SerialName("date_added")
    val dateAdded: String? = null,
) {
    /**
     * Empty companion object gives a receiver for companion extension functions.
     */
    companion object;
}
