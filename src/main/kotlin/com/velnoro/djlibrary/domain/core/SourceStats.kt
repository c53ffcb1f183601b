/*
 * Bundles a source with its total track and tag counts.
 */
package com.velnoro.djlibrary.domain.core

data class SourceStats(
    val source: Source,
    val totalTracks: Int,
    val totalTags: Int
)
