package com.velnoro.p3.domain.sync.enrichment

import kotlinx.datetime.LocalDate

/**
 * Metadata fields fetched for a track during enrichment.
 */
data class TrackMetadataUpdate(
    val releaseDate: LocalDate?,
    val recordLabel: String?,
)
