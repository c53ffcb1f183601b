package com.velnoro.music.platform

/**
 * Response wrapper that carries both the provider's search candidates and the raw JSON body.
 *
 * `rawResponseJson` is nullable: the raw body may be absent.
 */
data class ProviderSearchResponse(
    val candidates: List<SearchMatch> = emptyList(),
    val rawResponseJson: String? = null
)
