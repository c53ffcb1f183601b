/*
 * Serializable pair of a Rekordbox colour's numeric id and name.
 */
package com.velnoro.platform.rekordbox

import kotlinx.serialization.Serializable

@Serializable
data class RekordboxColor(
    val id: Int,
    val name: String
)
