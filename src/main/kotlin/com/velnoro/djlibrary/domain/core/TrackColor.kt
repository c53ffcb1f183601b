/*
 * Serializable value pairing an integer color id with a name.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

@Serializable
data class TrackColor(
    val id: Int,
    val name: String
) {
    /**
     * The empty companion lets companion extension functions be declared on TrackColor.
     */
    companion object {}
}
