package com.velnoro.catalog.platform.mock

/**
 * A catalog track as the mock endpoints describe it.
 */
public data class MockCatalogTrack(
    public val title: String,
    public val artists: List<String>,
    public val album: String,
    public val year: Int,
    public val durationSeconds: Int,
)

/** The name the mock catalog gives its tracks. */
public typealias CatalogTrack = MockCatalogTrack
