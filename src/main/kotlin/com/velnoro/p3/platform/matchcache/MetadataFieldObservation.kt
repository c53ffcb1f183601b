/*
 * Serializable record that pairs one observation subject with a metadata field and the value
 * observed for it.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

@Serializable
data class MetadataFieldObservation(
    val subject: ObservationSubject,
    val field: MetadataObservationField,
    val value: MetadataObservationValue,
)
