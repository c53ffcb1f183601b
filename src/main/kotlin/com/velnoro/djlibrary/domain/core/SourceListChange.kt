/*
 * Pairs a source id with a nullable tag id at that source.
 */
package com.velnoro.djlibrary.domain.core

data class SourceListChange(
    val sourceId: Long,
    val tagIdAtSource: String?
)
