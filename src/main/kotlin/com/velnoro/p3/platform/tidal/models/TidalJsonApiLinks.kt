/*
 * Holds a JSON:API document's next link, which defaults to null when the payload omits it.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class TidalJsonApiLinks(
    val next: String? = null
) {
    companion object;
}
