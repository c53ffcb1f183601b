package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** Billing state of a lineup set. */
@Serializable
enum class LineupSetStatus {
    ANNOUNCED,
}
