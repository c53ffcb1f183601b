/*
 * Wraps one optional integer value in a serializable data class.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * The null default lets decoding succeed when value is absent.
 */
@Serializable
data class AppleMusicRatingAttributes(
    val value: Int? = null
) {

}
