package com.velnoro.catalog.platform.mock

import kotlinx.serialization.Serializable

/**
 * A playlist entry: numeric catalog track ID plus the time it was added, in ms.
 */
@Serializable
public data class MockEntry(
    public val track: Int,
    public val addedAtMs: Long,
)
