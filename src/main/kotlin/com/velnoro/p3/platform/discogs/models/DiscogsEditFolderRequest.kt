/*
 * Serializes a request body whose only field is a folder name.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsEditFolderRequest(
    val name: String
)
