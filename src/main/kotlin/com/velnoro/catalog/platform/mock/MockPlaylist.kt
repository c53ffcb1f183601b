/*
 * A serializable playlist that keeps its entries in order and derives the list of track IDs from
 * them.
 */
package com.velnoro.catalog.platform.mock

import kotlinx.serialization.Serializable

/**
 * Only the constructor properties are serialized; tracks has no backing field, so it is recomputed
 * on each read.
 */
@Serializable
public data class MockPlaylist(
    public val id: String,
    public val name: String,
    public val entries: List<MockEntry>,
    public val number: Long,
    public val createdAt: Long,
    public val updatedAt: Long,
) {
    /** Ordered track IDs of the entries. */
    public val tracks: List<Int> get() = entries.map { it.track }
}
