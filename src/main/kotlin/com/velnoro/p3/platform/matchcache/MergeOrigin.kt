package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** How a merge was made. */
@Serializable
enum class MergeOrigin {
    AUTO,
    MANUAL,
    CAPTURE,
}
