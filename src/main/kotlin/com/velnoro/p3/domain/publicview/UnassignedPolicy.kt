package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** Where tracks that belong to no set are placed. */
@Serializable
enum class UnassignedPolicy {
    ORBIT,
}
