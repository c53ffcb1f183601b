/*
 * Describes a Funkwhale actor for kotlinx serialization, mapping the JSON key "preferred_username"
 * to an optional field that defaults to null.
 */
package com.velnoro.music.platform.opensubsonic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FunkwhaleActor(
    @SerialName("preferred_username")
    val preferredUsername: String? = null,
)
