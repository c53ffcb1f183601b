package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** How central a set is to the curation. */
@Serializable
enum class CurationTier {
    CORE,
}
