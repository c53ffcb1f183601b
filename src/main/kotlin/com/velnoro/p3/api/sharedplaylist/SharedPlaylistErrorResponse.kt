/*
 * Serializable reply wrapping one message string, encoded under the property name error.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

@Serializable
data class SharedPlaylistErrorResponse(
    val error: String
)
