/*
 * Value type holding a coming-soon source's id, name and description.
 */
package com.velnoro.p3.domain.sources

data class ComingSoonSource(
    val description: String,
    val name: String,
    val id: ComingSoonSourceId,
)
