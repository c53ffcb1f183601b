package com.velnoro.layout.domain.graph.flowfield

/** One node of a co-occurrence graph: a curation list and its number of tracks. */
data class CooccurrenceNode(val id: String, val size: Int)
