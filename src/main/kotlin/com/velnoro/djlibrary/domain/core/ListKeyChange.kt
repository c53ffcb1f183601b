package com.velnoro.djlibrary.domain.core

/** A list of source [sourceId] got a new id at its source. */
data class ListKeyChange(
    val sourceId: Long,
    val oldTagIdAtSource: String,
    val newTagIdAtSource: String,
)
