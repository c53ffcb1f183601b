package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** How much weight each set gets when tracks are distributed. */
@Serializable
enum class SetWeighting {
    EQUAL,
}
