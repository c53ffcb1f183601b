package com.velnoro.layout.domain.graph.flowfield

import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Builds a weighted co-occurrence graph from a [snapshot]: one node per eligible curation
 * list, one edge per pair of lists that share at least one track and whose similarity
 * is not below [FlowFieldLayoutParams.cooccurrence.minSimilarity].
 *
 * Similarity is Jaccard (`|A ∩ B| / |A ∪ B|`) or the overlap coefficient
 * (`|A ∩ B| / min(|A|, |B|)`), selectable via [SimilarityMeasure]. The edge distance is
 * derived from it by [DistanceTransform]: `-ln(similarity)` or `1 - similarity`.
 *
 * Nodes are sorted by id, so the same [snapshot] and [params] produce the same graph in
 * the same order.
 */
fun buildGraph(snapshot: FlowFieldSnapshot, params: FlowFieldLayoutParams): Cooccurrence {
    // This set is used for membership tests. Duplicate track ids in the snapshot count once toward
    // totalTracks.
    val allTrackIds = snapshot.tracks.mapTo(HashSet()) { it.id }
    val totalTracks = allTrackIds.size

    // Nodes are curation lists only, restricted to tracks present in the snapshot; empty
    // lists and lists covering more than giantListCoverage of all tracks are skipped.
    val eligible = linkedMapOf<String, Set<String>>()
    for (list in snapshot.lists) {
        if (!list.kind.isCuration) continue
        // Duplicate ids within a list collapse, and ids absent from the snapshot are dropped
        // before the size checks.
        val trackIds = list.trackIds.filterTo(HashSet()) { it in allTrackIds }
        if (trackIds.isEmpty()) continue
        // Example: with giantListCoverage 0.5, a list holding 600 of 1000 tracks (0.6) is skipped.
        if (totalTracks > 0 &&
            trackIds.size.toDouble() / totalTracks > params.cooccurrence.giantListCoverage
        ) {
            continue
        }
        eligible[list.id] = trackIds
    }

    // Sorting by id makes node order, and so edge order, independent of the order of
    // snapshot.lists.
    val nodes = eligible.entries.sortedBy { it.key }.map { CooccurrenceNode(it.key, it.value.size) }

    val edges = mutableListOf<CooccurrenceEdge>()
    for (i in nodes.indices) {
        // Starting j after i visits each pair once, so edge a always sorts before edge b.
        for (j in i + 1 until nodes.size) {
            val a = eligible.getValue(nodes[i].id)
            val b = eligible.getValue(nodes[j].id)
            val shared = sharedCount(a, b)
            if (shared == 0) continue
            val similarity = when (params.cooccurrence.similarity) {
                SimilarityMeasure.OVERLAP -> shared.toDouble() / min(a.size, b.size)
                // Neither denominator can be zero because empty lists were skipped. Example: sizes
                // 4 and 6 sharing 2 give Jaccard 2/8 = 0.25 and overlap 2/4 = 0.5.
                SimilarityMeasure.JACCARD -> shared.toDouble() / (a.size + b.size - shared)
            }
            // The threshold and the distance both use the unrounded similarity. Only the stored
            // values are rounded.
            if (similarity < params.cooccurrence.minSimilarity) continue
            edges += CooccurrenceEdge(
                a = nodes[i].id,
                b = nodes[j].id,
                similarity = similarity.round4(),
                distance = distanceFor(similarity, params).round4(),
            )
        }
    }

    return Cooccurrence(nodes, edges)
}

/** |A ∩ B| for two sets, iterating the smaller one against the larger. */
private fun sharedCount(a: Set<String>, b: Set<String>): Int {
    val (smaller, larger) = if (a.size <= b.size) a to b else b to a
    return smaller.count { it in larger }
}

/**
 * Maps a [similarity] measurement to a layout-space distance per
 * [FlowFieldLayoutParams.cooccurrence]'s [DistanceTransform] choice. `-ln()`'s argument
 * is clamped to [LOG_CLAMP_FLOOR] so a similarity of 0 doesn't produce `+Infinity`.
 */
private fun distanceFor(similarity: Double, params: FlowFieldLayoutParams): Double =
    when (params.cooccurrence.distanceTransform) {
        // Example: similarity 0.25 gives a distance of about 1.3863, and similarity 1 gives 0.
        DistanceTransform.NEGATIVE_LOG -> -ln(max(similarity, LOG_CLAMP_FLOOR))
        DistanceTransform.LINEAR -> 1.0 - similarity
    }

private const val LOG_CLAMP_FLOOR = 1e-6
