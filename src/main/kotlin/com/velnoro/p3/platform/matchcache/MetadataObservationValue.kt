/*
 * Serializable metadata observation value with optional text, decimal, integer and string-list
 * fields, each null unless given.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

@Serializable
data class MetadataObservationValue(
    val text: String? = null,
    val number: Double? = null,
    val integer: Long? = null,
    val strings: List<String>? = null,
)
