/*
 * Holds a url, a sha256 string and a size; with no defaults, kotlinx deserialization requires all
 * three.
 */
package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFile(
    val url: String,
    val sha256: String,
    val size: Long,
)
