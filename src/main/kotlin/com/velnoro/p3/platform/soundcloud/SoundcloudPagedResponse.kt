/*
 * One page of items in collection; next_href is null when the key is missing.
 */
package com.velnoro.p3.platform.soundcloud

import kotlinx.serialization.Serializable

@Serializable
data class SoundcloudPagedResponse<T>(val collection: List<T>, val next_href: String? = null)
