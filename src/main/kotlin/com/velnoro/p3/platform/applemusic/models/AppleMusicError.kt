/*
 * Serializable error record with five string fields, each null when absent from decoded input.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicError(
    val id: String? = null,
    val title: String? = null,
    val detail: String? = null,
    val status: String? = null,
    val code: String? = null,
) {
    companion object
}
