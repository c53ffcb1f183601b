package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** Publication state of a public view. */
@Serializable
enum class PublicViewStatus {
    DRAFT,
}
