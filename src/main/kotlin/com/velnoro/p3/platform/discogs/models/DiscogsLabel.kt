/*
 * Serializable label record with required id and name; catno defaults to null when missing.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsLabel(
    val id: Long,
    val name: String,
    val catno: String? = null,
) {
    companion object
}
