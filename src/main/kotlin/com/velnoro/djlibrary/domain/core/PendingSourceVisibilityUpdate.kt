package com.velnoro.djlibrary.domain.core

/** A sync's decision about one track's visibility at one source, applied in a batch later. */
data class PendingSourceVisibilityUpdate(
    val sourceType: SourceType,
    val sourceId: Long,
    val idAtSource: String,
    val visibility: SourceInstanceVisibility,
)
