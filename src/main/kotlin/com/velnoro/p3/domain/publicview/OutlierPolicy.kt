package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** How outliers move for a surface. */
@Serializable
enum class OutlierPolicy {
    INSET,
}
