/*
 * Serializable upload record; every field is nullable with a null default, so input may omit any.
 */
package com.velnoro.music.platform.opensubsonic

import kotlinx.serialization.Serializable

@Serializable
data class FunkwhaleUpload(
    val duration: Int? = null,
    val extension: String? = null,
    val mimetype: String? = null,
)
