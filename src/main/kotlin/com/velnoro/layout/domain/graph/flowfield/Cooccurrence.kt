/*
 * Pairs a co-occurrence graph's nodes with the weighted edges buildGraph computes between them.
 */
package com.velnoro.layout.domain.graph.flowfield

data class Cooccurrence(
    val nodes: List<CooccurrenceNode>,
    val edges: List<CooccurrenceEdge>,
)
