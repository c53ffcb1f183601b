package com.velnoro.catalog.platform.mock

import kotlinx.serialization.Serializable

/**
 * A serializable playlist; track order follows entries, and repeated track IDs are kept.
 */
@Serializable
public data class MockPlaylist(
    public val id: String,
    public val name: String,
    public val entries: List<MockEntry>,
    public val revision: Long,
    public val createdAtMs: Long,
    public val modifiedAtMs: Long,
) {
    /** Ordered track IDs of the entries. */
    public fun getTracks(): List<Int> = entries.map { it.track }
}
