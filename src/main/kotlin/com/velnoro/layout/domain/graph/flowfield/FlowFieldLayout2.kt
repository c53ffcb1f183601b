package com.velnoro.layout.domain.graph.flowfield

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Only curation lists with an anchor count; tracks touching none become orphans, and both outputs
 * come back sorted by id.
 */
fun layout(snapshot: FlowFieldSnapshot, anchors: List<FlowFieldAnchor>, params: FlowFieldLayoutParams): TrackPlacement {
    val anchorByListId = anchors.associateBy { it.listId }
    val anchorsByTrackId = HashMap<String, MutableList<FlowFieldAnchor>>()
    for (list in snapshot.lists) {
        if (!list.kind.isCuration) continue
        val anchor = anchorByListId[list.id] ?: continue
        for (trackId in list.trackIds) {
            anchorsByTrackId.getOrPut(trackId) { mutableListOf() }.add(anchor)
        }
    }
    val placedTracks = mutableListOf<SitedTrack>()
    val orphanIds = mutableListOf<String>()
    for (track in snapshot.tracks) {
        val touching = anchorsByTrackId[track.id]
        if (touching.isNullOrEmpty()) {
            orphanIds += track.id
            continue
        }
        placedTracks += placeTrack(track.id, touching, params)
    }
    if (params.placement.relaxationPasses > 0) relaxOverlaps(placedTracks, params)
    placedTracks.sortBy { it.id }
    orphanIds.sort()
    val tracks = placedTracks.map { FlowFieldPoint(it.id, it.x.round4(), it.y.round4()) }
    // Drift budget is radius times driftRadius, capped only when driftCap is positive: radius 10,
    // driftRadius 0.5, cap 3 gives 3.
    val driftBudgets = DoubleArray(placedTracks.size) { index ->
        val base = placedTracks[index].radius * params.flow.driftRadius
        if (params.flow.driftCap > 0) min(base, params.flow.driftCap) else base
    }
    return TrackPlacement(tracks, orphanIds, driftBudgets)
}

private fun placeTrack(id: String, anchors: List<FlowFieldAnchor>, params: FlowFieldLayoutParams): SitedTrack {
    // Ascending mass keeps the topK lightest anchors; topK must be at least 1, or first() below
    // throws.
    val ranked = anchors.sortedWith(compareBy({ it.mass }, { it.listId })).take(params.placement.topK)
    var accWeight = 0.0
    var accX = 0.0
    var accY = 0.0
    for (anchor in ranked) {
        // Each anchor's pull shrinks with the log of its mass.
        val weight = 1.0 / ln(1.0 + max(anchor.mass, 1))
        accWeight += weight
        accX += weight * anchor.x
        accY += weight * anchor.y
    }
    // Low 16 bits of the id hash give the jitter angle, the next 16 bits its distance.
    val hash = FlowFieldHashes.fnv1aHash(id).toUInt()
    val angle = (hash and 0xFFFFu).toDouble() / 65536.0 * 2.0 * PI
    // The square root spreads jitter evenly over the disc's area instead of bunching near the
    // centre.
    val jitter = params.placement.jitterRadius * ranked.first().radius * sqrt(((hash shr 16) and 0xFFFFu).toDouble() / 65536.0)
    return SitedTrack(id, accX / accWeight + jitter * cos(angle), accY / accWeight + jitter * sin(angle), ranked.first().radius)
}

private fun relaxOverlaps(startTracks: List<SitedTrack>, params: FlowFieldLayoutParams) {
    val cellSize = params.placement.relaxationRadius * params.embedding.idealEdgeLength
    // A non-positive cell size would break the floor division into grid cells.
    if (cellSize <= 0) return
    val tracks = startTracks.sortedBy { it.id }
    for (pass in 0 until params.placement.relaxationPasses) {
        // The grid is rebuilt each pass from start-of-pass positions; moves within a pass don't
        // re-bucket.
        val grid = HashMap<Pair<Int, Int>, MutableList<SitedTrack>>()
        for (t in tracks) grid.getOrPut(cellOf(cellSize, t.x, t.y)) { mutableListOf() }.add(t)
        for (track in tracks) {
            val gx = floor(track.x / cellSize).toInt()
            val gy = floor(track.y / cellSize).toInt()
            // Push apart each pair closer than one cell, visiting every pair once.
            for (dx in -1..1) for (dy in -1..1) for (other in grid[gx + dx to gy + dy].orEmpty()) {
                if (other === track || other.id <= track.id) continue
                var nx = track.x - other.x
                var ny = track.y - other.y
                val delta = kotlin.math.hypot(nx, ny)
                if (delta >= cellSize) continue
                if (delta < 1e-9) {
                    nx = 1e-6
                    ny = 0.0
                }
                // Exactly coincident points separate along +x.
                val distance = if (delta < 1e-9) 1e-6 else delta
                // Each side moves half the shortfall, leaving the pair exactly one cell apart:
                // cell 10, gap 4 moves each 3.
                val push = (cellSize - delta) / 2.0
                track.x += nx / distance * push
                track.y += ny / distance * push
                other.x -= nx / distance * push
                other.y -= ny / distance * push
            }
        }
    }
}

fun placeOrphans(orphanIds: List<String>, trackPoints: List<Pair<Double, Double>>, params: FlowFieldLayoutParams): List<FlowFieldPoint> {
    val centerX = if (trackPoints.isEmpty()) 0.0 else trackPoints.sumOf { it.first } / trackPoints.size
    val centerY = if (trackPoints.isEmpty()) 0.0 else trackPoints.sumOf { it.second } / trackPoints.size
    val radii = trackPoints.map { (x, y) -> hypot(x - centerX, y - centerY) }.sorted()
    // The 90th-percentile radius, clamped to the last index: 20 points use index 18.
    val baseRadius = if (radii.isEmpty()) 0.0 else radii[min(radii.size - 1, floor(radii.size * 0.9).toInt())]
    val spacing = max(params.embedding.idealEdgeLength, 0.0001)
    val ringGap = max(baseRadius + spacing * params.placement.orphanRingGap, spacing * 1.5)
    val ringSpread = max(baseRadius * 0.12, spacing * 2.0)
    return orphanIds.sorted().map { trackId ->
        val angleHash = FlowFieldHashes.mixHash(FlowFieldHashes.fnv1aHash("orphan-angle:$trackId")).toUInt()
        val radiusHash = FlowFieldHashes.mixHash(FlowFieldHashes.fnv1aHash("orphan-radius:$trackId")).toUInt()
        val angle = angleHash.toDouble() / 4294967296.0 * 2.0 * PI
        val radiusJitter = radiusHash.toDouble() / 4294967296.0 * ringSpread
        val radius = ringGap + radiusJitter
        FlowFieldPoint(trackId, (centerX + radius * cos(angle)).round4(), (centerY + radius * sin(angle)).round4())
    }
}

private fun cellOf(cellSize: Double, x: Double, y: Double): Pair<Int, Int> =
    floor(x / cellSize).toInt() to floor(y / cellSize).toInt()
