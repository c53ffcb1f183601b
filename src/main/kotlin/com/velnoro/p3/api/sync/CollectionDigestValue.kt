/*
 * Serializable record holding a Long count alongside two further Long values, h1 and h2.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionDigestValue(
    val count: Long,
    val h1: Long,
    val h2: Long,
)
