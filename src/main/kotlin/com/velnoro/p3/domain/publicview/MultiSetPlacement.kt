package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** Where a track that belongs to several sets is placed. */
@Serializable
enum class MultiSetPlacement {
    BARYCENTER,
}
