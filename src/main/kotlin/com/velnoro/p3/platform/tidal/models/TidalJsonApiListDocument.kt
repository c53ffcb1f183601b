/*
 * Models a JSON:API list document: data is required, while included and links default to null when
 * they are absent.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class TidalJsonApiListDocument<T>(
    val data: List<T>,
    val included: List<TidalJsonApiResource>? = null,
    val links: TidalJsonApiLinks? = null
) {
    companion object
}
