/*
 * Holds one artist credit decoded from JSON; any field may be absent and then defaults to null.
 */
package com.velnoro.music.platform.opensubsonic

import kotlinx.serialization.Serializable

@Serializable
data class FunkwhaleArtistCredit(
    val credit: String? = null,
    val joinphrase: String? = null,
    val index: Int? = null,
)
