/*
 * Serializable set of optional play parameters; each field defaults to null, so missing keys still
 * decode.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicPlayParams(
    val id: String? = null,
    val kind: String? = null,
    val isLibrary: Boolean? = null,
    val catalogId: String? = null
) {
    companion object
}
