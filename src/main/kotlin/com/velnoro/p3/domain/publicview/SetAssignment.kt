package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** Which set a snapshot track is assigned to, if any. */
@Serializable
enum class SetAssignment {
    NONE,
}
